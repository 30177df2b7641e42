/*
 * Filters navigation inside the MediaFireActivity WebView. Links matching the activity's download
 * pattern go to the activity instead of being loaded, and only pages on hosts ending in
 * mediafire.com or cloudflare.com may load.
 */
package com.melbetec.port;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class MediaFireWebViewClient extends WebViewClient {
    public final MediaFireActivity activity;

    public MediaFireWebViewClient(MediaFireActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
        String urlString = request.getUrl().toString();
        // Returning true tells the WebView not to load the URL, and false lets it load. A URL with
        // no host is blocked; a host ending in mediafire.com returns false and loads.
        if (MediaFireActivity.DOWNLOAD_LINK_PATTERN.matcher(urlString).matches()) {
            activity.onDownloadLink(urlString);
            return true;
        }
        String host = request.getUrl().getHost();
        if (host == null) {
            return true;
        }
        return !host.endsWith("mediafire.com") && !host.endsWith("cloudflare.com");
    }
}
