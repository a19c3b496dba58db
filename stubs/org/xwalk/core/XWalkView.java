// Stands in for Crosswalk's XWalkView (a bundled Chromium renderer, not served): a plain
// Cordova SystemWebView, so the Crosswalk branch of MainActivity runs on the system WebView.
package org.xwalk.core;

import android.content.Context;

import org.apache.cordova.engine.SystemWebView;

public class XWalkView extends SystemWebView {
    public XWalkView(Context context) {
        super(context);
    }
}
