/*
 * Runs MainActivity under Robolectric against a local HTTP server whose handler records each
 * version request by name and then lets VersionHandler answer, or sends a broken patch instead.
 * setUp builds two APKs and two front-end zips, points the package at the old APK and stores the
 * old front version. The tests then start the activity or call checkVersion through PageBridge,
 * and poll preferences and files until the update has run. The server is started per test and
 * stopped in tearDown.
 */
package bll.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import backend.BackendServer;
import backend.VersionHandler;

import com.liulishuo.filedownloader.services.FileDownloadService;
import com.liulishuo.filedownloader.util.FileDownloadProperties;
import com.sun.net.httpserver.HttpExchange;
import com.tellazo.cn.MainActivity;
import com.tellazo.cn.PatchManager;
import com.tellazo.cn.R;

import io.sigpipe.jbsdiff.Diff;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.cordova.PageBridge;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import utils.LocalStorageUtils;

/** The update service against the backend stand-in, started as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class VersionServiceTest {
    /**
     * Stored as the current front version in setUp and mapped to the bundled zip; NEW_FRONT maps
     * to the one-page zip.
     */
    private static final String OLD_FRONT = "2023051701";
    private static final String NEW_FRONT = "2023060100";
    /**
     * Expected request order: the front-end round first, then the APK round, each going
     * checkVersion, getPatchInfo, download; tests compare the whole list or sublists of it.
     */
    private static final List<String> ROUND = Arrays.asList("checkVersion", "getPatchInfo", "download",
            "checkVersion", "getPatchInfo", "download");

    /**
     * Filled from the server's handler and read by the test thread, hence synchronized.
     */
    private final List<String> asked = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Volatile for the same reason; set mid-test to make every download return junk.
     */
    private volatile boolean corrupt;
    private Application app;
    private File files;
    private File oldApk;
    private File newApk;
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // Robolectric runs all processes in this one, so FileDownloader's service shares it (as with
        // its process.non-separate setting) and is started here, as Android would start it.
        ReflectionHelpers.setField(FileDownloadProperties.getImpl(), "processNonSeparate", true);
        Robolectric.buildService(FileDownloadService.SharedMainProcessService.class).create().startCommand(0, 1);
        for (String flag : new String[]{"checking", "apkUpdatePending", "frontUpdatePending"}) {
            // These statics outlive a test in the shared sandbox, so each test starts with no
            // check running or pending, and lastCheckTime 0 lets the first check run at once.
            ReflectionHelpers.setStaticField(VersionService.class, flag, false);
        }
        ReflectionHelpers.setStaticField(VersionService.class, "lastCheckTime", 0L);
        app = RuntimeEnvironment.getApplication();
        files = app.getFilesDir();
        File dir = new File(app.getCacheDir(), "held");
        dir.mkdirs();
        // the installed APK (version code 1, as the manifest says) and a newer one, 2
        byte[] apk = new byte[60000];
        // A fixed seed gives the same bytes on every run.
        new Random(7).nextBytes(apk);
        oldApk = write(new File(dir, "1.apk"), apk);
        // The new APK differs only in bytes 20000 to 22999, so the patch between the two stays
        // small.
        Arrays.fill(apk, 20000, 23000, (byte) 9);
        newApk = write(new File(dir, "2.apk"), apk);
        // The service reads the installed APK from sourceDir, so patches are applied to the old
        // APK.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.sourceDir = oldApk.getPath();
        // the bundled front end and a newer one
        File oldFront = new File(dir, "old.zip");
        Files.copy(app.getResources().openRawResource(R.raw.www), oldFront.toPath());
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("www/")); // ZipUtil makes folders from their own entries
            out.putNextEntry(new ZipEntry("www/index.html"));
            out.write("<html>new front</html>".getBytes(StandardCharsets.UTF_8));
        }
        File newFront = write(new File(dir, "new.zip"), zip.toByteArray());
        Map<String, File> apks = new HashMap<>();
        apks.put("1", oldApk);
        apks.put("2", newApk);
        Map<String, File> fronts = new HashMap<>();
        fronts.put(OLD_FRONT, oldFront);
        fronts.put(NEW_FRONT, newFront);
        // The handler serves by APK version code and by front version from these maps.
        final VersionHandler versions = new VersionHandler(apks, fronts);
        server = new BackendServer();
        server.start();
        server.addHandler("/version/", (HttpExchange ex) -> {
            String path = ex.getRequestURI().getPath();
            // Any path with /download/ counts as download; otherwise the last segment is the name,
            // so /version/checkVersion gives checkVersion.
            String name = path.contains("/download/") ? "download" : path.substring(path.lastIndexOf('/') + 1);
            // A download straight after another download is not recorded again, so ROUND holds one
            // download per round.
            if (!(name.equals("download") && !asked.isEmpty() && asked.get(asked.size() - 1).equals(name))) {
                asked.add(name); // FileDownloader may ask twice (a trial connection first)
            }
            if (corrupt && path.contains("/download/")) {
                // The body begins with the bsdiff magic word but holds no patch after it.
                byte[] bad = "BSDIFF40 damaged in transit".getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(200, bad.length);
                ex.getResponseBody().write(bad);
            } else {
                versions.handle(ex);
            }
        });
        // Marks this start as a later one, not the first run, for MainActivity's start logic.
        app.getSharedPreferences("SHARE_APP_TAG", 0).edit().putBoolean("FIRST", false).commit();
        LocalStorageUtils.put("frontversion", OLD_FRONT);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void onResumePatchesFrontAndApk_nextStartSwapsIn_secondCheckAsksNothing() throws Exception {
        // The activity is created but not yet resumed, so the domain is stored before the resume
        // that triggers the check.
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).create().start().postCreate(null);
        storeDomain(first.get());
        first.resume().visible();
        // The value "2" in apknew marks that the APK round, which runs last, has finished.
        await(() -> "2".equals(LocalStorageUtils.getString("apknew")), 30000);

        assertEquals(ROUND, asked);
        assertEquals(NEW_FRONT, LocalStorageUtils.getString("frontnew"));
        // The new front is unpacked into wwwnext and only swapped in at the next start; the old
        // front zip is gone, and the APK rebuilt from the patch matches the new one byte for byte.
        assertEquals("<html>new front</html>", read(new File(files, "wwwnext/index.html")));
        assertFalse(new File(files, OLD_FRONT + ".zip").exists());
        File staged = new File(files, "2.apk");
        assertEquals(staged.getPath(), LocalStorageUtils.getString("apknew_path"));
        assertEquals(md5(newApk), md5(staged));

        first.pause().stop().destroy();
        // setup() runs the whole start, which moves wwwnext into www, keeps the old front as
        // www_bak and clears frontnew.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("<html>new front</html>", read(new File(files, "www/index.html")));
        assertTrue(new File(files, "www_bak").isDirectory());
        assertNull(LocalStorageUtils.getString("frontnew"));
        storeDomain(next);
        PageBridge.exec(next, "ImageResize", "checkVersion", "[]");
        // A condition that is never true makes await a fixed 500 ms run of the main looper; asked
        // staying equal to ROUND shows that the updated app asked nothing.
        await(() -> false, 500);
        assertEquals(ROUND, asked);
    }

    @Test
    public void refusedPatchTriesTheOtherTypeOnceThenStops_noDomainAsksNothing_corruptPatchFails() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().postCreate(null).get();
        // No domain is stored yet, so this check must send nothing.
        PageBridge.exec(activity, "ImageResize", "checkVersion", "[]");
        await(() -> false, 300);
        assertTrue(asked.isEmpty());

        corrupt = true;
        storeDomain(activity);
        PageBridge.exec(activity, "ImageResize", "checkVersion", "[]");
        // Both rounds run to the end even though each patch is junk; the extra second shows that
        // no retry follows.
        await(() -> asked.size() >= ROUND.size(), 30000);
        await(() -> false, 1000);
        assertEquals(ROUND, asked);
        assertNull(LocalStorageUtils.getString("frontnew"));
        assertNull(LocalStorageUtils.getString("apknew"));
        assertFalse(new File(files, "2.apk").exists());

        ByteArrayOutputStream patch = new ByteArrayOutputStream();
        Diff.diff(Files.readAllBytes(oldApk.toPath()), Files.readAllBytes(newApk.toPath()), patch);
        byte[] bytes = patch.toByteArray();
        File out = new File(files, "out.apk");
        String p = write(new File(files, "p"), bytes).getPath();
        // A real jbsdiff patch applies with result 0 and rebuilds the new APK exactly.
        assertEquals(0, PatchManager.patch(oldApk.getPath(), out.getPath(), p));
        assertEquals(md5(newApk), md5(out));
        // One flipped bit near the end, or a patch cut to its first 40 bytes, must give a nonzero
        // result; the file p is overwritten each time.
        bytes[bytes.length - 20] ^= 0x40;
        p = write(new File(files, "p"), bytes).getPath();
        assertNotEquals(0, PatchManager.patch(oldApk.getPath(), out.getPath(), p));
        p = write(new File(files, "p"), Arrays.copyOf(bytes, 40)).getPath();
        assertNotEquals(0, PatchManager.patch(oldApk.getPath(), out.getPath(), p));
    }

    @Test
    public void noStoredFrontVersionStillChecksTheApk_missingFrontZipIsCopiedFromTheBundle() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).create().start().postCreate(null);
        MainActivity activity = c.get();
        try {
            storeDomain(activity);
            // Without a stored front version only the APK round runs, ROUND.subList(3, 6).
            LocalStorageUtils.remove("frontversion");
            PageBridge.exec(activity, "ImageResize", "checkVersion", "[]");
            await(() -> "2".equals(LocalStorageUtils.getString("apknew")), 15000);
            assertEquals(ROUND.subList(3, 6), asked);

            asked.clear();
            // Reset so the second check is allowed to run and its apknew write can be seen.
            LocalStorageUtils.remove("apknew");
            ReflectionHelpers.setStaticField(VersionService.class, "lastCheckTime", 0L);
            LocalStorageUtils.put("frontversion", OLD_FRONT);
            assertTrue(new File(files, "www.zip").delete()); // www stays
            PageBridge.exec(activity, "ImageResize", "checkVersion", "[]");
            await(() -> "2".equals(LocalStorageUtils.getString("apknew")), 15000);
            assertEquals(ROUND.subList(0, 5), asked); // the APK patched before is kept
            assertEquals(NEW_FRONT, LocalStorageUtils.getString("frontnew"));
        } finally {
            c.stop().destroy(); // as a finished start leaves the app's statics for the next test
        }
    }

    /** The page stores its server after the start cleared the session. */
    private void storeDomain(MainActivity activity) throws Exception {
        // setItem takes a JSON array holding one object with key and val.
        PageBridge.exec(activity, "ImageResize", "setItem", "[{\"key\":\"domain\",\"val\":\"" + server.url() + "\"}]");
    }

    private static void await(BooleanSupplier done, long ms) throws InterruptedException {
        // Polls until done or until ms pass, advancing the main looper by 20 ms of fake time and
        // sleeping 20 ms of real time on each turn so the download threads progress; the final
        // idle runs whatever is left.
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // FileDownloader posts with a delay
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static File write(File f, byte[] bytes) throws Exception {
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(bytes);
        }
        return f;
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static String md5(File f) throws Exception {
        return DigestUtils.md5Hex(Files.readAllBytes(f.toPath()));
    }
}
