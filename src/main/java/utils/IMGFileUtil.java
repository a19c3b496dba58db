/*
 * Builds fresh file paths for cached images in an image_disk_cache folder under the app's external
 * cache directory. When that folder cannot be used, it falls back to the internal cache directory.
 * The directory is resolved on the first call and kept in a static field for the life of the
 * process.
 */
package utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import java.io.File;

public class IMGFileUtil {
    /**
     * Set on the first call and reused afterwards; if the directory is deleted later, it is not
     * recreated.
     */
    private static String cacheDirPath;

    public static String newImageCachePath(Context context, String imgExt) {
        if (TextUtils.isEmpty(cacheDirPath)) {
            // Without shared storage the app's own cache directory is used.
            File cacheDir = getImageCacheDir(context);
            cacheDirPath = (cacheDir != null ? cacheDir : context.getCacheDir()).getAbsolutePath();
        }
        // The name is the current time in milliseconds followed by a random number from 0 to 999,
        // then the extension; imgExt must include its dot, and null or empty gives ".jpg".
        return new StringBuilder().append(cacheDirPath)
                .append("/")
                .append(System.currentTimeMillis())
                .append((int) (Math.random() * 1000))
                .append(TextUtils.isEmpty(imgExt) ? ".jpg" : imgExt)
                .toString();
    }

    @Nullable
    private static File getImageCacheDir(Context context) {
        return getOrCreateDir(context, "image_disk_cache");
    }

    @Nullable
    private static File getOrCreateDir(Context context, String cacheName) {
        File cacheDir;
        cacheDir = context.getExternalCacheDir();
        if (cacheDir != null) {
            File result = new File(cacheDir, cacheName);
            // mkdirs returns false when the folder already exists, so a false result counts as
            // failure only when nothing, or a plain file, is at that path.
            if (!result.mkdirs() && (!result.exists() || !result.isDirectory())) {
                // File wasn't able to create a directory, or the result exists but not a directory
                result = null;
            }
            return result;
        } else {
            // isLoggable compares against the tag's level, which defaults to INFO, so ERROR passes
            // unless the level was raised.
            if (Log.isLoggable("imagecache", Log.ERROR)) {
                Log.e("imagecache", "default disk cache dir is null");
            }

        }
        return null;
    }
}
