/*
 * Prepares app storage at startup: it records the public DCIM/Camera path in local storage under
 * cameraPath. When storage permission is held, it also initialises the camera library's FileUtil
 * and wipes three working folders under <external storage>/zelf (videoupload, cache, upcache),
 * whose paths the three getters build.
 */
package bll;

import android.content.Context;
import android.os.Environment;

import com.cameralibrary.util.FileUtil;

import java.io.File;

import utils.AppUtils;
import utils.LocalStorageUtils;

public class InitManager {
    public static void saveCameraPath() {
        String DCIM = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString();
        String cameraPath = DCIM + "/Camera";
        LocalStorageUtils.put("cameraPath", cameraPath);
    }

    public static void initStorage(Context context) {

        //初始化storage
        boolean permflg = AppUtils.hasStoragePermission(context.getApplicationContext());
        // Without storage permission nothing is initialised or deleted, so folders from an earlier
        // run stay in place.
        if (permflg) {
            FileUtil.init();
            deleteCacheDirs();
        }
    }

    private static void deleteCacheDirs() {
        String path = getVideoUploadPath();
        // Each getter returns null when the external storage directory is unavailable, and that
        // folder is then skipped.
        if (path != null) {
            utils.FileUtil.deleteDir(path);
        }
        path = getCachePath();
        if (path != null) {
            utils.FileUtil.deleteDir(path);
        }
        path = getUpCachePath();
        if (path != null) {
            utils.FileUtil.deleteDir(path);
        }
    }

    public static String getVideoUploadPath() {
        File e = Environment.getExternalStorageDirectory();
        // Example: a storage root of /storage/emulated/0 gives
        // /storage/emulated/0/zelf/videoupload.
        return e != null ? e.getAbsolutePath() + File.separator + "zelf" + File.separator + "videoupload" : null;
    }

    public static String getCachePath() {
        File e = Environment.getExternalStorageDirectory();
        return e != null ? e.getAbsolutePath() + File.separator + "zelf" + File.separator + "cache" : null;
    }

    public static String getUpCachePath() {
        File e = Environment.getExternalStorageDirectory();
        return e != null ? e.getAbsolutePath() + File.separator + "zelf" + File.separator + "upcache" : null;
    }
}
