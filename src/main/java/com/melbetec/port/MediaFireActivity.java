/*
 * Shows the game's MediaFire page in a WebView when MediaFire asks for a browser check, so the
 * user can pass it and tap the site's download button. The page comes in the "pagina" extra and
 * the title in "titulo". A navigation to a direct link (MediaFireWebViewClient) or a download the
 * page starts (MediaFireDownloadListener) ends the activity: the link, the WebView's user agent and
 * the site's cookies go back to the launcher as the result ("direto", "ua", "cookie"), and the
 * launcher hands them to GameDownloadService.
 */
package com.melbetec.port;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.regex.Pattern;

public final class MediaFireActivity extends Activity {
    /** A direct download link, in the same form the downloader takes as direct. */
    public static final Pattern DOWNLOAD_LINK_PATTERN = MediaFireDownloader.MEDIAFIRE_URL_PATTERN;

    public WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Localizer.init(this);
        int pad = (int) (12 * getResources().getDisplayMetrics().density);

        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(pad, pad / 2, pad, pad / 2);
        bar.setBackgroundColor(-15395563);
        TextView title = new TextView(this);
        title.setText(getIntent().getStringExtra("titulo"));
        title.setTextColor(-592397);
        title.setTextSize(16f);
        bar.addView(title, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        TextView close = new TextView(this);
        close.setText(Localizer.localize("Fechar"));
        close.setTextColor(-337352);
        close.setTextSize(16f);
        close.setPadding(pad, pad / 2, 0, pad / 2);
        close.setOnClickListener(new ClickHandler(1, this));
        bar.addView(close);

        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        webView.setWebViewClient(new MediaFireWebViewClient(this));
        webView.setDownloadListener(new MediaFireDownloadListener(this));

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(bar, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        root.addView(webView, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
        setContentView(root);
        webView.loadUrl(getIntent().getStringExtra("pagina"));
    }

    /** A link the page navigates to that matches DOWNLOAD_LINK_PATTERN. */
    public void onDownloadLink(String url) {
        handleDownload(url);
    }

    /** Returns the direct link with the browser's user agent and cookies, and closes. */
    public void handleDownload(String link) {
        setResult(RESULT_OK, new Intent()
                .putExtra("direto", link)
                .putExtra("ua", webView.getSettings().getUserAgentString())
                .putExtra("cookie", CookieManager.getInstance().getCookie(link)));
        finish();
    }

    @Override
    protected void onDestroy() {
        webView.destroy();
        super.onDestroy();
    }
}
