// Stand-in for the one-key-login auth SDK's com.mobile.auth.gatewayauth.ExceptionHandler (not served):
// handle(Throwable) only logs the error.
package com.mobile.auth.gatewayauth;

import android.util.Log;

public class ExceptionHandler {

    public static void handle(Throwable e) {
        Log.e("ExceptionHandler", "auth sdk error", e);
    }
}
