/*
 * Works through a per-user queue of VZelf video records stored with greenDAO. Each record is
 * compressed or trimmed, uploaded over the tus resumable protocol, and then registered with a
 * server by a multipart POST. One static background thread wakes every 11 seconds and calls
 * syncUploads, which takes records one at a time. While the asynchronous trim, upload and post
 * chain for the current record runs, canProcess stays false and the loop waits. Finishing,
 * skipping or failing a record calls onTaskFinished, which lets the next record start and ends the
 * pass when pendingCount drops to zero. Progress flags and the tus path are written back to the
 * database, so a later pass resumes from the last stage that finished.
 */
package bll.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import bll.helper.UploadCacheCallback;
import bll.manager.UploadManager;

import com.alibaba.fastjson.JSON;
import com.blankj.ALog;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.StringUtils;
import com.video.android.interfaces.TrimVideoListener;
import com.video.android.models.DVideoInfo;
import com.video.android.utils.TrimVideoUtil;
import com.video.android.utils.VideoUtil;
import com.tellazo.cn.ALogApp;
import com.tellazo.cn.MainActivity;
import com.tellazo.cn.UserUtil;
import com.tellazo.cn.greendao.DaoSession;
import com.tellazo.cn.model.VZelf;

import io.tus.android.client.TusPreferencesURLStore;
import io.tus.java.client.ProtocolException;
import io.tus.java.client.TusClient;
import io.tus.java.client.TusExecutor;
import io.tus.java.client.TusUpload;
import io.tus.java.client.TusUploader;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;
import org.xutils.HttpManager;
import org.xutils.http.HttpMethod;
import org.xutils.http.RequestParams;
import org.xutils.x;

import utils.FileUtil;
import utils.ImgUtil;
import utils.LocalStorageUtils;

/**
 * A singleton whose fields are shared between the worker thread and the callbacks from trimming,
 * tus and the HTTP post, which may run on other threads.
 */
public class ZelfService {
    private ZelfService() {

    }

    /**
     * The holder class is initialised on the first call to getInstance, so the singleton is built
     * lazily, and the JVM's class-init locking keeps that construction to one instance.
     */
    private static class SingletonHolder {
        private static final ZelfService instance=new ZelfService();
    }

    private static String TAG="ZelfService";

    /**
     * Holds the record now being processed; syncUploads sets it and onTaskFinished clears it.
     */
    public VZelf current = null;

    /**
     * True while a syncUploads pass is active; together with pendingCount > 0 it makes overlapping
     * calls return at once.
     */
    public boolean running = false;

    /**
     * Counts the records left in the current pass; it starts at the size of the queried list and
     * each onTaskFinished call lowers it by one.
     */
    private volatile int pendingCount = 0;

    private List<VZelf> pendingList = null;

    private int processed = 0;

    /**
     * 获得单例对象
     */
    public static ZelfService getInstance() {
        ZelfService instance = SingletonHolder.instance;
        // If the field initialiser got no session, each call tries again to fetch it from the
        // application.
        if(instance.daoSession==null){
            instance.daoSession = ALogApp.getsInstance().getDaoSession();
        }
        return instance;
    }

    private DaoSession daoSession = ALogApp.getsInstance().getDaoSession();

    public List<VZelf> queryRetryableByMid(String mid) {
        List<VZelf> list = null;
        if (daoSession != null) {
            try {
                // Loads rows with status 0 and fewer than six attempts, so a record whose trycount
                // reaches 6 drops out of later passes.
                list = daoSession.queryRaw(VZelf.class, " where mid = ? and status = 0 and trycount < 6", mid);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return list;
    }

    public List<VZelf> queryPendingByMid(String mid) {
        List<VZelf> list = null;
        if (daoSession != null) {
            try {
                list = daoSession.queryRaw(VZelf.class, " where mid = ? and status = 0", mid);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return list;
    }

    public VZelf getByIdAndMid(long id, String mid) {
        VZelf v = null;
        if (daoSession != null) {
            try {
                String idStr = String.valueOf(id);
                // rowid is SQLite's implicit row key. Re-reading the row picks up a cancel flag
                // set after the pass loaded its list. A row that is no longer status 0 returns
                // null, and syncUploads treats null as a skip.
                List<VZelf> list = daoSession.queryRaw(VZelf.class, " where mid = ? and rowid=? and status = 0", mid, idStr);
                if (list != null && list.size() > 0) {
                    v = list.get(0);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return v;
    }

    public void deleteFinished() {
        String mid = UserService.getMid();
        if (mid == null) {
            return;
        }
        if (daoSession != null) {
            try {
                // Deletes each status-1 row by key; a failed delete is logged and the loop goes on
                // with the rest.
                List<VZelf> list = daoSession.queryRaw(VZelf.class, " where mid = ? and status = 1", mid);
                for (int i = 0; i < list.size(); i++) {
                    try {
                        daoSession.getVZelfDao().deleteByKey(list.get(i).getId());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * False while the asynchronous chain for the current record runs; syncUploads polls it every 3
     * seconds before starting the next record.
     */
    volatile boolean canProcess = true;

    /**
     * Can run on the worker thread or on a callback thread. When pendingCount reaches zero it ends
     * the pass and removes finished rows. A record that used its sixth attempt also resets the
     * progress display.
     */
    private void onTaskFinished(VZelf v){
        this.current = null;
        this.canProcess = true;
        pendingCount--;
        if (pendingCount <= 0) {
            running = false;
            deleteFinished();
        }
        if (v.getTrycount()>=6){
            UserUtil.resetProgress();
        }
    }

    private void startWorkerThread(){
        // Sets the "backservice" flag to "1" on every start and again on every loop pass.
        LocalStorageUtils.put("backservice", "1");
        // A live worker already exists, so no second one is started; a dead one is dropped and
        // replaced.
        if (thread != null) {
            if (thread.isAlive()) {
                return;
            } else {
                thread = null;
            }
        }
        if (thread == null) {
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "backservice run");
                    try {
                        // Waits 5 seconds before the first sync. While sleeping is true,
                        // wakeWorkerThread knows an interrupt will only cut the sleep short.
                        sleeping=true;
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                    }finally {
                        sleeping=false;
                    }

                    // stop() sets thread to null, and a later start sets it to a new worker; either
                    // ends this loop. An interrupt that lands in a sleep clears the interrupted flag,
                    // so exit does not depend on the flag.
                    while (thread == Thread.currentThread()) {
                        // An interrupt either stops the worker or, when requested by wakeWorkerThread, just ends the sleep
                        if (Thread.currentThread().isInterrupted()) {
                            // An interrupt without wakeRequested came from stop(), so the worker
                            // clears the reference and exits.
                            if(!wakeRequested) {
                                thread = null;
                                break;
                            }else{
                                // Clears the interrupted flag, so the next sleep is not cut short
                                // straight away.
                                Thread.interrupted();
                                wakeRequested=false;
                            }
                        }
                        LocalStorageUtils.put("backservice", "1");
                        // Runs the pass on this thread. The thread stays inside syncUploads until
                        // every record in the pass is done, because syncUploads polls canProcess.
                        syncUploads();

                        try {
                            sleeping=true;
                            Thread.sleep(11000);
                        } catch (InterruptedException e) {
                        } finally {
                            sleeping=false;
                        }
                    }
                    Log.i(TAG, "backservice stop");
                }
            });
            thread.start();
        }
    }

    public void start(){
        startWorkerThread();
    }

    private static volatile Thread thread = null;

    static private Boolean sleeping=false;
    static private boolean wakeRequested=false;
    /**
     * If the worker is asleep, interrupts it so the next pass starts at once. If it is in the
     * middle of a sync, nothing is interrupted and only the progress display is reset. A missing
     * or dead worker is replaced by a new one.
     */
    public void wakeWorkerThread() {
        if (thread != null) {
            if (thread.isAlive()) {
                UserUtil.resetProgress();
                if(sleeping) {
                    wakeRequested=true;
                    thread.interrupt();
                }
                return;
            } else {
                thread = null;
            }
        }
        if (thread == null) {
            startWorkerThread();
        }
    }

    public void syncUploads() {
        Log.i(TAG, "sync");
        // Returns when a pass is already running with records left, or when another upload path
        // reports that it is uploading.
        if (running && pendingCount > 0) {
            return;
        }
        if (UploadManager.uploading) {
            return;
        }

        processed = 0;
        running = true;
        Log.i(TAG, "begin");
        try {
            String mid = UserService.getMid();
            if (mid == null) {
                running = false;
                return;
            }
            pendingList = queryRetryableByMid(mid);
            if (pendingList == null) {
                running = false;
                return;
            }
            // For example, three rows give pendingCount 3. Each record's onTaskFinished lowers it
            // by one, and the third call brings it to 0, clears running and deletes finished rows.
            this.pendingCount = pendingList.size();

            if (pendingCount == 0) {
                running = false;
                return;
            } else {
                Log.i(TAG, "size" + pendingCount);
            }
            canProcess = true;
            int ix = 0;
            while (ix < pendingList.size()) {
                // Wait until the previous task has finished
                if (!canProcess) {
                    try {
                        // A record already started keeps ix ahead, and the next record starts only
                        // once the callbacks have set canProcess back to true.
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                VZelf v = pendingList.get(ix);
                VZelf vzelflast = getByIdAndMid(v.getId(), v.getMid());
                // A missing or cancelled record still goes through onTaskFinished, so pendingCount
                // still drops to zero.
                if (vzelflast == null || vzelflast.isCancelflg()) {
                    ix++;
                    onTaskFinished(v);
                    continue;
                }
                current = v;
                // Set before processVideo because that call can finish synchronously, for example
                // when the file is missing, and set canProcess true again. Setting it afterwards
                // would overwrite that and stall the loop.
                canProcess = false;
                try {
                    processVideo(v);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    ix++;
                    onTaskFinished(v);
                    continue;
                }
                ix++;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // An unexpected error ends the pass so the next sync can start a new one.
            running = false;
        }
    }

    private void processVideo(final VZelf v) {
        int trycount = v.getTrycount();
        // The attempt is counted and saved before any work, so a crash part-way still uses up one
        // of the six tries.
        v.setTrycount(trycount + 1);
        ALogApp.getsInstance().getDaoSession().update(v);
        // The tus upload already finished on an earlier pass, so only the server POST is repeated,
        // using the stored path.
        if (v.isUploadflg()){
            String vtusdFname = v.getVtusdFname();
            submitUploadInfo(v, vtusdFname);
            return;
        }
        else{
            String vpath = v.getPath();
            if (!FileUtils.isFileExists(vpath)){
                // The source video no longer exists, so its row is deleted instead of being
                // retried.
                daoSession.getVZelfDao().deleteByKey(v.getId());
                onTaskFinished(v);
                return;
            }
        }
        boolean compressflg = v.getCompressflg();
        if (!compressflg) {
            v.setProgress(0f);
            ALogApp.getsInstance().getDaoSession().update(v);
            final String path = v.getPath();
            DVideoInfo mpinfo = VideoUtil.readVideoInfo(path);
            // The output keeps the source file name inside the upload cache directory.
            String destPath = getUploadCacheDir() + File.separator + FileUtil.getFileName(path);
            TrimVideoUtil.currentVideo=v;
            boolean watermarkflg = v.getWatermarkflg();
            TrimVideoUtil.trimVideo(path, destPath, mpinfo, watermarkflg, v.getWmkcp(), new TrimVideoListener() {
                @Override
                public void onTrimmed(String vpath, boolean hasTrimed, boolean compressed, boolean wmflg) {

                    // When compressed is false the original path is kept. When it is true, the new
                    // file becomes path and the source is kept in oldpath so both can be deleted
                    // after success.
                    if(!compressed) {
                        v.setCompressflg(true);
                        ALogApp.getsInstance().getDaoSession().update(v);
                    }
                    else {
                        v.setOldpath(v.getPath());
                        v.setPath(vpath);
                        v.setCompressflg(true);
                        ALogApp.getsInstance().getDaoSession().update(v);
                    }
                    v.setWatermarkflg(wmflg);

                    // Trimming counts as 50% of the progress, or 75% for clips longer than 60
                    // seconds, since duration is compared in milliseconds.
                    float trimmedProgress=50f;
                    if (v.getDuration()>60*1000){
                        trimmedProgress=75f;
                    }
                    v.setProgress(trimmedProgress);
                    ALogApp.getsInstance().getDaoSession().update(v);
                    // The media scan runs on its own thread so it does not delay the upload.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            FileUtil.scanFile(v.getPath(), MainActivity.instance);
                        }
                    }).start();
                    UserUtil.updateProgress(trimmedProgress, null);
                    try {

                        // The upload runs on the trim callback's thread; any error it throws ends
                        // the task.
                        uploadToTus(v);
                    } catch (Exception ex) {
                        onTaskFinished(v);
                    }
                }

                @Override
                public void onProgress(int time) {

                }

                @Override
                public void onFinish() {
                    // Ends the task when the trim tool reports that it has finished.
                    onTaskFinished(v);
                }

                @Override
                public void onError(String message) {
                    onTaskFinished(v);
                }

                @Override
                public void onTrimStatus(int code) {

                }
            });
        } else {
            // Compression finished on an earlier pass, so the stored path is uploaded directly.
            uploadToTus(v);
        }
    }

    private void uploadToTus(final VZelf v) {
        try {
            // The tus creation endpoint comes from local storage; without it the record is ended
            // for this pass.
            String uploadUrl = LocalStorageUtils.getString("tusURL");
            if (uploadUrl != null && !uploadUrl.isEmpty()) {

            } else {
                onTaskFinished(v);
                return;
            }
            String vpath = v.getPath();
            if (!FileUtils.isFileExists(vpath)){
                onTaskFinished(v);
                return;
            }
            final File file = new File(vpath);
            final TusClient client = new TusClient();
            client.setUploadCreationURL(new URL(uploadUrl));
            final SharedPreferences pref = ALogApp.getsInstance().getApplication().getSharedPreferences("tus", Context.MODE_PRIVATE);
            // Upload URLs are stored in the "tus" preferences, so a later attempt on the same file
            // resumes at the server's offset instead of starting over.
            client.enableResuming(new TusPreferencesURLStore(pref));


            // Create a new upload
            final TusUpload upload = new TusUpload(file);

            Log.i("tus", "Starting upload...");

            TusExecutor executor = new TusExecutor() {
                @Override
                protected void makeAttempt() throws ProtocolException, IOException {
                    String vtusdFname;
                    try {

                        client.enableResuming(new TusPreferencesURLStore(pref));
                        final TusUploader uploader = client.resumeOrCreateUpload(upload);

                        // Configure to 512KiB chunk size to avoid heavy memory
                        uploader.setChunkSize(512 * 1024);

                        // Progress is mapped into the range left after trimming. For example, a
                        // 50% trim share with half the bytes sent gives 50 + 0.5 × 49 = 74.5. A
                        // 75% share at the same point gives 75 + 0.5 × 24 = 87.
                        do {
                            long totalBytes = upload.getSize();
                            long bytesUploaded = uploader.getOffset();
                            float trimmedProgress=50f;
                            if (v.getDuration()>60*1000){
                                trimmedProgress=75f;
                            }
                            double progress = (double) bytesUploaded / totalBytes * 100;
                            // update progress bar or similar
                            float val = new BigDecimal(trimmedProgress+((progress / 100) * (99f-trimmedProgress))).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
                            UserUtil.updateProgress(val, v);
                            // Cancelling is checked between chunks; finish() closes the connection
                            // before the task ends.
                            if (v.getCancelflg()){
                                uploader.finish();
                                onTaskFinished(v);
                                return;
                            }
                        } while (uploader.uploadChunk() > -1);

                        // Allow the HTTP connection to be closed and cleaned up
                        uploader.finish();

                        UserUtil.updateProgress(99f, v);

                        // Upload finished!
                        vtusdFname = uploader.getUploadURL().getPath();
                        Log.i("tus", "Upload finished.");
                        Log.i("tus", "Upload available at: %s" + uploader.getUploadURL().toString());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        onTaskFinished(v);
                        return;
                    }
                    // Saving uploadflg and the path lets a later attempt skip straight to
                    // submitUploadInfo if the POST fails.
                    v.setUploadflg(true);
                    v.setVtusdFname(vtusdFname);
                    ALogApp.getsInstance().getDaoSession().update(v);

                    submitUploadInfo(v, vtusdFname);
                }
            };
            // Runs makeAttempt on the current thread, so the chain continues from here into
            // submitUploadInfo.
            executor.makeAttempts();

        } catch (Exception ex) {
            ex.printStackTrace();
            onTaskFinished(v);
        }
    }

    private void submitUploadInfo(final VZelf v, String vtusdFname) {

        try {
            final String cookie = LocalStorageUtils.getString("cookie");
            if (cookie != null && !cookie.isEmpty()) {

            } else {
                onTaskFinished(v);
                return;
            }
            // With this cookie value no POST is made and the record is ended without being
            // uploaded.
            if (cookie.equals("isdevice=1")){
                onTaskFinished(v);
                return;
            }

            String url = v.getUrl();
            RequestParams paramsx = new RequestParams(url);
            paramsx.setMultipart(true);
            paramsx.setMethod(HttpMethod.POST);
            paramsx.setHeader("cookie", cookie);
            String info = v.getInfo();
            // info holds the form fields as a JSON object; each key is sent as a body parameter.
            JSONObject params = new JSONObject(info);
            Iterator<String> keys = params.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // "pics" is never sent. "coverpic" has its "/localhost" prefix removed to get a
                // local path, and a compressed copy of that image is sent as a file.
                if (!"pics".equals(key)) {
                    if ("coverpic".equals(key)) {
                        String coverpath = params.getString("coverpic");
                        coverpath = coverpath.substring("/localhost".length());
                        final File imgfile = ImgUtil.compressFile(coverpath, MainActivity.instance);
                        paramsx.addBodyParameter("coverpic", imgfile);
                    } else {
                        paramsx.addBodyParameter(key, params.getString(key));
                    }
                }
            }
            // Adds the tus path and the watermark state as "1" or "0".
            paramsx.addBodyParameter("vpath", vtusdFname);
            paramsx.addBodyParameter("watermarkflg", v.getWatermarkflg() ? "1" : "0");

            HttpManager httpManager = x.http();
            // Both connect and read timeouts are 50 seconds.
            paramsx.setConnectTimeout(50000);
            paramsx.setReadTimeout(50000);
            httpManager.post(paramsx, new UploadCacheCallback() {
                @Override
                public void onSuccess(Object result) {
                    handleResponse((String) result);
                }

                public void handleResponse(String result) {
                    ALog.dTag("xutil", result);
                    try {
                        com.alibaba.fastjson.JSONObject res = (com.alibaba.fastjson.JSONObject) JSON.parse(result);
                        // Only a true status counts as success: progress goes to 100, the uploaded
                        // and original files are deleted, and the row is removed. Otherwise the
                        // row keeps uploadflg, so the POST is retried on later passes until
                        // trycount reaches 6.
                        if (res.containsKey("status")) {
                            boolean status = res.getBoolean("status");
                            if (status) {
                                UserUtil.updateProgress(100f, v);
                                //delete
                                String path = v.getPath();
                                FileUtil.deleteFile(path);
                                String oldPath=v.getOldpath();
                                if (!StringUtils.isTrimEmpty(oldPath)){
                                    FileUtil.deleteFile(oldPath);
                                }
                                ALogApp.getsInstance().getDaoSession().delete(v);
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // Runs whether the response succeeded, failed or could not be parsed, so the
                    // queue always moves on after a response.
                    onTaskFinished(v);
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    ex.printStackTrace();
                    onTaskFinished(v);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            onTaskFinished(v);
        }
    }

    /**
     * Returns an empty string when there is no external storage directory; the destination path
     * then starts with the separator.
     */
    private String getUploadCacheDir() {
        String cutPath = "";
        File directory = Environment.getExternalStorageDirectory();
        if (directory != null) {
            cutPath = directory.getAbsolutePath() + "/zelf/upcache";
            new File(cutPath).mkdirs();
        }
        return cutPath;
    }

    /**
     * 停止服务
     */
    public void stop(){
        // The worker checks at the top of its loop that thread still holds it, so it ends after its
        // current sleep or sync.
        if (thread!=null){
            // The interrupt ends a sleep in progress, and clearing the reference makes the loop's
            // ownership check fail.
            thread.interrupt();
            thread=null;
        }
    }
}
