/*
 * Forwards a WebView download to the activity.
 */
package com.melbetec.port;

import android.webkit.DownloadListener;

public final class MediaFireDownloadListener implements DownloadListener {
    public final MediaFireActivity activity;

    public MediaFireDownloadListener(MediaFireActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDownloadStart(String link, String userAgent,
            String contentDisposition, String mimeType, long contentLength) {
        // Only the URL is passed on. The user agent, content disposition, MIME type and length are
        // ignored.
        activity.handleDownload(link);
    }
}
