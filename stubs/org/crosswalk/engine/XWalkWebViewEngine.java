// Stands in for the Crosswalk Cordova engine (cordova-plugin-crosswalk-webview, not served):
// Cordova's system engine built on the XWalkView stand-in.
package org.crosswalk.engine;

import android.content.Context;

import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.xwalk.core.XWalkView;

public class XWalkWebViewEngine extends SystemWebViewEngine {
    public XWalkWebViewEngine(Context context, CordovaPreferences preferences) {
        super(new XWalkView(context), preferences);
    }
}
