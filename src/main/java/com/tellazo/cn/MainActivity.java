/*
 * Hosts the Cordova web front end. On a normal launch it picks a web engine, unpacks the bundled
 * front-end archive into app storage when needed, and loads a page. A second launch through a link
 * only forwards the link's query to the running page and then closes. The static instance field
 * links the live activity to static helpers such as handleMessage and to those later link
 * launches. The "webview" preference written when the engine is chosen is what execJs reads to
 * cast the view. A static observer thread, started from onStart and onResume and stopped in
 * onDestroy, keeps restarting BackService by polling the "backservice" flag in LocalStorageUtils.
 */
package com.tellazo.cn;

import android.app.ActionBar;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import bll.InitManager;
import bll.service.UserService;
import bll.service.VersionService;

import com.alibaba.fastjson.JSON;
import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.StringUtils;
import com.common.util.DiskCache;
import com.squareup.leakcanary.RefWatcher;
import com.tencent.mmkv.MMKV;
import com.tellazo.cn.service.BackService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.ResourceLoader;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.xwalk.core.XWalkView;

import utils.CPUUtil;
import utils.LocalStorageUtils;
import utils.PermissionUtil;
import utils.compress.ZipUtil;

public class MainActivity extends CordovaActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Treated as the version of the bundled archive: startLoadUrl re-extracts the front end when
     * the stored "frontversion" is lower than this.
     */
    public static int lastfrontversion=2023051701;
    /**
     * When true, Crosswalk is used on every API level except S; when false, the CPUUtil.getCpuBits
     * check decides on those levels.
     */
    private static boolean isOnlyV7a=false;
    public static boolean isCanStartWorkService;// 调用startDaemon()后为true
    /**
     * Set only by the task-root activity and cleared in its onDestroy; link launches that are not
     * the task root read it to reach the running page.
     */
    public static  MainActivity instance=null;
    /**
     * Reset at the start of onCreate's task-root branch and set once startLoadUrl has issued its
     * loadUrl.
     */
    public static boolean initflg=false;
    public static String TAG = CordovaActivity.class.getSimpleName();
    /**
     * Static so that one poller is shared across activity instances; startObserverThread checks it
     * to avoid starting a second one, and onDestroy interrupts and nulls it to end the loop.
     */
    private static Thread observThread = null;
    /**
     * Set at the end of onCreate's task-root branch.
     */
    private static long startTime=0;//启动APP开始计时
    private String Tag="zelfmainactivity"; // logcat标签
    /**
     * True when this instance was a duplicate link launch that finished at once; onDestroy then
     * skips teardown so the running instance's statics stay intact.
     */
    private boolean isNotRoot=false;
    // 读取手机状态权限的请求码
    public static final int REQUEST_READ_PHONE_STATE = 1;
    Handler handler = new Handler();
    private String[] chznTips = {"\u4f18\u81ea \u5c31\u662f\u6211", "\u4f18\u81ea \u6211\u7684\u6570\u5b57\u5316\u8eab",
            "\u65f6\u95f4\u8f74 \u4e0e\u65f6\u95f4\u540c\u5728", "\u751f\u6d3b\u5708 \u81ea\u7531\u8fde\u63a5"};
    private String[] chenTips = {"Zelf - My Digital Self", "Zelf - My Digital Self", "Timaxis - Being with time",
            "City Life - Run free"};
    private String[] enTips = {"Zelf - My Digital Self", "Timaxis - Being with time", "City Life - Run free"};
    private int tipsIndex = 0;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);  
        // A launch that is not the task root, such as a link opened while the app runs, must not
        // build a second page; it hands its query to the existing page and finishes.
        if (!isTaskRoot()) {
            Uri arg = getIntent().getData();
            if(arg!=null)
            {
                String paramstr=arg.getQuery();
                // 转义后再拼进JS字符串
                if(paramstr!=null) paramstr=paramstr.replace("\\","\\\\").replace("'","\\'");
                String js = "zelflogin('"+paramstr+"')";
                // With no running page yet, the call is only stored under "lastpull"; otherwise it
                // runs at once in the live view.
                if(instance==null|| instance.appView==null)
                {
                    LocalStorageUtils.put("lastpull",js);
                }
                else
                {
                    // The cast must match the engine the running instance chose, so this repeats
                    // onCreate's selection: system WebView on API level S, otherwise isOnlyV7a and
                    // the CPU check decide.
                    if(android.os.Build.VERSION.SDK_INT != Build.VERSION_CODES.S)
                    {
                        if(!isOnlyV7a && CPUUtil.getCpuBits(this)!="64")
                            ((SystemWebView)instance.appView.getView()).evaluateJavascript(js,null);
                        else
                            ((XWalkView)instance.appView.getView()).evaluateJavascript(js,null);
                    }
                    else
                    {
                        ((SystemWebView)instance.appView.getView()).evaluateJavascript(js,null);
                    }
                }
            }
            isNotRoot=true;
            finish();
        }
        else
        {
            MMKV.initialize(this);
            Uri arg = getIntent().getData();
            if(arg!=null)
            {
                String paramstr=arg.getQuery();
                Log.i(TAG,"query: "+paramstr);
                // 转义后再拼进JS字符串
                if(paramstr!=null) paramstr=paramstr.replace("\\","\\\\").replace("'","\\'");
                String js = "zelflogin('"+paramstr+"')";
                // On a cold start by link no page is loaded yet, so the call is only stored under
                // "lastpull".
                LocalStorageUtils.put("lastpull",js);
            }
            Log.i("zelf","zelf begin");
            getWindow().setBackgroundDrawableResource(R.drawable.screen1);//加载一个背景
            initflg=false;
            instance =this;
            Log.i("zelf","zelf screen");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                View decorView = getWindow().getDecorView();
                int option = View.SYSTEM_UI_FLAG_FULLSCREEN;
                decorView.setSystemUiVisibility(option);
            }
            //隐藏标题，全屏
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
            Log.i("zelf","zelf middle");
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            AppStatusManager.getInstance().setStatus(1);
            UserService.clearSession();
            // The create methods set the "webview" preference that execJs and the link-forwarding
            // branch rely on, and each then calls startLoadUrl, so the page load starts here.
            if(android.os.Build.VERSION.SDK_INT == Build.VERSION_CODES.S) {
                createBySystemWebView();
            }
            else {
                if (!isOnlyV7a && CPUUtil.getCpuBits(this) != "64")
                    createBySystemWebView();
                else
                    createByCrossWalkWebView();
            }
            // Attached after the engine has built its view, since the helper reads the first child
            // of android.R.id.content and registers nothing when there is none.
            SoftHideKeyBoardUtil.attach(this);
            Log.i("zelf","before init");
            doInit();
            startTime=System.currentTimeMillis();
        }
    }
    @Override
    public void onStart()
    {
        super.onStart();
        // Called on every start; startObserverThread returns early while a poller is alive.
        startObserverThread();
    }
    /**
     * The cast holds only when the Crosswalk engine was chosen; with the system engine it throws
     * ClassCastException.
     */
    public XWalkView getWebView()
    {
        return (XWalkView)appView.getView();
    }
    /**
     * The cast holds only when the system engine was chosen.
     */
    public SystemWebView getSystemWebView()
    {
        return (SystemWebView)appView.getView();
    }
    /**
     * Queued to the UI thread so callers on any thread can use it; the view type is taken from the
     * "webview" preference set by createBySystemWebView or createByCrossWalkWebView.
     */
    public void execJs(final String js)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ("org.crosswalk.engine.XWalkWebViewEngine".equals(preferences.getString("webview", ""))) {
                    getWebView().evaluateJavascript(js, null);
                } else {
                    getSystemWebView().evaluateJavascript(js,null);
                }
            }
        });

    }
    private void doInit()
    {
    }
    private void createPicturesDir() {
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        storageDir.mkdirs();
    }
    /**
     * Runs setup on a new thread: storage is initialized before the pictures folder, disk cache
     * and camera path are set up. The "backservice" flag is set to "1" before BackService is
     * started, and a failed startService is only printed.
     */
    public void actionAfterAgree()
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                InitManager.initStorage(MainActivity.this);
                MainActivity.this.createPicturesDir();
                DiskCache.getInstance().init(MainActivity.this.getApplicationContext());
                InitManager.saveCameraPath();
                LocalStorageUtils.put("backservice","1");
                Intent it = new Intent(MainActivity.this,BackService.class);
                try
                {
                    MainActivity.this.startService(it);
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }).start();
    }
    /**
     * On the first run, tracked by the "FIRST" boolean in the "SHARE_APP_TAG" preferences,
     * extraction runs on a new thread while an intro page loads at once. Later runs swap in a
     * pending update or extract synchronously, then load Config.getStartUrl().
     */
    private void startLoadUrl(String launchUrl)
    {
        SharedPreferences setting = getSharedPreferences("SHARE_APP_TAG", Context.MODE_PRIVATE);
        Boolean user_first = setting.getBoolean("FIRST", true);
        if(user_first)
        {
            // The flag is cleared with commit before extraction starts, so first-run handling
            // happens once even if extraction fails.
            setting.edit().putBoolean("FIRST", false).commit();
            LocalStorageUtils.put("isfirst","1"); // 首次运行
            new Thread(new Runnable() {
                @Override
                public void run() {
                    extractFront(true);
                }
            }).start();
            loadUrl("https://m.app.example/intro.html");
            initflg=true;
        }
        else
        {
            LocalStorageUtils.put("isfirst","0");
            // "wwwnext" replaces "www", and the old folder is kept as "www_bak" in place of an
            // earlier backup. The key is removed even when wwwnext is missing, so the swap is
            // attempted only once.
            if(!StringUtils.isEmpty(LocalStorageUtils.getString("frontnew")))
            {
                // 如果frontnew有，换置换文件了
                String frontnew= this.getFilesDir()+"/wwwnext";
                if(FileUtils.isFileExists(frontnew))
                {
                    FileUtils.delete(this.getFilesDir()+"/www_bak");
                    FileUtils.rename(this.getFilesDir()+"/www","www_bak");
                    // FileUtils.rename takes a new name, not a path, so both folders stay under
                    // getFilesDir().
                    FileUtils.rename(frontnew,"www");
                }
                LocalStorageUtils.remove("frontnew");
            }
            else
            {
                String frontversion = LocalStorageUtils.getString("frontversion");
                if(StringUtils.isEmpty(frontversion))
                {
                    // 没有记录版本时，只在文件不存在时解压
                    extractFront(false);
                }
                else
                {
                    // 否则如果前端最新版本比设备存储的版本新，解压
                    int version = Integer.valueOf(frontversion);
                    if(lastfrontversion > version)
                    {
                        extractFront(true);
                    }
                    else
                    {
                        // www目录不存在时解压
                        String frontwww= this.getFilesDir()+"/www";
                        if(!FileUtils.isFileExists(frontwww))
                        {
                            extractFront(true);
                        }
                    }
                }
            }
            ResourceLoader.isFirst=false;
            LocalStorageUtils.put("apk_versioncode",String.valueOf(AppUtils.getAppVersionCode())); // 记录APK版本号
            loadUrl(Config.getStartUrl());
            initflg=true;
        }
    }
    private void extractFront(boolean refresh)
    {
        try
        {
            String oldFrontZipPath=this.getFilesDir()+"/www.zip";

            String wwwPath=this.getFilesDir()+"/www";
            if(FileUtils.isFileExists(oldFrontZipPath) && refresh)
            {
                FileUtils.delete(oldFrontZipPath);
            }
            if(FileUtils.isFileExists(wwwPath) && refresh)
            {
                FileUtils.delete(wwwPath);
            }
            // The zip is kept after unpacking, so a later call with refresh false returns here
            // even if www has since been removed.
            if(FileUtils.isFileExists(oldFrontZipPath) || FileUtils.isFileExists(wwwPath))
            {
                return;
            }
            try (InputStream is = this.getResources().openRawResource(R.raw.www); // 读取raw中的www压缩包
                 FileOutputStream out = new FileOutputStream(oldFrontZipPath)) {
                // Copied in 1024-byte chunks until read returns -1; try-with-resources closes both
                // streams even when the copy fails.
                byte[] buffer = new byte[1024];
                int data;
                while ((data = is.read(buffer)) != -1) {
                    out.write(buffer, 0, data);
                }
            }

            if(FileUtils.isFileExists(oldFrontZipPath)&&!FileUtils.isFileExists(wwwPath))
            {
                String distFolder= this.getFilesDir()+"/";
                ZipUtil.unzip(new File(oldFrontZipPath), new File(distFolder));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        Log.i("zelf","zelf extractFront www");
    }
    private void createBySmartWebView(){
        WebView webView = new WebView(getApplicationContext());
        WebSettings webSettings = webView.getSettings();
        int version = 37;
        String useAgent = webSettings.getUserAgentString();
        Pattern r = Pattern.compile("chrome\\/([\\d]+)",Pattern.CASE_INSENSITIVE);
        Matcher m = r.matcher(useAgent);
        if (m.find()) {
            String chromeVersion = m.group(1);
            version = Integer.parseInt(chromeVersion);
        }
        if (version >= 39) {
            createBySystemWebView();
        }else{
            createByCrossWalkWebView();
        }
    }
    /*
        configuration
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d("configuration：", JSON.toJSONString(getResources().getConfiguration()));
    }

    /*
        System's WebView
     */
    private void createBySystemWebView(){
        Log.i("zelf", "createBySystemWebView");
        // Cordova reads this preference to pick the engine class when it creates the view; execJs
        // compares it against the Crosswalk class name.
        preferences.set("webview", SystemWebViewEngine.class.getCanonicalName());
        startLoadUrl(launchUrl);
    }
    private void createByCrossWalkWebView(){
        Log.i("zelf", "createByCrossWalkWebView");
        preferences.set("webview", "org.crosswalk.engine.XWalkWebViewEngine");
        startLoadUrl(launchUrl);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtil.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    // 当网络状态改变时执行操作，这个函数是给NetCheckReceiver调用
    public static void handleMessage(boolean isbreak){
        CordovaWebViewEngine webViewEngine = instance.appView.getEngine();
        ((WebView)webViewEngine.getView()).setNetworkAvailable(!isbreak);
        // 处理网络连接失败或成功逻辑
    }
    @Override
    protected void onResume()
    {
        super.onResume();
        // Each resume checks for updates, restarts the poller if needed, and starts BackService
        // unless the app is reported as background, all on a new thread so checkUpdate stays off
        // the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                VersionService.getInstance().checkUpdate(MainActivity.this);
                startObserverThread();
                boolean inBackground = MainActivity.isBackground(MainActivity.this.getApplicationContext());
                if(!inBackground) {
                    Intent it = new Intent(MainActivity.this, BackService.class);
                    try {
                        MainActivity.this.startService(it);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }).start();
    }
    @Override
    public void onDestroy() {
        // Only the task-root instance tears down shared state: ResourceLoader, the static instance
        // and the poller. A finished link launch must skip this, or it would null the instance of
        // the activity still running. Failures from leak watching and the ALogApp shutdown are
        // printed, not thrown.
        super.onDestroy();
        if(!isNotRoot) {
            ResourceLoader.destroy();
            instance = null;
            if (observThread != null) {
                //停止监听程序
                observThread.interrupt();
                observThread = null;
            }
            Context mycontext = getApplicationContext();
            try {
                RefWatcher refWatcher = ALogApp.getRefWatcher(mycontext);
                if (refWatcher != null)
                    refWatcher.watch(this);
                ALogApp.getsInstance().onDestroy();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    /**
     * Returns while a poller is alive, so repeated calls from onStart and onResume don't stack
     * threads. The loop waits 11 s, then every 15 s checks the "backservice" flag and either
     * starts BackService on the UI thread or resets the flag.
     */
    private void startObserverThread() {
        if (observThread != null) {
            if (observThread.isAlive())
                return;
            else if (observThread.isInterrupted())
                observThread = null;
        }
        if (observThread == null) {
            observThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.i(Tag, "observer service run");
                    try {
                        // observThread.sleep is the static Thread.sleep, so it pauses the poller's
                        // own thread.
                        observThread.sleep(11000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    while (true) {
                        if (observThread != null && !observThread.isInterrupted()) {
                            String backservice = LocalStorageUtils.getString("backservice");
                            // The flag works as a heartbeat: any value other than "0", such as the
                            // "1" written by actionAfterAgree, is reset to "0", so 15 s later the
                            // service is started unless the flag was set again in between. While
                            // in background the flag is also reset and no start is tried.
                            if("0".equals(backservice) && !MainActivity.isBackground(MainActivity.this.getApplicationContext()))
                            {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent it = new Intent(MainActivity.this,BackService.class);
                                        try
                                        {
                                            MainActivity.this.startService(it);
                                        }
                                        catch(Exception ex)
                                        {
                                            ex.printStackTrace();
                                        }
                                        Log.i(Tag, "call backservice process");
                                    }
                                });
                            }
                            else
                            {
                                LocalStorageUtils.put("backservice","0");
                            }

                            try {
                                observThread.sleep(15000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                        } else {
                            // Reached once onDestroy has nulled or interrupted the thread; the
                            // field is cleared so the next start creates a new poller.
                            observThread = null;
                            break;
                        }
                    }
                    Log.i(Tag, "backservice stop");
                }
            });
            observThread.start();
        }

    }

    public void startDaemon()
    {

        // Only flips the static flag; repeated calls leave it true.
        if(MainActivity.isCanStartWorkService==false) {
            MainActivity.isCanStartWorkService=true;
        }
    }
    public void stopDaemon()
    {

        if(isCanStartWorkService)
        {
            MainActivity.isCanStartWorkService=false;
        }
    }
    @Override
    public boolean moveTaskToBack(boolean nonRoot) {
        // Passes through when asked to move a non-root task or when this is the task root;
        // otherwise it reports false without moving anything.
        if (nonRoot == true || this.isTaskRoot() == true) {
            return super.moveTaskToBack(nonRoot);
        }
        return false;
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back never finishes the activity; goback sends the task to the background instead, so
        // the page and its state survive.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goback();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    public void goback()
    {
        try
        {
            /* 不销毁该 activity ， 将转移到背景 ,当前activity即退到后 */
            boolean bResult = moveTaskToBack(true );
            // If the system refuses to move the task, the home screen is launched instead, which
            // looks the same to the user.
            if (bResult == false)
            {
            /* 从当前 activity 转移到系统 home ,即点击 back 返回到系统 home*/
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                startActivity(intent);

            }

        }
        catch (Exception e)
        {
            Log.e(Tag,"Exception occurred: "+e.getMessage());
        }
    }
    // 判断某应用是否存在
    public static boolean appIsExist(Context context, String strPackageTarget) {
        boolean bFound = false;

        // Null or empty names return false without querying; otherwise installed packages are
        // scanned until an exact name match, and GET_UNINSTALLED_PACKAGES also lists packages
        // removed with their data kept.
        if( strPackageTarget != null && !strPackageTarget.isEmpty()){
            final PackageManager pm = context.getPackageManager();
            //list app
            List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
            for (PackageInfo packageInfo : packages) {
                if( packageInfo.packageName.equals(strPackageTarget)){
                    bFound = true;
                    break;
                }
            }

        }
        return bFound;
    }
    // 将某个APP设置为主界面进程 提示无用
    @Deprecated
    public static void setTopApp(Context context)
    {
        if(isRunningForeground(context)==false){
            ActivityManager activtyManager = (ActivityManager) context .getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> runningTaskInfos = activtyManager.getRunningTasks(100) ;
            for(ActivityManager.RunningTaskInfo runningTaskInfo : runningTaskInfos){
                if(runningTaskInfo.topActivity.getPackageName().equals(context .getPackageName())){
                    break;
                }
            }
        }
    }
    // 判断应用是否运行在前台
    public static boolean isRunningForeground (Context context)
    {
        // True only when a process with IMPORTANCE_FOREGROUND has this app's process name; a
        // visible but not foreground process gives false.
        ActivityManager am = (ActivityManager)context.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
        boolean isForeground = false;

        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                if (appProcess.processName.equals(context.getApplicationInfo().processName)) {
                    isForeground = true;
                    break;
                }
            }
        }

        return isForeground;
    }
    // 判断appProcesses里processName是否是App进程，
    public static boolean isBackground(Context context)
    {
        // Looks only at the first process named after the package: it returns true solely for
        // IMPORTANCE_BACKGROUND, so any other importance, no match, or a null list all give false.
        boolean flg=false;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
        if(appProcesses!=null)
        {
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.processName.equals(context.getPackageName())) {
                    if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND)
                    {
                        Log.i("zelf后台",appProcess.processName);
                        return true;
                    }
                    else
                    {
                        Log.i("zelf前台", appProcess.processName);
                    }
                    break;
                }
            }
        }
        return flg;
    }
}
