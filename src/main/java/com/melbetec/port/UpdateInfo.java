/*
 * What the update server hands back for a granted code: where the APK is, the version code it
 * carries and its SHA-256, which Downloader checks the downloaded file against.
 */
package com.melbetec.port;

public final class UpdateInfo {
    public String url;
    public long size;
    public String checksum;
}
