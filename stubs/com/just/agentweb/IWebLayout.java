// Stand-in for AgentWeb's IWebLayout (not served): a layout that holds the WebView a page shows in.
package com.just.agentweb;

import android.view.ViewGroup;
import android.webkit.WebView;

public interface IWebLayout {

    ViewGroup getLayout();

    WebView getWebView();
}
