/*
 * A started service with no binding: `onBind` returns `null`. Each start command makes sure the
 * greenDAO database is set up at most once per process, then starts the `ZelfService` singleton.
 * On destroy it writes `"0"` to local storage under its tag and stops `ZelfService`.
 */
package com.tellazo.cn.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;

import bll.service.ZelfService;

import com.tellazo.cn.ALogApp;

import utils.LocalStorageUtils;

public class BackService extends Service {

    private String tag = "backservice";
    /**
     * Static, so it survives the service being re-created within the same process. It is set only
     * after `initGreenDao` returns normally on a non-null app, so a failed attempt is retried on
     * the next start.
     */
    private static boolean daoInitialized = false;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.i(tag, "onCreate invoke");
        super.onCreate();
    }

    /**
     * 每次启动时执行：数据库只初始化一次，然后启动 ZelfService
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(tag,"onStartCommand invoke");
        initDatabase();
        return super.onStartCommand(intent, flags, startId);
    }

    private void initDatabase(){
        if(!daoInitialized) {
            try {
                ALogApp app = ALogApp.getsInstance();
                if(app != null){
                    app.initGreenDao();
                    daoInitialized = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Runs on every start command, whether or not the database step succeeded.
        ZelfService.getInstance().start();
    }
    /**
     * service销毁回调
     */
    @Override
    public void onDestroy() {
        Log.i(tag,"onDestroy invoke");
        // Stores `"0"` under the key `"backservice"`.
        LocalStorageUtils.put(this.tag,"0");
        super.onDestroy();
        // Stopped after `super.onDestroy()` has run.
        ZelfService.getInstance().stop();
    }
}
