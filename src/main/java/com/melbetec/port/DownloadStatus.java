package com.melbetec.port;

/**
 * Mutable holder of download state fields, with no logic.
 */
public final class DownloadStatus {
    public boolean paused;
    public boolean finished;
    public int threads;
    public long size;
    public int errorCode;

    public String url;
    public int attempts;
}
