/*
 * Starts the local BackendServer with a VersionHandler given two empty maps. For each run it
 * launches MainActivity through PageBridge, waits for www/index.html to be extracted, prints the
 * web engine, loaded URL and extracted files, then stores domain and tusURL via the ImageResize
 * setItem action. It then prints the stored keys and tears the activity down.
 */
package com.tellazo.cn;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.apache.cordova.PageBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import backend.BackendServer;
import backend.VersionHandler;

import utils.LocalStorageUtils;

/**
 * Starts the app under Robolectric as Android does (the manifest's ALogApp, then the launcher
 * MainActivity), twice: the first run and a later run, and prints what each start did. The backend
 * stand-in runs on 127.0.0.1 and the page's part stores the settings that point the app at it.
 * Run: mvn -q -B -o test -Dtest=AppStart [-Dapp.abi=arm64-v8a] [-Dapp.link='tellazo://open?x=1']
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Optional override of the reported ABIs, set before any activity starts.
        if (System.getProperty("app.abi") != null) {
            ShadowBuild.setSupportedAbis(new String[] {System.getProperty("app.abi")});
        }
        String link = System.getProperty("app.link");
        BackendServer backend = new BackendServer();
        backend.addHandler("/version/", new VersionHandler(Collections.<String, File>emptyMap(), Collections.<String, File>emptyMap()));
        backend.start();
        System.out.println("backend stand-in: " + backend.url());
        System.out.println("application: " + app.getClass().getName() + ", crash handler: "
                + Thread.getDefaultUncaughtExceptionHandler().getClass().getName());
        for (String run : new String[] {"first run", "later run"}) {
            // With app.link set, each run starts from a VIEW intent for that URI; otherwise no
            // intent is passed.
            Intent intent = link == null ? null : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            ActivityController<MainActivity> c = PageBridge.start(intent);
            MainActivity main = c.get();
            File www = new File(app.getFilesDir(), "www");
            // Waits at most 500 × 20 ms = 10 s for index.html, then 200 ms more before reading the
            // state.
            for (int i = 0; i < 500 && !new File(www, "index.html").exists(); i++) Thread.sleep(20);
            Thread.sleep(200);
            System.out.println("== " + run + " (Build.SUPPORTED_ABIS " + Arrays.toString(android.os.Build.SUPPORTED_ABIS) + ")");
            System.out.println("engine: " + main.getSystemWebView().getCordovaWebView().getEngine().getClass().getName()
                    + ", view " + main.getSystemWebView().getClass().getName());
            System.out.println("page loaded: " + Shadows.shadowOf(main.getSystemWebView()).getLastLoadedUrl());
            System.out.println("files extracted: " + app.getFilesDir() + ": " + Arrays.toString(app.getFilesDir().list())
                    + ", www: " + Arrays.toString(www.list()));
            for (String key : new String[] {"domain", "tusURL"}) {
                // tusURL gets "/files/" appended; domain is the bare server URL.
                String url = backend.url() + ("tusURL".equals(key) ? "/files/" : "");
                // The argument is a one-element JSON array of {key, val}, built by string
                // concatenation.
                PageBridge.exec(main, "ImageResize", "setItem", "[{\"key\":\"" + key + "\",\"val\":\"" + url + "\"}]");
            }
            for (String key : new String[] {"isfirst", "apk_versioncode", "lastpull", "domain", "tusURL"}) {
                System.out.println("stored " + key + ": " + LocalStorageUtils.getString(key));
            }
            c.pause().stop().destroy();
        }
        backend.stop();
    }
}
