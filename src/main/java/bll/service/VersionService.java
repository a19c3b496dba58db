/*
 * Runs a two-step update check against the stored domain: step one checks the front-end web
 * bundle, step two checks the APK. Either part can be rebuilt from a downloaded binary patch
 * applied to a local baseline file. checkUpdate throttles runs, resets the shared step counter and
 * starts checkFrontUpdate. Every way a step can end calls finishStep or handleFailure, which
 * starts checkAppVersion after the first step and clears the checking flag after the second.
 * Patches are MD5-checked before and after they are applied. Finished results are written to the
 * local storage keys frontnew, apknew and apknew_path.
 */
package bll.service;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import bll.helper.FileDownloadUtils;
import bll.helper.HttpCallback;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.blankj.ALog;
import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.StringUtils;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.tellazo.cn.PatchManager;
import com.tellazo.cn.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.xutils.HttpManager;
import org.xutils.http.HttpMethod;
import org.xutils.http.RequestParams;
import org.xutils.x;

import utils.LocalStorageUtils;
import utils.compress.ZipUtil;

public class VersionService {

    private static VersionService instance = new VersionService();
    /**
     * Set by every checkUpdate call and used by all later steps for the files directory and
     * resources, so no step can run before checkUpdate.
     */
    private Context context;
    private static String TAG = "VersionService";
    /**
     * Domain captured by checkUpdate and handed to checkAppVersion; checkFrontUpdate and
     * postVersionCheck read the stored domain again themselves.
     */
    private static String currentDomain = null;

    /**
     * True from the start of a run until step two ends; while it is true, new runs are refused
     * unless the run is at least 30 minutes old.
     */
    private static boolean checking = false;
    private static long lastCheckTime = 0;
    /**
     * Set when the server reports an update and cleared only once the updated file is ready, so a
     * failed update skips the 5-minute wait on the next call.
     */
    private static boolean apkUpdatePending = false;
    private static boolean frontUpdatePending = false;

    /**
     * Steps finished in the current run: reaching 1 starts the APK check, reaching 2 ends the run.
     * checkUpdate resets it to 0 each time it starts a run.
     */
    private static int finishedSteps = 0;

    private VersionService() {
    }

    public static VersionService getInstance() {
        return instance;
    }

    /**
     * 检查更新
     */
    public void checkUpdate(Context context) {
        this.context = context;
        String domain = LocalStorageUtils.getString("domain");
        // Without a stored domain nothing is checked, and only the context has been updated.
        if (domain == null || "".equals(domain)) {
            return;
        }
        currentDomain = domain;
        // Example: a run started at 10:00 and has finished. A call at 10:03 returns at once, and a
        // call at 10:05 or later starts a new run. If the 10:00 run is still marked as checking,
        // calls are ignored until 10:30, when a new run starts over it.
        Date curDate = new Date();
        // 本次检查间隔小于 5 分钟,不检查
        if (checking) {
            // 正在检查中,并且超过了 30 分钟,依然没结果,重新检查一次
            if (lastCheckTime != 0 && (curDate.getTime() - lastCheckTime) >= 30 * 60 * 1000) {
                checking = true;
            } else {
                return;
            }
        } else {
            // 第一次检查,或者有未完成的更新,不需要等待,直接检查
            if (frontUpdatePending || apkUpdatePending || lastCheckTime <= 0 || (curDate.getTime() - lastCheckTime) >= 5 * 60 * 1000) {
                checking = true;
            } else {
                return;
            }
        }

        // Stamps the start time and zeroes the counter before the first request, so this run's
        // callbacks count from zero.
        lastCheckTime = curDate.getTime();
        finishedSteps = 0;
        checkFrontUpdate();
    }

    /**
     * Ends the current step after an error exactly as finishStep does after success. Each step has
     * to reach exactly one of these two methods: if none is called, checking stays true until the
     * 30-minute override; if one is called twice, the counter skips ahead.
     */
    private void handleFailure(String msg) {
        finishedSteps++;
        if (finishedSteps == 1) {
            checkAppVersion(currentDomain);
        } else if (finishedSteps == 2) {
            checking = false;
        }
        if (!StringUtils.isEmpty(msg)) {
            Log.i("version", msg);
        }
    }

    /**
     * Counts of 3 or more do nothing except log. The message is logged only when it is non-empty,
     * and all callers here pass null.
     */
    private void finishStep(String msg) {
        finishedSteps++;
        if (finishedSteps == 1) {
            checkAppVersion(currentDomain);
        } else if (finishedSteps == 2) {
            checking = false;
        }
        if (!StringUtils.isEmpty(msg)) {
            Log.i("version", msg);
        }
    }

    /**
     * Step two: posts the installed version code as type 1. A successful reply whose msg is "002"
     * marks the APK update as pending and asks for a patch; any other reply ends the step.
     */
    private void checkAppVersion(String domain) {
        String versioncode = String.valueOf(AppUtils.getAppVersionCode());
        postVersionCheck("1", versioncode, new HttpCallback() {
            @Override
            public void onSuccess(Object o) {
                handleResult((String) o);
            }

            public void handleResult(String result) {
                try {
                    if (StringUtils.isEmpty(result)) {
                        handleFailure(null);
                    } else {
                        // A reply that is not a JSON object, or that has a null status, throws
                        // here or on the next line; the catch then treats it as a failure.
                        JSONObject res = (JSONObject) JSON.parse(result);
                        if (res.containsKey("status") && res.getBoolean("status")) {
                            String msg = res.getString("msg");
                            if ("002".equals(msg)) {
                                apkUpdatePending = true;
                                requestApkPatch(domain);
                            } else {
                                finishStep(null);
                            }
                        } else {
                            finishStep(null);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    handleFailure(null);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ex.printStackTrace();
                handleFailure(null);
            }
        });
    }

    /**
     * Step one: asks the server only when no downloaded front version is waiting (frontnew is
     * empty) and a front version is recorded. Otherwise the step ends at once, so the APK check
     * still runs.
     */
    private void checkFrontUpdate() {
        // 缓存中没有下载到的最新前端版本
        if (StringUtils.isEmpty(LocalStorageUtils.getString("frontnew"))) {
            String domain = LocalStorageUtils.getString("domain");
            String wwwdstbak = context.getFilesDir() + "/www_bak";
            // Removes files/www_bak before the version query.
            FileUtils.delete(wwwdstbak);
            final String versioncode = LocalStorageUtils.getString("frontversion");
            if (!StringUtils.isEmpty(versioncode)) {
                postVersionCheck("2", versioncode, new HttpCallback() {
                    @Override
                    public void onSuccess(Object o) {
                        handleResult((String) o);
                    }

                    public void handleResult(String result) {
                        try {
                            if (StringUtils.isEmpty(result)) {
                                handleFailure(null);
                            } else {
                                JSONObject res = (JSONObject) JSON.parse(result);
                                if (res.containsKey("status") && res.getBoolean("status")) {
                                    String msg = res.getString("msg");
                                    if ("002".equals(msg)) {
                                        frontUpdatePending = true;
                                        // versioncode is the locally recorded front version. It
                                        // names the baseline zip that requestFrontPatch diffs
                                        // against.
                                        requestFrontPatch(versioncode, domain);
                                    } else {
                                        finishStep(null);
                                    }
                                } else {
                                    finishStep(null);
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            handleFailure(null);
                        }
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        ex.printStackTrace();
                        handleFailure(null);
                    }
                });
            } else {
                finishStep(null);
            }
        } else {
            finishStep(null);
        }
    }

    // 请求apk更新
    private void requestApkPatch(String domain) {
        // The baseline for the APK patch is the installed APK file. Its MD5 is sent as hash
        // together with the installed version code; if the path cannot be found, the step ends
        // without an update.
        final String oldApkSource = getApkSourceDir(context, context.getPackageName());
        if (StringUtils.isEmpty(oldApkSource)) {
            finishStep(null);
        } else {
            String apkmd5 = null;
            try (InputStream in = new FileInputStream(oldApkSource)) {
                // Hex.encodeHex produces lowercase hex; later hash checks compare with the
                // server's strings by exact equality.
                apkmd5 = new String(Hex.encodeHex(DigestUtils.md5(in)));
            } catch (IOException e) {
                e.printStackTrace();
                handleFailure(null);
                return;
            }
            String url = domain + "/version/getPatchInfo";
            RequestParams paramsx = new RequestParams(url);
            paramsx.setMultipart(true);
            paramsx.setMethod(HttpMethod.POST);
            paramsx.addBodyParameter("type", "1");
            final String versioncode = String.valueOf(AppUtils.getAppVersionCode());
            paramsx.addBodyParameter("version", versioncode);
            paramsx.addBodyParameter("hash", apkmd5);
            HttpManager httpManager = x.http();
            paramsx.setConnectTimeout(50000);
            paramsx.setReadTimeout(50000);
            httpManager.post(paramsx, new HttpCallback() {

                @Override
                public void onSuccess(Object o) {
                    handleResult((String) o);
                }

                public void handleResult(String result) {
                    try {
                        JSONObject res = (JSONObject) JSON.parse(result);
                            if (res.containsKey("status") && res.getBoolean("status")) {
                                JSONObject info = res.getJSONObject("info");
                                // Only type 1 carries a patch; -1, 2 and any other value end the
                                // step without changes.
                                final short type = info.getShort("type");
                                if (type == -1) {
                                    finishStep(null);
                                } else if (type == 1) {
                                    final String patchHash = info.getString("file_hash");
                                    final String targetVersion = info.getString("target_version");
                                    final String newHash = info.getString("new_hash");
                                    final String download_url = info.getString("download_url");
                                    final String newPath = context.getFilesDir() + "/" + targetVersion + ".apk";
                                    // An APK already built by an earlier run is reused without
                                    // downloading. Example: target_version 120 maps to
                                    // files/120.apk.
                                    if (FileUtils.isFileExists(newPath)) {
                                        onApkReady(context, newPath, targetVersion);
                                    } else {
                                        downloadPatch(1, oldApkSource, targetVersion, patchHash, newHash, download_url);
                                    }
                                } else if (type == 2) {
                                    finishStep(null);
                                } else {
                                    finishStep(null);
                                }
                            } else {
                                finishStep(null);
                            }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        handleFailure(null);
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    ex.printStackTrace();
                    handleFailure(null);
                }
            });
        }
    }

    private boolean copyBundledFront() {
        try {
            String oldFrontZipPath = context.getFilesDir() + "/www.zip";
            // 如果这个文件存在了,则直接返回
            if (FileUtils.isFileExists(oldFrontZipPath)) {
                return true;
            }
            // 获取raw资源, 重新保存预置的页面
            try (InputStream is = context.getResources().openRawResource(R.raw.www);
                 FileOutputStream out = new FileOutputStream(oldFrontZipPath)) {
                byte[] buffer = new byte[1024];
                int data = 0;
                while ((data = is.read(buffer)) != -1) {
                    out.write(buffer, 0, data);
                }
            }
            // 判断下是否拷贝成功
            if (FileUtils.isFileExists(oldFrontZipPath)) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    // 请求前端更新
    private void requestFrontPatch(final String versioncode, String domain) {
        final String wwwFrontZipPath = context.getFilesDir() + "/www.zip";
        String versionZipName = versioncode + ".zip";
        final String oldFrontZipPath = context.getFilesDir() + "/" + versionZipName;
        if (FileUtils.isFileExists(wwwFrontZipPath)) {
            FileUtils.rename(wwwFrontZipPath, versionZipName);
        } else if (!FileUtils.isFileExists(oldFrontZipPath)) {
            // 如果没有两个压缩包,则复制预制包
            boolean result = copyBundledFront();
            // 如果复制成功,则改名
            if (result) {
                FileUtils.rename(wwwFrontZipPath, versionZipName);
            } else {
                // 复制不成功
                finishStep(null);
                return;
            }
        }

        // 如果旧的还在这个位置
        if (FileUtils.isFileExists(oldFrontZipPath)) {
            if (StringUtils.isEmpty(oldFrontZipPath)) {
                finishStep(null);
            } else {
                String zipmd5 = null;
                try (InputStream in = new FileInputStream(oldFrontZipPath)) {
                    // The MD5 of the baseline zip is sent as hash with type 2 and the front
                    // version, using the same request shape as the APK patch query.
                    zipmd5 = new String(Hex.encodeHex(DigestUtils.md5(in)));
                } catch (IOException e) {
                    e.printStackTrace();
                    handleFailure(null);
                    return;
                }
                String url = domain + "/version/getPatchInfo";
                RequestParams paramsx = new RequestParams(url);
                paramsx.setMultipart(true);
                paramsx.setMethod(HttpMethod.POST);
                paramsx.addBodyParameter("type", "2");
                paramsx.addBodyParameter("version", versioncode);
                paramsx.addBodyParameter("hash", zipmd5);
                HttpManager httpManager = x.http();
                paramsx.setConnectTimeout(50000);
                paramsx.setReadTimeout(50000);
                httpManager.post(paramsx, new HttpCallback() {

                    @Override
                    public void onSuccess(Object o) {
                        handleResult((String) o);
                    }

                    public void handleResult(String result) {
                        try {
                            JSONObject res = (JSONObject) JSON.parse(result);
                                if (res.containsKey("status") && res.getBoolean("status")) {
                                    JSONObject info = res.getJSONObject("info");
                                    final short type = info.getShort("type");
                                    if (type == -1) {
                                        finishStep(null);
                                    } else if (type == 1) {
                                        final String patchHash = info.getString("file_hash");
                                        final String targetVersion = info.getString("target_version");
                                        final String newHash = info.getString("new_hash");
                                        final String download_url = info.getString("download_url");
                                        // As with the APK, a zip for the target version already on
                                        // disk skips the download.
                                        final String newPath = context.getFilesDir() + "/" + targetVersion + ".zip";
                                        if (FileUtils.isFileExists(newPath)) {
                                            // oldFrontZipPath is passed on so that onFrontReady
                                            // can delete the baseline once the new bundle is
                                            // unpacked.
                                            onFrontReady(context, newPath, targetVersion, oldFrontZipPath);
                                        } else {
                                            downloadPatch(2, oldFrontZipPath, targetVersion, patchHash, newHash, download_url);
                                        }
                                    } else if (type == 2) {
                                        finishStep(null);
                                    } else {
                                        finishStep(null);
                                    }
                                } else {
                                    finishStep(null);
                                }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            handleFailure(null);
                        }
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        ex.printStackTrace();
                        handleFailure(null);
                    }
                });
            }
        } else {
            finishStep(null);
        }
    }

    // 下载patch
    private void downloadPatch(final int type, final String oldpath,
                               final String targetVersion, final String patchHash, final String newHash, String patchUrl) {
        // Type 1 is the APK and any other value is the front end. The patch hash goes into the
        // file name, so different patches get separate files.
        String savePath = null;
        if (type == 1) {
            savePath = context.getFilesDir() + "/apk_" + patchHash + ".patch";
        } else {
            savePath = context.getFilesDir() + "/front_" + patchHash + ".patch";
        }
        final String patchPath = savePath;
        FileDownloadUtils.getInstance().download(patchUrl, savePath, new FileDownloadUtils.FileDownLoaderCallBack() {
            @Override
            public void onProgress(BaseDownloadTask task, int soFarBytes, int totalBytes) {

            }

            @Override
            public void onCompleted(BaseDownloadTask task) {
                // The downloaded patch is hashed first; a mismatch with file_hash fails the step
                // before anything is applied.
                ALog.d("下载完成========");
                try (InputStream in = new FileInputStream(patchPath)) {
                    String md5 = new String(Hex.encodeHex(DigestUtils.md5(in)));
                    if (!md5.equals(patchHash)) {
                        //文件损坏,重新来
                        handleFailure(null);
                        return;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    handleFailure(null);
                    return;
                }
                final String newPath;
                if (type == 1) {
                    // The output path matches the one the patch-info callbacks check before
                    // downloading, so a later run can reuse the result.
                    newPath = context.getFilesDir() + "/" + targetVersion + ".apk";
                } else {
                    newPath = context.getFilesDir() + "/" + targetVersion + ".zip";
                }

                // PatchManager.patch builds newPath from oldpath plus the patch, and only 0 counts
                // as success. The patch file is deleted whatever the result, so every retry
                // downloads it again.
                int patchResult = PatchManager.patch(oldpath, newPath, patchPath);

                FileUtils.delete(patchPath);
                if (patchResult == 0) {
                    // The rebuilt file must match new_hash; on a mismatch or read error the step
                    // fails and readiness is not recorded.
                    try (InputStream in = new FileInputStream(newPath)) {
                        String md5 = new String(Hex.encodeHex(DigestUtils.md5(in)));
                        if (!md5.equals(newHash)) {
                            //文件损坏,重新来
                            handleFailure(null);
                            return;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        handleFailure(null);
                        return;
                    }

                    if (type == 1) {
                        onApkReady(context, newPath, targetVersion);
                    } else {
                        onFrontReady(context, newPath, targetVersion, oldpath);
                    }
                } else {
                    handleFailure(null);
                }
            }

            @Override
            public void onError(BaseDownloadTask task, Throwable e) {
                e.printStackTrace();
                handleFailure(null);
            }
        });
    }

    /**
     * Posts type and version as multipart form fields to /version/checkVersion on the stored
     * domain, with 50-second connect and read timeouts. Callers cast the success object to String.
     */
    private void postVersionCheck(String type, String versioncode, HttpCallback callback) {
        String domain = LocalStorageUtils.getString("domain");
        String url = domain + "/version/checkVersion";
        RequestParams paramsx = new RequestParams(url);
        paramsx.setMultipart(true);
        paramsx.setMethod(HttpMethod.POST);
        paramsx.addBodyParameter("type", type);
        paramsx.addBodyParameter("version", versioncode);
        HttpManager httpManager = x.http();
        paramsx.setConnectTimeout(50000);
        paramsx.setReadTimeout(50000);
        httpManager.post(paramsx, callback);
    }

    /**
     * Records a ready APK: apknew becomes "2" and apknew_path points at filePath. A previously
     * recorded file at a different path is deleted, so only one ready APK is kept. Example:
     * apknew_path is files/119.apk and filePath is files/120.apk; the path is updated and 119.apk
     * is removed.
     */
    public boolean onApkReady(Context context, String filePath, String targetVersion) {
        //有更新
        LocalStorageUtils.put("apknew", "2");
        String prePath = LocalStorageUtils.getString("apknew_path");
        if (StringUtils.isEmpty(prePath)) {
            LocalStorageUtils.put("apknew_path", filePath);
        } else {
            if (!prePath.equals(filePath)) {
                LocalStorageUtils.put("apknew_path", filePath);
                FileUtils.delete(prePath);
            }
        }
        // The step is counted before the pending flag is cleared. Because this is normally step
        // two, checking is already false by then.
        finishStep(null);
        apkUpdatePending = false;
        return true;
    }

    /**
     * Unpacks the patched zip into files/front and moves its www folder to files/wwwnext. Any
     * exception fails the step before frontnew is written, so a half-finished unpack is never
     * recorded as ready.
     */
    public boolean onFrontReady(Context context, String newPath, String targetVersion, String oldpath) {
        String tempPath = this.context.getFilesDir() + "/front";
        String dstPath = this.context.getFilesDir() + "/wwwnext";
        try {
            ZipUtil.unzip(new File(newPath), new File(tempPath));
            FileUtils.move(tempPath + "/www", dstPath);
        } catch (Exception e) {
            e.printStackTrace();
            handleFailure(null);
            return false;
        }

        //更新前端
        LocalStorageUtils.put("frontnew", targetVersion);
        // 删除旧的前端压缩包
        FileUtils.delete(new File(oldpath));
        finishStep(null);
        frontUpdatePending = false;
        return true;
    }

    /**
     * Returns the path of the installed APK for packageName. It returns null when the name is
     * empty or the package is not found; requestApkPatch treats null as nothing to patch.
     */
    public static String getApkSourceDir(Context context, String packageName) {
        String res = null;
        if (!StringUtils.isEmpty(packageName)) {
            try {
                PackageManager pm = context.getPackageManager();
                ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
                res = appInfo.sourceDir;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return res;
    }

}
