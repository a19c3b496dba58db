/*
 * Reports whether the app may read external storage: from Android 6.0 (API 23) it checks the
 * runtime grant of the read permission.
 */
package utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

public class AppUtils {

    private static String[] storagePermissions={Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public static boolean hasStoragePermission(Context context){
        boolean hasPermission=true;
        // Before API 23 permissions are granted at install time, so the default true is returned
        // unchanged.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            int statePermission= ActivityCompat.checkSelfPermission(context,Manifest.permission.READ_EXTERNAL_STORAGE);
            hasPermission=statePermission==PackageManager.PERMISSION_GRANTED;
        }
        return hasPermission;
    }
}
