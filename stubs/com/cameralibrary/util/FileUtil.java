// Stands in for the camera library's FileUtil (library not served): the folder the camera saves into.
package com.cameralibrary.util;

import android.os.Environment;

import java.io.File;

public class FileUtil {
    public static File folder() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
    }

    public static void init() {
        folder().mkdirs();
    }
}
