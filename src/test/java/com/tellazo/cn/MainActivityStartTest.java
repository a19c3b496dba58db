/*
 * Starts MainActivity under Robolectric through PageBridge and checks what a start sets up: the
 * crash handler, the first-run intro page or the local front end served through the WebViewClient,
 * the swap of a staged front end, deep links, the engine picked by ABI, connectivity, the back
 * key, keyboard resizing and crash logging. Every start goes through start(), which records its
 * controller in started. stopAll() tears those controllers down, and tearDown() also resets the
 * static keyboard height in PageWebView, so each test begins with no live activity. A test that
 * starts twice calls stopAll() in between, so the earlier activity is destroyed before the next is
 * created.
 */
package com.tellazo.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.apache.cordova.PageBridge;
import org.apache.cordova.PluginResult;
import org.apache.cordova.device.Device;
import org.apache.cordova.engine.SystemWebView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;
import org.xwalk.core.XWalkView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import utils.LocalStorageUtils;

/** The app started through its manifest (ALogApp, then MainActivity) as Android starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityStartTest.PageWebView.class)
public class MainActivityStartTest {
    static final String INTRO = "https://m.app.example/intro.html";
    /**
     * Every controller started here, in start order.
     */
    private final List<ActivityController<MainActivity>> started = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The front end lives under this folder as www, with wwwnext as a staged update and www_bak as
     * the backup.
     */
    private final File files = app.getFilesDir();

    /**
     * The page's WebView: records what the page learns through setNetworkAvailable, and gives a
     * visible window frame whose bottom is the root height, or visibleBottom when set (keyboard shown).
     */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        /**
         * Static because Robolectric creates the shadow, not the test; -1 means no keyboard, and a
         * value left over would shrink the frame in the next test.
         */
        static int visibleBottom = -1;
        /**
         * Null until the page is first told, so a test can tell "never called" apart from false.
         */
        Boolean networkUp;

        /**
         * Replaces the real call, so nothing reaches the engine; only the last value is kept.
         */
        @Implementation
        protected void setNetworkAvailable(boolean up) {
            networkUp = up;
        }

        /**
         * Reports the root's full width and a height cut to visibleBottom when it is set; for
         * example, a 1000 pixel root with visibleBottom 500 gives a frame from 0,0 to width,500.
         */
        @Implementation
        protected void getWindowVisibleDisplayFrame(Rect r) {
            View root = realView.getRootView();
            r.set(0, 0, root.getWidth(), visibleBottom < 0 ? root.getHeight() : visibleBottom);
        }
    }

    /**
     * A null intent is a plain launcher start; the controller is kept so tearDown() destroys it
     * even when an assertion fails.
     */
    private MainActivity start(Intent intent) {
        ActivityController<MainActivity> c = PageBridge.start(intent);
        started.add(c);
        return c.get();
    }

    /**
     * Runs pause, stop and destroy in lifecycle order; clearing the list makes a second call, such
     * as tearDown() after a test's own stopAll(), do nothing.
     */
    private void stopAll() {
        for (ActivityController<MainActivity> c : started) c.pause().stop().destroy();
        started.clear();
    }

    @After
    public void tearDown() {
        stopAll();
        PageWebView.visibleBottom = -1;
    }

    static String lastUrl(WebView v) {
        return ((ShadowWebView) Shadow.extract(v)).getLastLoadedUrl();
    }

    static String lastJs(WebView v) {
        return ((ShadowWebView) Shadow.extract(v)).getLastEvaluatedJavascript();
    }

    /**
     * Marks the first run as done in the preferences the first start writes; commit() writes at
     * once, so the next start reads it.
     */
    private void laterRun() {
        app.getSharedPreferences("SHARE_APP_TAG", 0).edit().putBoolean("FIRST", false).commit();
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static String body(WebResourceResponse r) throws Exception {
        return new String(r.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Asks the page's WebViewClient, as the engine would, about a main-frame GET with no headers;
     * it returns what the client serves for that URL, or null when the client leaves the request
     * to the WebView.
     */
    private WebResourceResponse request(WebView v, final String url) {
        return ((ShadowWebView) Shadow.extract(v)).getWebViewClient().shouldInterceptRequest(v, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        });
    }

    @Test
    public void firstRunThenLaterRunServeTheFrontEndThroughResourceLoader() throws Exception {
        MainActivity first = start(null);
        assertSame(first, MainActivity.instance);
        // The first start installs CrashExceptionHandler as the default handler, locks portrait,
        // loads the intro page and records the first run as done.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashExceptionHandler);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, first.getRequestedOrientation());
        assertEquals(INTRO, lastUrl(first.getSystemWebView()));
        assertFalse(app.getSharedPreferences("SHARE_APP_TAG", 0).getBoolean("FIRST", true));
        assertEquals("1", LocalStorageUtils.getString("isfirst"));
        File index = new File(files, "www/index.html");
        // index.html is written while the test goes on, so this polls up to 500 times at 20 ms
        // each (10 s) until the file exists and ends with its closing tag.
        for (int i = 0; i < 500 && !(index.exists() && read(index).contains("</html>")); i++) Thread.sleep(20);
        assertTrue(read(index).contains("function zelflogin(query)"));
        stopAll();

        // This start reads FIRST as false, so it loads the local front end and stores isfirst as
        // "0".
        MainActivity later = start(null);
        SystemWebView view = later.getSystemWebView();
        assertEquals("https://localhost/index.html", lastUrl(view));
        assertEquals("0", LocalStorageUtils.getString("isfirst"));
        assertEquals("1", LocalStorageUtils.getString("apk_versioncode"));
        assertTrue(body(request(view, "https://localhost/index.html")).contains("function setUlpProgress(list)"));
        File pic = new File(app.getCacheDir(), "pic.txt");
        Files.write(pic.toPath(), "local file".getBytes(StandardCharsets.UTF_8));
        // A path after /localhost is served from that file on the device, here a file in the cache
        // directory.
        WebResourceResponse local = request(view, "https://localhost/localhost" + pic.getAbsolutePath());
        assertEquals("local file", body(local));
        // A name that is not in www is not served, so the client returns null.
        assertNull(request(view, "https://localhost/missing.html"));

        // Files in www are read at each request, so a change on disk shows at once.
        Files.write(new File(files, "www/index.html").toPath(), "patched".getBytes(StandardCharsets.UTF_8));
        assertEquals("patched", body(request(view, "https://localhost/index.html")));
        // With firstServer set to "true" through the ImageResize plugin, the same URL serves the
        // page containing smartLogin() instead of the patched file; removing the key answers OK
        // and brings the patched file back.
        PageBridge.exec(later, "ImageResize", "setItem", "[{\"key\":\"firstServer\",\"val\":\"true\"}]");
        assertTrue(body(request(view, "https://localhost/index.html")).contains("function smartLogin()"));
        assertEquals(PluginResult.Status.OK.ordinal(),
                PageBridge.exec(later, "ImageResize", "removeItem", "[{\"key\":\"firstServer\"}]").get(0).getStatus());
        assertEquals("patched", body(request(view, "https://localhost/index.html")));
    }

    /**
     * A staged update is a wwwnext folder plus a frontnew value; the next start is expected to
     * rename wwwnext to www, keep the old www as www_bak and remove frontnew.
     */
    @Test
    public void stagedFrontEndIsSwappedInAndAnOldVersionReExtracted() throws Exception {
        laterRun();
        start(null);
        stopAll(); // the app's libraries (MMKV) are up; stage an update as VersionService leaves it
        new File(files, "www").mkdirs();
        Files.write(new File(files, "www/old.txt").toPath(), new byte[] {1});
        new File(files, "wwwnext").mkdirs();
        Files.write(new File(files, "wwwnext/index.html").toPath(), "next".getBytes(StandardCharsets.UTF_8));
        LocalStorageUtils.put("frontnew", "1");
        start(null);
        assertEquals("next", read(new File(files, "www/index.html")));
        assertTrue(new File(files, "www_bak/old.txt").exists());
        assertFalse(new File(files, "wwwnext").exists());
        assertNull(LocalStorageUtils.getString("frontnew"));
        stopAll();
        // www_bak already exists, so this swap replaces it with the first update's www, whose
        // index.html is "next".
        new File(files, "wwwnext").mkdirs(); // a second update, the first one's backup still there
        Files.write(new File(files, "wwwnext/index.html").toPath(), "next2".getBytes(StandardCharsets.UTF_8));
        LocalStorageUtils.put("frontnew", "2");
        start(null);
        assertEquals("next2", read(new File(files, "www/index.html")));
        assertEquals("next", read(new File(files, "www_bak/index.html")));
        stopAll();

        // A stored front-end version one below MainActivity.lastfrontversion counts as old, so the
        // start writes the front end over www again.
        LocalStorageUtils.put("frontversion", String.valueOf(MainActivity.lastfrontversion - 1));
        start(null);
        assertTrue(read(new File(files, "www/index.html")).contains("function smartLogin()"));
    }

    @Test
    public void deepLinkIsStoredOnColdStartAndRunOnTheLivePage() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("tellazo://open?x=1&n=it's%5Cme"));
        MainActivity root = start(link);
        // The query goes into lastpull as a zelflogin call, with %5C decoded to a backslash and
        // the quote and backslash escaped, so it's\me becomes it\'s\\me inside one string literal.
        assertEquals("zelflogin('x=1&n=it\\'s\\\\me')", LocalStorageUtils.getString("lastpull"));

        ActivityController<MainActivity> second = org.robolectric.Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("tellazo://open?y=2")).setClass(app, MainActivity.class));
        // Set before create(), so the activity sees at creation that it is not the task root, as
        // when the app is already running.
        shadowOf(second.get()).setIsTaskRoot(false);
        second.create();
        assertTrue(second.get().isFinishing());
        // The second activity finishes and runs zelflogin with its own query on the root
        // activity's page instead.
        assertEquals("zelflogin('y=2')", lastJs(root.getSystemWebView()));
        second.destroy();
        assertSame(root, MainActivity.instance);
    }

    @Test
    public void engineFollowsTheAbiAndScriptsReachItsView() {
        MainActivity sys = start(null);
        // With the default ABIs the system WebView is used; Device.callJS runs the script on
        // whichever view is live.
        assertFalse(sys.getSystemWebView() instanceof XWalkView);
        Device.callJS("setUlpProgress('')");
        assertEquals("setUlpProgress('')", lastJs(sys.getSystemWebView()));
        stopAll();

        // Set between the two starts, so only the second activity sees arm64-v8a and uses an
        // XWalkView.
        ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a"});
        MainActivity xwalk = start(null);
        XWalkView view = xwalk.getWebView();
        assertEquals("https://localhost/index.html", lastUrl(view));
        Device.callJS("smartLogin()");
        assertEquals("smartLogin()", lastJs(view));
    }

    @Test
    public void connectivityChangeReachesTheWebView() {
        MainActivity main = start(null);
        PageWebView net = Shadow.extract(main.getSystemWebView());
        // A broadcast with noConnectivity true tells the page the network is down; one without
        // that extra tells it the network is up.
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE").putExtra("noConnectivity", true));
        // Broadcasts are delivered through the main looper, which has to run before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Boolean.FALSE, net.networkUp);
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Boolean.TRUE, net.networkUp);
    }

    /** A screen created before the app has started opens MainActivity in a new, cleared task. */
    @Test
    public void screenBeforeTheStartOpensMainActivityInAClearedTask() {
        AppStatusManager.getInstance().setStatus(-1);
        BaseActivity screen = org.robolectric.Robolectric.buildActivity(BaseActivity.class).create().get();
        // The shadow records the start rather than running it, so the intent and its flags can be
        // checked.
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        assertTrue(screen.isFinishing());
    }

    /** Back on a page with no history moves the app's task back; the activity and the app's statics stay. */
    @Test
    public void backKeyMovesTheAppBackAndKeepsItAlive() {
        MainActivity main = start(null);
        // Both halves of the press are sent; idling afterwards runs whatever the key handling
        // posted.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(main.isFinishing());
        assertTrue(shadowOf(main).isTaskMovedToBack());
        assertNotNull(ALogApp.getsInstance());
    }

    @Test
    public void backgroundKeyboardAndCrash() throws Exception {
        ActivityController<MainActivity> c = PageBridge.start(null);
        started.add(c);
        // The lifecycle is driven by hand so the flag can be read between stop and restart:
        // isCanStartWorkService is true only while the activity is in the background.
        c.pause().stop();
        assertTrue(MainActivity.isCanStartWorkService);
        c.restart().resume();
        assertFalse(MainActivity.isCanStartWorkService);

        View content = ((ViewGroup) c.get().findViewById(android.R.id.content)).getChildAt(0);
        int rootHeight = content.getRootView().getHeight();
        assertTrue(rootHeight > 0);
        // With a 1000 pixel root, a bottom at 800 hides 200 pixels (a fifth), so the content keeps
        // its full height; a bottom at 500 hides half, so its height becomes 500.
        PageWebView.visibleBottom = rootHeight * 4 / 5; // less than a quarter lost: no keyboard
        // The resize runs from a global-layout listener on the content view, so each new frame
        // takes effect only when that event is dispatched by hand.
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(rootHeight, content.getLayoutParams().height);
        PageWebView.visibleBottom = rootHeight / 2;
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(rootHeight / 2, content.getLayoutParams().height);
        PageWebView.visibleBottom = -1;
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(rootHeight, content.getLayoutParams().height);

        final List<Throwable> handedOn = new ArrayList<>();
        // Receives whatever the crash handler passes on to the handler that was the default before
        // it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
        try {
            // Called after the recording handler is set, so the crash handler finds that handler
            // as the one to pass crashes on to.
            CrashExceptionHandler.getCrashInstance(app);
            Thread t = new Thread(() -> { throw new IllegalStateException("boom"); });
            t.start();
            // join() returns only after the thread has died and its exception has been handled, so
            // the list is filled before the checks.
            t.join();
        } finally {
            // Cleared in finally, so the recording handler is not left as the default for later
            // tests even when the thread's crash was not handled.
            Thread.setDefaultUncaughtExceptionHandler(null);
            CrashExceptionHandler.getCrashInstance(app);
        }
        assertEquals("boom", handedOn.get(0).getMessage());
        boolean recorded = false;
        // The crash counts as recorded only if an ERROR entry under the handler's tag carries the
        // very same exception object.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CrashExceptionHandler")) {
            recorded |= item.type == Log.ERROR && item.throwable == handedOn.get(0);
        }
        assertTrue(recorded);
    }
}
