/*
 * Plain holder for a title, subtitle, summary and done and total byte counts.
 */
package com.melbetec.port;

public final class StateInfo
{
	public String title;
	public String subtitle;
	public String summary;
	public long doneBytes;
	public long totalBytes;
	public long size;
	public String checksum;
}
