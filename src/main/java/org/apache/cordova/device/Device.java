/*
 * Lets native code with no reference to the activity run a script string on the page, through the
 * static MainActivity.instance and its execJs.
 */
package org.apache.cordova.device;

import com.tellazo.cn.MainActivity;

import org.apache.cordova.CordovaPlugin;

/**
 * Device plug-in of the customised Cordova; the native side uses it to call the page's functions.
 */
public class Device extends CordovaPlugin {
    // Runs the script on the live page; without a running MainActivity there is no page to reach.
    public static void callJS(String js) {
        if (MainActivity.instance != null) {
            MainActivity.instance.execJs(js);
        }
    }
}
