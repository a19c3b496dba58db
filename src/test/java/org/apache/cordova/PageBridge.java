/*
 * Stands in for the web page's side of the Cordova bridge in tests. start() brings MainActivity up
 * on a freshly initialised application; exec() calls a plug-in's execute directly, with a
 * CallbackContext that records every PluginResult instead of sending it to JavaScript; await()
 * pumps the main looper until enough results arrive. Tests call start() first, then exec() for
 * each action and await() on its list, and destroy the controller at the end.
 */
package org.apache.cordova;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import com.tellazo.cn.ALogApp;
import com.tellazo.cn.MainActivity;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Test helper: plays the page's part of cordova.exec(ok, fail, SERVICE, ACTION, args) on the running activity. */
public final class PageBridge {
    private PageBridge() {
    }

    /**
     * Starts MainActivity as the launcher does (create, start, resume) on this test's ALogApp; pass
     * null for a launcher intent. Robolectric keeps static fields between tests, so an ALogApp
     * static left by an earlier test is dropped and this app's onCreate runs again, as in a new
     * process. The manifest's content providers are created first, as Android does at process start
     * (Robolectric makes one only on first use; utilcode's provider initialises utilcode).
     * Destroy the controller at the end of the test (MainActivity.onDestroy clears the statics).
     */
    public static ActivityController<MainActivity> start(Intent intent) {
        ALogApp app = (ALogApp) RuntimeEnvironment.getApplication();
        try {
            // Acquiring and closing a client for each declared authority makes Robolectric create
            // that provider now, so its onCreate runs before the application's is repeated below.
            for (ProviderInfo p : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                app.getContentResolver().acquireContentProviderClient(p.authority).close();
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // The static differs from this app when an earlier test's instance survived; onDestroy
        // then onCreate reset the statics and run initialisation again on this test's app.
        if (ALogApp.getsInstance() != app) {
            app.onDestroy();
            app.onCreate();
        }
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        }
        // Whatever intent is passed is pointed at MainActivity, so callers supply only action,
        // data and extras.
        intent.setClassName(app, MainActivity.class.getName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    public static PluginManager plugins(CordovaActivity activity) {
        return activity.appView.getPluginManager();
    }

    /** Runs the action as PluginManager.exec does and collects every result the plug-in sends. */
    public static List<PluginResult> exec(CordovaActivity activity, String service, String action, String argsJson) throws Exception {
        // Synchronized because a plug-in may answer from a worker thread while await() reads the
        // size from the test thread.
        final List<PluginResult> results = Collections.synchronizedList(new ArrayList<PluginResult>());
        CordovaPlugin plugin = plugins(activity).getPlugin(service);
        // Results never reach the web view; they are appended in arrival order, so a plug-in that
        // answers several times leaves several entries.
        CallbackContext callback = new CallbackContext(service + action, activity.appView) {
            @Override
            public void sendPluginResult(PluginResult pluginResult) {
                results.add(pluginResult);
            }
        };
        // A false return means the action is unknown; the INVALID_ACTION result PluginManager
        // would send is added so tests can assert on it.
        if (!plugin.execute(action, argsJson, callback)) {
            results.add(new PluginResult(PluginResult.Status.INVALID_ACTION));
        }
        return results;
    }

    /** Runs the main looper until the list holds at least n results or the time is up. */
    public static List<PluginResult> await(List<PluginResult> results, int n, long timeoutMs) throws InterruptedException {
        // The deadline is wall-clock time because answers from background threads arrive in real
        // time; the 20 ms sleep gives them that time between idles.
        long end = System.currentTimeMillis() + timeoutMs;
        while (results.size() < n && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One more idle after the loop runs main-thread work posted after the last result or the
        // deadline, so the list may hold more than n on return.
        shadowOf(Looper.getMainLooper()).idle();
        return results;
    }
}
