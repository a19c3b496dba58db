/*
 * Builds a WebLayout, uses its layout as the whole screen and loads the launching intent's "url"
 * extra in its WebView, with JavaScript on.
 */
package agentweb.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import agentweb.widget.WebLayout;

/**
 * In-app browser: shows the page of the "url" extra in a WebLayout.
 */
public class WebActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebLayout webLayout = new WebLayout(this);
        setContentView(webLayout.getLayout());
        WebView webView = webLayout.getWebView();
        webView.getSettings().setJavaScriptEnabled(true);
        // Links open here rather than in another browser.
        webView.setWebViewClient(new WebViewClient());
        // getStringExtra returns null when the extra is absent; the page is loaded on every
        // onCreate.
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
