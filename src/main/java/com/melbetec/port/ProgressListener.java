/*
 * Callback for a running byte count. extractTo reports its total of bytes written through it.
 */
package com.melbetec.port;

public interface ProgressListener {
    void onProgress(long bytesDownloaded);
}
