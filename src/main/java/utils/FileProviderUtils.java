/*
 * Turns a File into a Uri that another app can open: from Android 7.0 (API 24) through the
 * FileProvider registered under a fixed authority, and earlier as a plain file Uri. attachFile
 * puts that Uri and a MIME type on an Intent and, on newer releases, grants the receiver read
 * access and optionally write access.
 */
package utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * 安卓7 FileProvider使用辅助类
 */

public class FileProviderUtils {

    public static Uri getFileUri(Context mContext, File file) {
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = getProviderUri(mContext, file);
        } else {
            uri = Uri.fromFile(file);
        }
        return uri;
    }

    public static Uri getProviderUri(Context mContext, File file) {
        // The authority must match a provider declared in the manifest, and the file must lie
        // under a path that provider exposes, or getUriForFile throws IllegalArgumentException.
        return FileProvider.getUriForFile(mContext, "com.demoapp.cn.fileprovider", file);
    }

    public static void attachFile(Context mContext, Intent intent, String fileType, File file, boolean writeAble) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setDataAndType(getFileUri(mContext, file), fileType);
            // A content Uri needs explicit grant flags for the receiving app; the file Uri used on
            // older releases needs none.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (writeAble) {
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        } else {
            intent.setDataAndType(Uri.fromFile(file), fileType);
        }
    }

}
