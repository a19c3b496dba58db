/*
 * Drives the ImageResize plugin's upload actions through PageBridge against a local BackendServer
 * and follows a zelf video end to end. The video is copied into the upload folder and saved as a
 * VZelf row. The ZelfService worker thread then uploads it with tus under /files/, posts its info
 * to /zelf/add and deletes the row. Each test waits for this background work with until, which
 * polls a condition and can idle the main looper so posted callbacks get delivered. Robolectric
 * keeps the worker's statics alive between tests, so resetWorker runs in both setUp and tearDown.
 */
package bll.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import backend.BackendServer;

import bll.InitManager;

import com.alibaba.fastjson.JSON;
import com.tellazo.cn.ALogApp;
import com.tellazo.cn.MainActivity;
import com.tellazo.cn.greendao.VZelfDao;
import com.tellazo.cn.model.VZelf;
import com.tellazo.cn.service.BackService;

import org.apache.cordova.PageBridge;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import testsupport.TestMedia;
import utils.LocalStorageUtils;

/** The upload actions of ImageResize, BackService's ZelfService worker, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ZelfUploadTest.PageWebView.class)
public class ZelfUploadTest {
    /** The page: records every script the app runs on it (setUlpProgress). */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        /**
         * Static, so the shadow instance Robolectric creates and the test share one list. It is
         * synchronized because the test thread clears and searches it while app code appends to
         * it; setUp empties it for each test.
         */
        static final List<String> scripts = Collections.synchronizedList(new ArrayList<String>());

        /**
         * Replaces the real call: the script is only recorded and never run, and the callback is
         * never invoked.
         */
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
        }
    }

    /**
     * Started in setUp and stopped in tearDown, so each test gets empty upload and post records.
     */
    private final BackendServer server = new BackendServer();
    private ActivityController<MainActivity> page;
    /**
     * Null until startBackService runs, and null again once a test has destroyed the service
     * itself, so tearDown destroys it at most once.
     */
    private ServiceController<BackService> back;
    private File media;

    @Before
    public void setUp() throws Exception {
        server.start();
        page = PageBridge.start(null);
        resetWorker();
        PageWebView.scripts.clear();
        // The app reads its member id, cookie, domain and tus endpoint from LocalStorageUtils;
        // pointing domain and tusURL at server.url() sends every upload and post to the local
        // server.
        LocalStorageUtils.put("mid", "m1");
        LocalStorageUtils.put("cookie", "sid=app");
        LocalStorageUtils.put("domain", server.url());
        LocalStorageUtils.put("tusURL", server.url() + "/files/");
        // The WebView cookie differs from the stored one, so a post's cookie shows its route:
        // queued zelf posts carry sid=app, direct picture posts carry sid=page.
        CookieManager.getInstance().setCookie(server.url(), "sid=page");
        // Test media lives under the emulated external DCIM folder and is passed to the page
        // actions with a "/localhost" prefix.
        media = new File(Environment.getExternalStorageDirectory(), "DCIM");
        media.mkdirs();
    }

    @After
    public void tearDown() throws Exception {
        if (back != null) back.destroy();
        resetWorker(); // while ALogApp is still up
        page.pause().stop().destroy();
        server.stop();
    }

    /** Robolectric keeps statics between tests: end the worker thread and drop the old session. */
    private static void resetWorker() throws Exception {
        // thread is a static field, read with a null receiver; the other fields belong to the
        // singleton.
        Thread t = (Thread) field("thread").get(null);
        ZelfService z = ZelfService.getInstance();
        // Requests a stop first, then interrupts and joins for 100 ms per round, at most 100
        // rounds (about 10 s), so a sleeping or waiting worker wakes up and can see the request.
        z.stop();
        for (int i = 0; t != null && t.isAlive() && i < 100; i++) {
            t.interrupt();
            t.join(100);
        }
        // Resets the private session, counter and flag to null, 0 and true, so the next test does
        // not start from the previous test's session and counts.
        field("daoSession").set(z, null);
        field("pendingCount").set(z, 0);
        field("canProcess").set(z, true);
        z.running = false;
        z.current = null;
    }

    private static Field field(String name) throws Exception {
        Field f = ZelfService.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * Turns reflection failures into AssertionError, which lets it serve as a BooleanSupplier,
     * since a BooleanSupplier cannot throw checked exceptions.
     */
    private static boolean workerSleeping() {
        try {
            return (Boolean) field("sleeping").get(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Checks the condition before the deadline, so a condition already true returns at once.
     * Otherwise it polls every 20 ms, about 500 rounds for ms = 10000, and fails with "timed out:
     * " plus what. With idle false, main-looper tasks stay queued.
     */
    private static void until(String what, long ms, boolean idle, BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out: " + what);
            if (idle) shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** BackService as MainActivity.onResume starts it. */
    private void startBackService() throws InterruptedException {
        // A one-element array, because the lambda can only capture effectively final variables.
        final Intent[] it = new Intent[1];
        // Takes one started-service intent per poll and discards the others until BackService's
        // intent turns up; idling runs the main-thread work that starts it.
        until("BackService start", 30000, true, () -> (it[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null
                && BackService.class.getName().equals(it[0].getComponent().getClassName()));
        // Robolectric does not run a service when it is started, so the captured intent is used to
        // build it and drive create and startCommand on the test thread.
        back = Robolectric.buildService(BackService.class, it[0]).create().startCommand(0, 1);
    }

    /**
     * Wraps the single argument (a JSONObject or a String) in a one-element JSON array. The
     * returned list is filled as results arrive, so callers of asynchronous actions poll its size.
     */
    private List<PluginResult> exec(String action, Object args) throws Exception {
        return PageBridge.exec(page.get(), "ImageResize", action, new JSONArray().put(args).toString());
    }

    /**
     * Looks the session up on every call, so it follows whichever DAO session the app currently
     * holds.
     */
    private static VZelfDao dao() {
        return ALogApp.getsInstance().getDaoSession().getVZelfDao();
    }

    /** The paths the app will copy a video to in the next half minute: MP4U_<mid><time>.mp4. */
    private static void registerCopies(File video) throws Exception {
        // The copy's name holds the time in seconds, which cannot be known in advance. So it lists
        // 32 names, from 2 s before to 29 s after now; at 12:00:00 they run from ..._115958 to
        // ..._120029.
        List<String> paths = new ArrayList<>();
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        for (int s = -2; s < 30; s++) {
            paths.add(InitManager.getVideoUploadPath() + "/MP4U_m1" + f.format(new Date(System.currentTimeMillis() + s * 1000L)) + ".mp4");
        }
        TestMedia.registerMetadata(video, paths.toArray(new String[0]));
    }

    private String postVideo(File video, int watermark) throws Exception {
        // The cover name includes the watermark value, so both tests get their own 800x600 BMP.
        File cover = TestMedia.image(media, "cover" + watermark + ".bmp", 800, 600);
        // Paths carry the "/localhost" prefix the page sends; the one-element pics array holds the
        // video.
        JSONObject args = new JSONObject().put("posttype", "zelf").put("url", server.url() + "/zelf/add").put("title", "hi")
                .put("pics", new JSONArray().put("/localhost" + video)).put("coverpic", "/localhost" + cover).put("watermarkflg", watermark);
        List<PluginResult> r = exec("upload", args);
        until("save to db", 10000, false, () -> r.size() == 1); // no idling: the worker's post callbacks wait
        return r.get(0).getStrMessage();
    }

    private static boolean jpeg(byte[] d) {
        // Tests for the JPEG start-of-image bytes 0xFF 0xD8; it would throw on arrays shorter than
        // two bytes.
        return (d[0] & 0xff) == 0xff && (d[1] & 0xff) == 0xd8;
    }

    @Test
    public void zelfVideoIsQueuedUploadedPostedAndTheObserverRestartsBackService() throws Exception {
        startBackService();
        File video = TestMedia.mp4(media, "clip.mp4", 2);
        registerCopies(video);
        // The answer comes as soon as the row is stored, before any upload happens.
        assertEquals("{\"status\":true,\"msg\":\"save to db\"}", postVideo(video, 0));
        VZelf row = dao().loadAll().get(0);
        assertEquals("m1", row.getMid());
        assertTrue(row.getPath().startsWith(InitManager.getVideoUploadPath() + "/MP4U_m1"));
        // The copy in the upload folder is byte-identical to the source, which stays in place.
        assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(new File(row.getPath()).toPath()));
        assertTrue(new JSONObject(row.getInfo()).has("title"));

        // The worker deletes the row only after both the tus upload and the info post succeed, so
        // an empty table marks the end.
        until("upload and post", 30000, true, () -> dao().count() == 0);
        BackendServer.Post post = server.posts().get(0);
        String upload = server.uploadPaths().get(0);
        assertArrayEquals(Files.readAllBytes(video.toPath()), server.upload(upload)); // small: passed through uncompressed
        // The post refers to the video by its tus upload path rather than carrying the file.
        assertEquals(upload, post.field("vpath"));
        assertEquals("hi", post.field("title"));
        // Queued zelf posts use the cookie from LocalStorageUtils, not the WebView's.
        assertEquals("sid=app", post.cookie);
        assertTrue(jpeg(post.files("coverpic").get(0).data)); // the .bmp cover, compressed
        assertFalse(new File(row.getPath()).exists());
        // Progress is reported to the page as "<row id>_<percent>"; both the halfway and the final
        // value must appear.
        assertTrue(PageWebView.scripts.contains("setUlpProgress('" + row.getId() + "_50.0')"));
        assertTrue(PageWebView.scripts.contains("setUlpProgress('" + row.getId() + "_100.0')"));

        until("worker asleep", 20000, true, ZelfUploadTest::workerSleeping);
        Thread worker = (Thread) field("thread").get(null);
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) continue;
        back.destroy(); // the service stops: "backservice" = "0", the worker ends
        back = null;
        until("worker ends", 30000, true, () -> !worker.isAlive()); // a sync in progress finishes first
        assertEquals("0", LocalStorageUtils.getString("backservice"));
        startBackService(); // MainActivity's observer starts it again
        assertEquals("1", LocalStorageUtils.getString("backservice"));
    }

    @Test
    public void workerCompressesWatermarksCancelsResumesRetriesAndGivesUp() throws Exception {
        startBackService();
        // A noisy video leaves room for compression, which the size check further down relies on.
        File video = TestMedia.noisyMp4(media, "noisy.mp4", 1);
        registerCopies(video);
        postVideo(video, 1);
        final VZelf row = dao().loadAll().get(0);
        String copy = row.getPath();
        ZelfService zelf = ZelfService.getInstance();
        until("worker picks the row", 15000, false, () -> zelf.current != null);
        // the watermark answer waits on the main looper: cancel while the row is being prepared
        assertEquals(PluginResult.Status.OK.ordinal(), exec("cancelUploadMp4Item", new JSONObject().put("id", row.getId())).get(0).getStatus());
        // Idling now delivers the watermark answer; the task then sees the cancel flag and clears
        // current.
        until("cancelled task ends", 60000, true, () -> zelf.current == null);
        assertTrue(row.getCancelflg());
        // After preparation, oldpath keeps the copy in the upload folder and path points to the
        // compressed, watermarked file in upcache.
        assertEquals(copy, row.getOldpath()); // compressed and watermarked copy in upcache
        assertTrue(row.getPath().startsWith(InitManager.getUpCachePath()));
        assertTrue(row.getWatermarkflg());
        String upload = server.uploadPaths().get(0);
        assertEquals(0, server.upload(upload).length); // stopped before the first chunk
        assertTrue(server.posts().isEmpty());
        byte[] compressed = Files.readAllBytes(new File(row.getPath()).toPath());
        assertTrue(compressed.length < video.length());

        until("worker asleep", 20000, true, ZelfUploadTest::workerSleeping);
        // Refreshing a cancelled row clears the cancel and wakes the worker, which resumes from
        // the stored state.
        assertEquals(PluginResult.Status.OK.ordinal(), exec("refreshUploadMp4Item", new JSONObject().put("id", row.getId())).get(0).getStatus());
        until("resumed upload posted", 30000, true, () -> dao().count() == 0);
        assertEquals(1, server.uploadPaths().size()); // the same tus upload, resumed
        assertArrayEquals(compressed, server.upload(upload));
        assertEquals("1", server.posts().get(0).field("watermarkflg"));
        // After the post, both the upload-folder copy and the upcache file are deleted.
        assertFalse(new File(copy).exists());
        assertFalse(new File(row.getPath()).exists());

        // the info post of an uploaded row is refused: the row stays for a retry
        VZelf refused = new VZelf();
        refused.setMid("m1");
        refused.setUrl(server.url() + "/zelf/add");
        refused.setInfo("{\"title\":\"again\"}");
        refused.setUploadflg(true);
        refused.setVtusdFname("/files/none");
        refused.setCompressflg(true);
        refused.setTrycount(4);
        dao().insert(refused);
        until("worker asleep", 20000, true, ZelfUploadTest::workerSleeping);
        // Woken only once it is asleep, so the new row is picked up in a fresh pass.
        zelf.wakeWorkerThread();
        until("refused post", 20000, true, () -> server.posts().size() == 2 && zelf.current == null);
        assertEquals("again", server.posts().get(1).field("title"));
        // The refused post raises trycount from 4 to 5 and leaves the row in place.
        assertEquals(5, dao().load(refused.getId()).getTrycount());
        // Jumps to six tries directly; the following syncUploads must then neither post again nor
        // change the count.
        refused.setTrycount(6);
        dao().update(refused);
        until("worker asleep", 20000, true, ZelfUploadTest::workerSleeping);
        zelf.syncUploads(); // six tries: not picked again
        assertEquals(6, dao().load(refused.getId()).getTrycount());
        assertEquals(2, server.posts().size());
    }

    @Test
    public void queueActionsListRemoveAndAnswerErrorsWithoutMidOrId() throws Exception {
        File f = TestMedia.mp4(media, "q.mp4", 1);
        for (String mid : new String[] {"m1", "m1", "m2"}) {
            VZelf v = new VZelf();
            v.setMid(mid);
            v.setPath(f.getPath());
            dao().insert(v);
        }
        // The second row is made to look given up: six tries and cancelled.
        VZelf stuck = dao().loadAll().get(1);
        stuck.setTrycount(6);
        stuck.setCancelflg(true);
        dao().update(stuck);
        assertEquals(PluginResult.Status.OK.ordinal(), exec("refreshUploadMp4Item", new JSONObject().put("id", stuck.getId())).get(0).getStatus());
        // Refresh brings trycount from 6 down to 3 and clears the cancel flag.
        assertEquals(3, dao().load(stuck.getId()).getTrycount());
        assertFalse(dao().load(stuck.getId()).getCancelflg());
        assertNotNull(field("thread").get(null)); // the worker was woken
        // With "" only the current mid's rows are listed (2); with "ndd" all 3 are.
        assertEquals(2, JSON.parseArray(exec("getUploadMp4List", "").get(0).getStrMessage()).size());
        assertEquals(3, JSON.parseArray(exec("getUploadMp4List", "ndd").get(0).getStrMessage()).size());
        long id = dao().loadAll().get(0).getId();
        // Removal deletes the row and its file, even though the other rows point at the same path.
        assertEquals(PluginResult.Status.OK.ordinal(), exec("removeUploadMp4Item", new JSONObject().put("id", id)).get(0).getStatus());
        assertNull(dao().load(id));
        assertFalse(f.exists());
        // Without an id, each action answers ERROR.
        for (String action : new String[] {"cancelUploadMp4Item", "refreshUploadMp4Item", "removeUploadMp4Item"}) {
            assertEquals(action, PluginResult.Status.ERROR.ordinal(), exec(action, new JSONObject()).get(0).getStatus());
        }
        // Without a stored mid, the actions fail even with an id, the list answer is an empty
        // string and no row changes.
        LocalStorageUtils.remove("mid");
        for (String action : new String[] {"cancelUploadMp4Item", "refreshUploadMp4Item", "removeUploadMp4Item"}) {
            assertEquals(action, PluginResult.Status.ERROR.ordinal(), exec(action, new JSONObject().put("id", id + 1)).get(0).getStatus());
        }
        assertEquals("", exec("getUploadMp4List", "").get(0).getStrMessage());
        assertEquals(2, dao().count());

        JSONObject bad = new JSONObject().put("posttype", "zelf").put("url", server.url() + "/zelf/add")
                .put("pics", new JSONArray().put("/localhost" + TestMedia.mp4(media, "bad.mp4", 1))).put("duration", "long");
        List<PluginResult> r = exec("upload", bad);
        until("answer", 10000, false, () -> r.size() == 1);
        assertEquals(PluginResult.Status.ERROR.ordinal(), r.get(0).getStatus()); // the row could not be saved
        assertEquals(2, dao().count());

        // bad is changed in place: duration becomes a number and pics points at a file that does
        // not exist.
        List<PluginResult> gone = exec("upload", bad.put("duration", 1).put("pics", new JSONArray().put("/localhost" + media + "/gone.mp4")));
        until("answer", 10000, false, () -> gone.size() == 1);
        assertEquals("copy error", gone.get(0).getStrMessage()); // a video that cannot be copied is not queued
        assertEquals(2, dao().count());
    }

    @Test
    public void articleComplexAndPicturePostsCarryCompressedPicturesAndThePageCookie() throws Exception {
        String big = "/localhost" + TestMedia.image(media, "big.bmp", 800, 600);
        String small = "/localhost" + TestMedia.image(media, "small.jpg", 64, 48);
        JSONObject article = new JSONObject().put("posttype", "article").put("url", server.url() + "/article/add").put("title", "A")
                .put("content", new JSONArray().put(new JSONObject().put("text", "t")).put(new JSONObject().put("image", big)));
        JSONObject complex = new JSONObject().put("posttype", "complex").put("url", server.url() + "/complex/add")
                .put("pics", new JSONArray().put(big + "?v=1")).put("otherpics", "null");
        JSONObject zelf = new JSONObject().put("posttype", "zelf").put("url", server.url() + "/zelf/add")
                .put("pics", new JSONArray().put(big).put(small));
        for (JSONObject args : new JSONObject[] {article, complex, zelf}) {
            // Waits up to 20000 ms for a single result.
            PluginResult r = PageBridge.await(exec("upload", args), 1, 20000).get(0);
            assertEquals(PluginResult.Status.OK.ordinal(), r.getStatus());
            assertTrue(JSON.parseObject(r.getStrMessage()).getBooleanValue("status"));
        }
        List<BackendServer.Post> posts = server.posts();
        assertEquals("sid=page", posts.get(0).cookie);
        BackendServer.Part pic = posts.get(0).files("pics[]").get(0);
        assertTrue(jpeg(pic.data));
        // The article's image entry is rewritten to the file name the picture was uploaded under.
        assertEquals(pic.filename, new JSONArray(posts.get(0).field("content")).getJSONObject(1).getString("image"));
        assertTrue(jpeg(posts.get(1).files("pics[]").get(0).data));
        // The complex post passes "null" for otherpics through as a string, decodes the pics path
        // despite its "?v=1" suffix, and sends no url field.
        assertEquals("null", posts.get(1).field("otherpics"));
        assertNull(posts.get(1).field("url"));
        assertEquals(2, posts.get(2).files("pics[]").size());
        // substring(10) strips the 10-character "/localhost" prefix; the 64x48 JPEG is sent
        // unchanged, so the lengths match.
        assertEquals(new File(small.substring(10)).length(), posts.get(2).files("pics[]").get(1).data.length); // small: sent as is

        File note = new File(media, "note.jpg");
        // A file named .jpg that holds text gets an ERROR naming it "is not a picture", and
        // nothing is posted, so three posts remain.
        Files.write(note.toPath(), "not a picture".getBytes());
        article.put("content", new JSONArray().put(new JSONObject().put("image", "/localhost" + note)));
        PluginResult err = PageBridge.await(exec("upload", article), 1, 20000).get(0);
        assertEquals(PluginResult.Status.ERROR.ordinal(), err.getStatus());
        assertTrue(err.getStrMessage().contains("is not a picture"));
        assertEquals(3, server.posts().size());
    }
}
