/*
 * Filters navigation inside the MediaFireActivity WebView. Links matching the activity's download
 * pattern go to the activity instead of being loaded, and only pages on mediafire.com or
 * cloudflare.com and their subdomains may load.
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
        // no host is blocked; mediafire.com or one of its subdomains returns false and loads.
        if (MediaFireActivity.DOWNLOAD_LINK_PATTERN.matcher(urlString).matches()) {
            activity.onDownloadLink(urlString);
            return true;
        }
        String host = request.getUrl().getHost();
        if (host == null) {
            return true;
        }
        return !host.equals("mediafire.com") && !host.endsWith(".mediafire.com")
                && !host.equals("cloudflare.com") && !host.endsWith(".cloudflare.com");
    }
}
