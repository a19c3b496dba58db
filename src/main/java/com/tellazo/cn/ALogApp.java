/*
 * Sets the app up per process: onCreate matches its pid against the running processes to find its
 * own name. Only in the main process does it store itself in the static fields and initialize
 * logging, activity tracking and the storage, image, dialog and download libraries. Activity start
 * and stop callbacks keep a count of started activities; when the count falls to zero the app is
 * marked as backgrounded and MainActivity is asked to start its daemon, and the next start stops
 * it again. The database session is built lazily under a lock.
 */
package com.tellazo.cn;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.blankj.ALog;
import com.liulishuo.filedownloader.FileDownloader;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LRULimitedMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.squareup.leakcanary.RefWatcher;
import com.video.android.butils.BaseUtils;
import com.xq.fasterdialog.FasterDialog;
import com.tellazo.cn.greendao.DaoMaster;
import com.tellazo.cn.greendao.DaoSession;
import com.tellazo.cn.greendao.MySQLiteOpenHelper;

import io.microshow.rxffmpeg.RxFFmpegInvoke;

import org.greenrobot.greendao.database.Database;
import org.xutils.x;

import java.util.UUID;

import utils.LocalStorageUtils;

public class ALogApp extends Application {
    private static final String TAG = "zelf-application";
    /**
     * Set only in the main process, so getsInstance returns null in the worker process and after
     * onDestroy.
     */
    private static ALogApp sInstance = null;
    private static Activity sActivity;
    /**
     * Starts false, becomes true in leaveApp and false again in back2App, so the very first
     * activity start does not call back2App.
     */
    public static boolean isRunInBackground = false;
    public static Application myapplication;
    /**
     * volatile so the double-checked locking in initGreenDao never hands another thread a session
     * before its construction is visible.
     */
    private volatile DaoSession daoSession = null;
    /**
     * Incremented on every activity start and decremented on every stop.
     */
    private int appCount = 0;  //app遍历锁数量，当=0是app置于后台

    @Override
    public void onCreate() {
        super.onCreate();

        //根据进程名区分主进程与工作进程
        int pid = android.os.Process.myPid();
        Log.i(TAG, "MyApplication is oncreate=====pid=" + pid);
        String processNameString = "";
        getApplicationContext();
        ActivityManager mActivityManager = (ActivityManager) getSystemService(Context
                .ACTIVITY_SERVICE);
        // If no running process has this pid the name stays empty and neither branch below runs,
        // so nothing is initialized.
        for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager
                .getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                processNameString = appProcess.processName;
            }
        }
        Log.i(TAG, "processName=" + processNameString + "-----work");

        if ("com.tellazo.cn".equals(processNameString)) {
            Log.d(TAG, "启动主进程"); //主进程做的事情
            if (sInstance == null) {
                // Must be assigned before the init calls below, since initALog and
                // initBackgroundCallBack read myapplication rather than this.
                myapplication = this;
                sInstance = this;

                //初始化alog配置
                initALog();
                //初始化进入后台与切换到前台回调 如果进入后台就启动守护进程。
                initBackgroundCallBack();

                //需要开启DEBUG功能
                RxFFmpegInvoke.getInstance().setDebug(true);
                LocalStorageUtils.init(myapplication);

                x.Ext.init(myapplication);
                BaseUtils.init(myapplication);
                initImageLoader(myapplication);
                FasterDialog.init(myapplication);
                FileDownloader.setup(myapplication);

                CrashExceptionHandler.getCrashInstance(this);  //用于处理异常崩溃退出
            }

        } else if ("com.tellazo.cn:workersv".equals(processNameString)) {
            Log.d(TAG, "启动了工作进程");

        }

    }

    public static ALogApp getsInstance() {
        return sInstance;
    }

    private RefWatcher refWatcher;


    public static RefWatcher getRefWatcher(Context context) {
        return sInstance.refWatcher;
    }

    public static void initImageLoader(Context context) {
        int memoryCacheSize = 2097152; // 内存缓存大小为2M

        // LIFO makes the most recently queued load run first, and disk cache file names are MD5
        // hashes of the image URI.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .memoryCache(new LRULimitedMemoryCache(memoryCacheSize))
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();

        ImageLoader.getInstance().init(config);
    }

    private void initFFmpegBinary(final Context context) {

    }

    public void initALog() {

        // Logging and console output follow BuildConfig.DEBUG, which is false here, so both are
        // off; file logging is off in any build, and both filters pass every level from verbose
        // up.
        ALog.Config config = ALog.init(myapplication)
                .setLogSwitch(BuildConfig.DEBUG)
                .setConsoleSwitch(BuildConfig.DEBUG)// 设置是否输出到控制台
                .setGlobalTag(null)
                .setLogHeadSwitch(true)
                .setLog2FileSwitch(false)
                .setDir("")
                .setFilePrefix("")
                .setBorderSwitch(true)
                .setSingleTagSwitch(true)
                .setConsoleFilter(ALog.V)
                .setFileFilter(ALog.V)
                .setStackDeep(1)
                .setStackOffset(0);
        ALog.d(config.toString());
    }

    /**
     * Returns the static field, so it is null in the worker process or after onDestroy.
     */
    public Application getApplication() {
        return this.myapplication;
    }


    public void initGreenDao() {
        // Checked once without the lock and again inside it, so two threads racing here build only
        // one session.
        if (daoSession == null) {
            synchronized (this) {
                if (daoSession == null) {
                    MySQLiteOpenHelper helper = new MySQLiteOpenHelper(myapplication, "zelf.db", null);
                    // Each install keys its database with a random key kept in private storage; a
                    // database made before that keeps the key it was made with, so its rows stay readable.
                    SharedPreferences keys = myapplication.getSharedPreferences("zelfdb", Context.MODE_PRIVATE);
                    String key = keys.getString("key", null);
                    if (key == null) {
                        key = myapplication.getDatabasePath("zelf.db").exists() ? "YOUR_DB_PASSWORD" : UUID.randomUUID().toString();
                        // commit() writes synchronously, so the key is stored before the database
                        // is opened with it.
                        keys.edit().putString("key", key).commit();
                    }
                    // Opens or creates zelf.db with the key; later opens must pass the same key,
                    // which is why it is stored rather than regenerated.
                    Database db = helper.getEncryptedWritableDb(key);
                    DaoMaster daoMaster = new DaoMaster(db);
                    daoSession = daoMaster.newSession();
                }
            }
        }
    }

    /**
     * Builds the session on first use; needs myapplication set, so it belongs to the main process
     * after onCreate.
     */
    public DaoSession getDaoSession() {
        if (daoSession == null) {
            initGreenDao();
        }
        return daoSession;
    }


    private void initBackgroundCallBack() {
        myapplication.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                Log.d("YWK", activity + "onActivityCreated");
            }

            @Override
            public void onActivityStarted(Activity activity) {
                Log.d("YWK", activity + "onActivityStarted");
                sActivity = activity;
                appCount++;
                // A start after the count reached zero means the app has come back to the
                // foreground.
                if (isRunInBackground) {
                    back2App(activity);
                }

            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                appCount--;
                // Clamped at zero so a stop without a counted start cannot drive the count
                // negative and hide the next move to the background.
                if (appCount <= 0) {
                    appCount = 0;
                    leaveApp(activity);
                }

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {


            }
        });
    }

    /**
     * The daemon is stopped only when MainActivity exists and has set initflg; otherwise just the
     * flag changes. leaveApp mirrors this with startDaemon.
     */
    private void back2App(Activity activity) {
        isRunInBackground = false;
        if (MainActivity.instance != null && MainActivity.initflg) {
            MainActivity.instance.stopDaemon();
        }
    }

    private void leaveApp(Activity activity) {
        isRunInBackground = true;
        if (MainActivity.instance != null && MainActivity.initflg) {
            MainActivity.instance.startDaemon();
        }
    }

    /**
     * Clears the statics and the session; afterwards getsInstance and getApplication return null.
     */
    public void onDestroy() {
        daoSession = null;
        myapplication = null;
        sInstance = null;
    }
}
