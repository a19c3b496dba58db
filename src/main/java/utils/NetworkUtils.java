/*
 * Reports whether the device has an active, connected network by asking ConnectivityManager
 * through the application context; no active network gives false.
 */
package utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
    /**
     * Check if there is any connectivity
     */
    public static boolean isNetworkConnected(Context context) {
        Context ac=context.getApplicationContext();
        ConnectivityManager cm = (ConnectivityManager) ac.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return (info != null && info.isConnected());
    }
}
