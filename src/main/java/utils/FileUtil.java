/*
 * Path string helpers: name and extension are cut at the last '/' and '.', deleting and copying go
 * to the utilcode FileUtils, and getCopyPath combines them to give FFmpeg a path without
 * whitespace.
 */
package utils;

import android.content.Context;
import android.media.MediaScannerConnection;

import bll.InitManager;

import com.blankj.utilcode.util.FileUtils;

import java.io.File;

/**
 * File helpers on plain paths.
 */
public class FileUtil {

    /** Deletes the directory and everything in it. */
    public static void deleteDir(String path) {
        // deleteDir and deleteFile make the same call, so either one takes a file or a directory
        // alike.
        FileUtils.delete(path);
    }

    public static void deleteFile(String path) {
        FileUtils.delete(path);
    }

    /** "/a/b/c.mp4" gives "c.mp4". */
    public static String getFileName(String path) {
        // No slash gives the whole string; a trailing slash gives an empty name.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** "/a/b/c.mp4" gives "mp4"; "" when the name has no dot. */
    public static String getExtension(String path) {
        String name = getFileName(path);
        int dot = name.lastIndexOf('.');
        // Only the last dot counts: "a.tar.gz" gives "gz", and ".nomedia" gives "nomedia".
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /** Lets the media scanner add the file to the gallery. */
    public static void scanFile(String path, Context context) {
        if (context != null) {
            MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
        }
    }

    public static String getRealPath(String path, Context context) {
        return new File(path).getAbsolutePath();
    }

    /**
     * FFmpeg commands are split at spaces: a path with a space is copied into the cache directory
     * under a name without one, and that copy's path is returned; other paths come back unchanged.
     */
    public static String getCopyPath(String path) {
        // \s matches any whitespace, so a tab also triggers a copy.
        if (!path.matches(".*\\s.*")) {
            return path;
        }
        // Example: "/sdcard/my clip.mp4" becomes "<cache>/copy<millis>.mp4"; with no extension the
        // name ends in a bare dot.
        String copy = InitManager.getCachePath() + File.separator + "copy" + System.currentTimeMillis() + "." + getExtension(path);
        // If the copy fails, the original path, space and all, is returned.
        return FileUtils.copy(path, copy) ? copy : path;
    }
}
