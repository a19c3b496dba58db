/*
 * Drives the ImagePicker plug-in's getPictures action, whose mtype selects the flow (album picker,
 * camera, certificate camera, code scanner, video cover), plus its preview and permission actions.
 * Each test calls exec(), next() builds the activity the plug-in started for a result, the test
 * works its views, and result() hands that activity's result back to MainActivity so the plug-in
 * answers into the list PageBridge.exec returned. A fake MediaStore provider, granted permissions
 * and Robolectric's camera and media shadows stand in for the device, and the cover tests run an
 * ffmpeg executable to build the expected frame.
 */
package org.calbetor.synconset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.NBZxing.ScanActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.picture.lib.PictureExternalPreviewActivity;
import com.picture.lib.PictureSelectorActivity;
import com.picture.lib.PictureVideoPlayActivity;
import com.picture.lib.entity.LocalMedia;
import com.tellazo.cn.MainActivity;
import com.tellazo.cn.service.WorkerService;
import com.video.android.features.trim.VideoCoverxActivity;
import com.video.android.utils.TrimVideoUtil;
import com.video.android.widget.RangeSeekBarxView;

import chuangyuan.ycj.yjplay.defaults.VideoPlayActivity;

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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import testsupport.TestMedia;

import win.smartown.android.library.certificateCamera.R;
import win.smartown.certificateCamera.CameraPreview;

/** ImagePicker as the page calls it on the running MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class ImagePickerTest {
    private ActivityController<MainActivity> started;
    private MainActivity main;
    /**
     * The Robolectric application of the running test, used for permissions, files and started
     * activities.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The device's MediaStore: three pictures (one a gif) and a video. */
    public static class Media extends ContentProvider {
        /**
         * Each row is (path, MIME type); MatrixCursor.addRow needs as many values as projection
         * columns, so queries here must ask for exactly two columns, path first.
         */
        static final String[][] ROWS = {{"/dcim/a.jpg", "image/jpeg"}, {"/dcim/b.png", "image/png"},
                {"/dcim/c.gif", "image/gif"}, {"/dcim/v.mp4", "video/mp4"}};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(projection);
            for (String[] row : ROWS) {
                // A URI whose path contains /video/ gets only the video row, any other URI gets
                // the three pictures.
                if (row[1].startsWith("video") == uri.getPath().contains("/video/")) c.addRow(row);
            }
            return c;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void start() {
        // Registered under MediaStore's authority "media", so the picker's MediaStore queries
        // reach this provider.
        Robolectric.setupContentProvider(Media.class, "media");
        // Granting up front lets the picker and cameras open without a prompt; tests that need a
        // refusal deny CAMERA themselves.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        started = PageBridge.start(null);
        main = started.get();
    }

    @After
    public void stop() {
        started.destroy();
    }

    @Test
    public void albumSelectByKind() throws Exception {
        // mixed, at most 2: a third tick is refused; the answer keeps the order ticked
        List<PluginResult> r = exec(pictures("mtype", 3, "ftype", 0, "maxcount", 2, "allow_video", "20"));
        ListView list = picker(3); // the gif is left out
        // Positions 0, 1, 2 are a.jpg, b.png, v.mp4; ticking 2 then 0 reaches the limit of 2, so
        // the tick on 1 is refused.
        tick(list, 2, 0, 1);
        assertEquals("[/dcim/v.mp4, /dcim/a.jpg]", paths(answer(done(list), r)).toString());
        // allow_video is a length limit in seconds, written to TrimVideoUtil.maxDurationSeconds.
        assertEquals(20, TrimVideoUtil.maxDurationSeconds);

        // pictures only, one: a new tick replaces the choice
        r = exec(pictures("mtype", 3, "ftype", 1, "maxcount", 1));
        list = picker(2);
        // With maxcount 1, ticking b.png after a.jpg replaces a.jpg.
        tick(list, 0, 1);
        assertEquals("[/dcim/b.png]", paths(answer(done(list), r)).toString());

        // one video, maxcount is its length in seconds
        r = exec(pictures("mtype", 3, "ftype", 2, "maxcount", 30));
        list = picker(1);
        tick(list, 0);
        assertEquals("[/dcim/v.mp4]", paths(answer(done(list), r)).toString());
        assertEquals(30, TrimVideoUtil.maxDurationSeconds);

        // back from the picker
        r = exec(pictures("mtype", 3));
        // The list's context is the picker activity itself.
        Activity cancelled = (Activity) picker(3).getContext();
        cancelled.onBackPressed();
        // Backing out still produces an activity result, which the plug-in answers as an error.
        PluginResult no = result(cancelled, r);
        assertEquals(PluginResult.Status.ERROR.ordinal(), no.getStatus());
        assertEquals("No images selected", no.getStrMessage());
    }

    @Test
    public void takePhotoAndRecordVideo() throws Exception {
        for (int mtype = 1; mtype <= 2; mtype++) {
            List<PluginResult> r = exec(pictures("mtype", mtype, "ftype", 1));
            // mtype 1 and 2 both open the camera activity, with mtype passed on as the "type"
            // extra.
            Activity camera = next(com.cameralibrary.CameraActivity.class);
            assertEquals(mtype, camera.getIntent().getIntExtra("type", 0));
            ((ViewGroup) ((ViewGroup) camera.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0).performClick();
            // The answer is a JSON array holding one path to a non-empty file.
            List<String> paths = paths(answer(camera, r));
            assertEquals(1, paths.size());
            assertTrue(new File(paths.get(0)).length() > 0);
        }
        // camera permission denied: a toast, no answer
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        // Drops earlier started activities so the checks below see only this call's.
        shadowOf(main).clearNextStartedActivities();
        List<PluginResult> r = exec(pictures("mtype", 1));
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // Answers the request with the first permission granted and the second denied; the plug-in
        // shows a toast and never answers the page.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // Waits only 200 ms since no answer is expected.
        PageBridge.await(r, 1, 200);
        assertEquals("请到设置-权限管理中开启", ShadowToast.getTextOfLatestToast());
        assertEquals(0, r.size());
        // Robolectric's requestPermissions starts this intent; the following check shows no camera
        // activity came after it.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(main).getNextStartedActivity().getAction());
        assertEquals(null, shadowOf(main).getNextStartedActivity()); // no camera
    }

    @Test
    public void certificatesAreCroppedToTheirFrame() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers a back-facing camera 0, so the certificate camera finds one to open.
        ShadowCamera.addCameraInfo(0, back);
        // mtype 4 ftype 1/2: ID card front/back; mtype 5 ftype 1/2: licence portrait/landscape
        int[][] calls = {{4, 1}, {4, 2}, {5, 1}, {5, 2}};
        // Expected frame height / width ratios, in the order of calls.
        float[] ratios = {54f / 85.6f, 54f / 85.6f, 297f / 210f, 210f / 297f};
        for (int i = 0; i < 4; i++) {
            List<PluginResult> r = exec(pictures("mtype", calls[i][0], "ftype", calls[i][1]));
            Activity cert = next(win.smartown.certificateCamera.CameraActivity.class);
            // The type extra is i + 1, numbering the four (mtype, ftype) pairs 1 to 4.
            assertEquals(i + 1, cert.getIntent().getIntExtra("type", 0));
            SurfaceView preview = (SurfaceView) cert.findViewById(R.id.camera_surface);
            // Robolectric makes no real surface, so the holder's callbacks are told one exists,
            // which lets the preview open the camera.
            for (SurfaceHolder.Callback c : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
                c.surfaceCreated(preview.getHolder());
            }
            // Shoots, then confirms the shot, which finishes the activity with its result.
            cert.findViewById(R.id.camera_take).performClick();
            cert.findViewById(R.id.camera_result_ok).performClick();
            String path = paths(answer(cert, r)).get(0);
            // the frame has the document's shape; the saved picture is the frame's part of the shot
            // (Robolectric's camera shoots 100x100, stretched over the preview)
            View frame = cert.findViewById(R.id.camera_crop);
            assertEquals(ratios[i], frame.getHeight() * 1f / frame.getWidth(), 0.01f);
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, o);
            // The 100x100 shot is stretched over the preview, so a frame fw wide on a preview pw
            // wide keeps fw * 100 / pw pixels, e.g. 500 of 1000 gives 50; the tolerance of 1
            // covers integer rounding.
            assertEquals(frame.getWidth() * 100 / preview.getWidth(), o.outWidth, 1);
            assertEquals(frame.getHeight() * 100 / preview.getHeight(), o.outHeight, 1);
        }
    }

    /** A camera whose preview starts only while {@code works}. */
    @Implements(Camera.class)
    public static class FlakyCamera extends ShadowCamera {
        /**
         * Static so the test can switch it around one call; it is set back to true at once because
         * Robolectric keeps statics between tests.
         */
        static boolean works = true;
        /**
         * The shadow whose startPreview ran last, so the test can check that camera was released.
         */
        static FlakyCamera last;

        @Implementation
        protected void startPreview() {
            last = this;
            if (!works) throw new RuntimeException("startPreview failed");
            super.startPreview();
        }
    }

    @Test
    @Config(shadows = FlakyCamera.class)
    public void certificateCameraWithoutFlashPermissionOrPreview() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // a camera without a flash unit: the flash button leaves it so
        exec(pictures("mtype", 4, "ftype", 1));
        Activity cert = next(win.smartown.certificateCamera.CameraActivity.class);
        CameraPreview preview = (CameraPreview) cert.findViewById(R.id.camera_surface);
        preview.surfaceCreated(preview.getHolder());
        // The preview's private camera field, read by reflection to change its parameters.
        Camera camera = ReflectionHelpers.getField(preview, "camera");
        // Without a flash-mode parameter getFlashMode returns null; clicking the flash button must
        // leave it null.
        camera.getParameters().remove("flash-mode");
        cert.findViewById(R.id.camera_flash).performClick();
        assertNull(camera.getParameters().getFlashMode());

        // a camera that cannot start its preview is released
        FlakyCamera.works = false;
        // A fresh preview with a null holder: startPreview throws and the camera it opened must
        // end up released.
        new CameraPreview(cert).surfaceCreated((SurfaceHolder) null);
        FlakyCamera.works = true;
        assertTrue(FlakyCamera.last.isReleased());

        // camera permission denied for a certificate or a scan: no camera, the page is told
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        // mtype 5 is a certificate and 6 a scan, both asked with CAMERA denied.
        for (int mtype : new int[]{5, 6}) {
            shadowOf(main).clearNextStartedActivities();
            List<PluginResult> r = exec(pictures("mtype", mtype, "ftype", 1));
            org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
            // The int array starts at 0, which is PERMISSION_GRANTED, so only the last entry is
            // denied.
            int[] results = new int[asked.requestedPermissions.length];
            results[results.length - 1] = PackageManager.PERMISSION_DENIED; // the camera is asked last
            main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
            // Activity keeps this flag set until the system delivers the answer, and calling
            // onRequestPermissionsResult by hand does not clear it; clearing it lets the next
            // loop's request start.
            ReflectionHelpers.setField(main, "mHasCurrentPermissionsRequest", false); // the request is answered
            assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(main).getNextStartedActivity().getAction());
            assertNull(shadowOf(main).getNextStartedActivity());
            // Unlike the photo case, these flows answer the page with an error.
            PageBridge.await(r, 1, 1000);
            assertEquals(PluginResult.Status.ERROR.ordinal(), r.get(0).getStatus());
            assertEquals("Permission denied", r.get(0).getStrMessage());
        }
    }

    @Test
    public void scanAnswersTheCodesText() throws Exception {
        // Encodes the text as a 200x200 QR matrix and paints each module black or white into an
        // image written as PNG.
        BitMatrix m = new QRCodeWriter().encode("zelf://pay?id=42", BarcodeFormat.QR_CODE, 200, 200);
        BufferedImage img = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 200; x++) for (int y = 0; y < 200; y++) img.setRGB(x, y, m.get(x, y) ? 0 : 0xFFFFFF);
        File png = new File(app.getCacheDir(), "qr.png");
        ImageIO.write(img, "png", png);

        List<PluginResult> r = exec(pictures("mtype", 6));
        Activity scan = next(ScanActivity.class);
        ((ViewGroup) scan.findViewById(android.R.id.content)).getChildAt(0).performClick();
        // The scan screen's first content child opens a GET_CONTENT picker for a result.
        Intent pick = shadowOf(scan).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Handing back the PNG's file URI makes the scanner decode it, and the plug-in answers
        // with the encoded text.
        shadowOf(scan).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        assertEquals("zelf://pay?id=42", result(scan, r).getStrMessage());
    }

    @Test
    public void videoCoverIsTheFrameAtTheChosenTime() throws Exception {
        File mp4 = TestMedia.mp4(app.getCacheDir(), "v.mp4", 3);
        String[][] meta = {{"9", "3000"}, {"18", "320"}, {"19", "240"}, {"24", "0"}}; // duration, width, height, rotation
        // Attaches the metadata to the file's path, so the retriever reports a 3000 ms, 320x240
        // video.
        for (String[] m : meta) ShadowMediaMetadataRetriever.addMetadata(mp4.getPath(), Integer.parseInt(m[0]), m[1]);
        // Binding WorkerService returns a real instance's binder, so the cover screen talks to the
        // service in-process.
        Intent bind = new Intent(app, WorkerService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(),
                Robolectric.setupService(WorkerService.class).onBind(bind));

        // the user drags the frame to the middle and finishes: WorkerService has ffmpeg extract it
        List<PluginResult> r = exec(pictures("mtype", 7, "preview", "/localhost" + mp4.getPath()));
        Activity cover = next(VideoCoverxActivity.class);
        // A short wait lets the cover screen load before the bar is read.
        PageBridge.await(r, 1, 100);
        RangeSeekBarxView bar = (RangeSeekBarxView) ((ViewGroup) cover.findViewById(com.tellazo.cn.R.id.seekBarLayout)).getChildAt(0);
        // The drag starts at a tenth of the bar and moves 40 % of its width, ending at the middle;
        // with 3000 ms the chosen time is near 1500, checked loosely between 1000 and 2000.
        float x = bar.getWidth() / 10f;
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, action == MotionEvent.ACTION_DOWN ? x : x + bar.getWidth() * 0.4f, 10, 0));
        }
        long chosen = bar.getSelectedMinValue();
        assertTrue(chosen > 1000 && chosen < 2000);
        cover.findViewById(com.tellazo.cn.R.id.finishBtn).performClick();
        // Polls up to 500 times 20 ms, about 10 s, while the frame is extracted and the activity
        // finishes.
        for (int i = 0; i < 500 && !cover.isFinishing(); i++) PageBridge.await(r, 1, 20);
        File coverFile = new File(paths(answer(cover, r)).get(0));
        File expected = new File(app.getCacheDir(), "expected.png");
        // Runs ffmpeg for the frame at chosen / 1000 seconds, e.g. 1500 ms gives -ss 1.5; an
        // ffmpeg executable must be on the PATH, and the byte comparison requires the same output.
        new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-ss", String.valueOf(chosen / 1000.0), "-i", mp4.getPath(),
                "-r", "1", "-vframes", "1", expected.getPath()).start().waitFor();
        assertTrue(coverFile.length() > 0);
        assertTrue(Arrays.equals(Files.readAllBytes(expected.toPath()), Files.readAllBytes(coverFile.toPath())));

        // back: an empty answer
        r = exec(pictures("mtype", 7, "preview", mp4.getPath()));
        cover = next(VideoCoverxActivity.class);
        // The back key leaves with an empty OK answer, not the error the album gives.
        cover.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        PluginResult none = result(cover, r);
        assertEquals(PluginResult.Status.OK.ordinal(), none.getStatus());
        assertEquals("", none.getStrMessage());
    }

    @Test
    public void previewPermissionsAndUnknownMtype() throws Exception {
        // pictures from "index"; the first mp4 plays instead, local or remote
        JSONArray pics = new JSONArray().put(pic("/localhost/p/a.jpg", "jpg")).put(pic("/p/b.png", "png"));
        // Preview sends no answer at once, so the returned list is empty.
        assertEquals(0, exec(pictures("preview", new JSONObject().put("index", 1).put("pics", pics))).size());
        Intent shown = shadowOf(main).getNextStartedActivity();
        assertEquals(PictureExternalPreviewActivity.class.getName(), shown.getComponent().getClassName());
        List<LocalMedia> list = (List<LocalMedia>) shown.getSerializableExtra("previewSelectList");
        // The /localhost prefix is dropped from the first picture's path, and position equals the
        // given index.
        assertEquals("/p/a.jpg", list.get(0).getPath());
        assertEquals(1, shown.getIntExtra("position", 0));
        // A local mp4 opens one player and a remote URL the other; in both the video_path extra
        // has /localhost removed.
        Class<?>[] players = {PictureVideoPlayActivity.class, VideoPlayActivity.class};
        String[] videos = {"/localhost/s/v.mp4", "https://cdn.example/v.mp4"};
        for (int i = 0; i < 2; i++) {
            JSONArray one = new JSONArray().put(pic(videos[i], "mp4"));
            exec(pictures("preview", new JSONObject().put("index", 0).put("pics", one)));
            shown = shadowOf(main).getNextStartedActivity();
            assertEquals(players[i].getName(), shown.getComponent().getClassName());
            assertEquals(videos[i].replace("/localhost", ""), shown.getStringExtra("video_path"));
        }

        // The read permission was granted in start(), so the answer is "true".
        PluginResult has = PageBridge.exec(main, "ImagePicker", "hasReadPermission", "[]").get(0);
        assertEquals("true", has.getMessage());
        assertEquals(PluginResult.Status.OK.ordinal(),
                PageBridge.exec(main, "ImagePicker", "requestReadPermission", "[]").get(0).getStatus());
        // An unknown mtype makes execute return false, and PageBridge adds INVALID_ACTION.
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), exec(pictures("mtype", 9)).get(0).getStatus());
    }

    /**
     * Turns the JSON array of path strings the plug-in answers into a list.
     */
    private static List<String> paths(String json) throws Exception {
        JSONArray a = new JSONArray(json);
        List<String> paths = new java.util.ArrayList<>();
        for (int i = 0; i < a.length(); i++) paths.add(a.getString(i));
        return paths;
    }

    private static JSONObject pic(String src, String ext) throws Exception {
        return new JSONObject().put("src", src).put("ext", ext);
    }

    /**
     * Builds the single-object argument array, reading the arguments as key, value pairs.
     */
    private static String pictures(Object... kv) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return new JSONArray().put(o).toString();
    }

    private List<PluginResult> exec(String args) throws Exception {
        return PageBridge.exec(main, "ImagePicker", "getPictures", args);
    }

    /** Runs the activity the plug-in started. */
    private <T extends Activity> T next(Class<T> type) {
        // Peeking leaves the intent queued, so result() can later take it with
        // getNextStartedActivityForResult and deliver the result under it.
        Intent started = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals(type.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(type, started).setup().get();
    }

    /** The picker's list, checking how many items it shows. */
    private ListView picker(int items) {
        // The picker's content root holds the done button at child 0 and the list at child 1.
        ListView list = (ListView) ((ViewGroup) ((ViewGroup) next(PictureSelectorActivity.class)
                .findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        assertEquals(items, list.getCount());
        return list;
    }

    private static void tick(ListView list, int... positions) {
        // Clicks each position in order with a null view, using the position as id.
        for (int p : positions) list.performItemClick(null, p, p);
    }

    /**
     * Clicks the done button, the first child of the list's parent, and returns the picker
     * activity for answer().
     */
    private static Activity done(ListView list) {
        ((ViewGroup) list.getParent()).getChildAt(0).performClick();
        return (Activity) list.getContext();
    }

    /** Hands the finished activity's result to MainActivity and returns the plug-in's one answer. */
    private PluginResult result(Activity finished, List<PluginResult> r) throws Exception {
        // An activity result exists only once the activity has finished.
        assertTrue(finished.isFinishing());
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        // receiveResult matches the started intent to its request code and calls
        // MainActivity.onActivityResult, which passes the result on to the plug-in.
        shadowOf(main).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        PageBridge.await(r, 1, 5000);
        assertEquals(1, r.size());
        return r.get(0);
    }

    private String answer(Activity finished, List<PluginResult> r) throws Exception {
        PluginResult p = result(finished, r);
        assertEquals(PluginResult.Status.OK.ordinal(), p.getStatus());
        // The message is the JSON array text of the chosen paths.
        return p.getMessage();
    }

    /** mtype 7: the strip scrolled forward and back to its start takes the cover at the bar's time; a cleared strip lays out anew. */
    @Test
    public void coverAfterTheStripScrollsBackIsAtTheBarsTime() throws Exception {
        File mp4 = TestMedia.mp4(app.getCacheDir(), "s.mp4", 3);
        // Attaches the file's own metadata to its path, so the cover screen can read the video's
        // length and size.
        TestMedia.registerMetadata(mp4, mp4.getPath());
        Intent bind = new Intent(app, WorkerService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(),
                Robolectric.setupService(WorkerService.class).onBind(bind));
        // Builds the cover screen directly from a videoPath extra, without going through the
        // plug-in.
        Activity cover = Robolectric.buildActivity(VideoCoverxActivity.class, new Intent().putExtra("videoPath", mp4.getPath())).setup().get();
        androidx.recyclerview.widget.RecyclerView strip = cover.findViewById(com.tellazo.cn.R.id.video_frames_recyclerView);
        com.video.android.features.trim.VideoTrimmerxAdapter adapter = (com.video.android.features.trim.VideoTrimmerxAdapter) strip.getAdapter();
        android.graphics.Bitmap frame = android.graphics.Bitmap.createBitmap(320, 240, android.graphics.Bitmap.Config.ARGB_8888);
        // Eleven thumbnails make the strip wider than its half-width view, so it can scroll.
        for (int i = 0; i < 11; i++) adapter.addThumbnail(frame);
        int w = com.video.android.utils.TrimVideoxUtil.thumbAreaWidth / 2;
        strip.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        strip.layout(0, 0, w, 200);
        // Scrolls forward w / 2, then back a full w; the scroll stops at the start, so the strip
        // ends at offset 0.
        strip.scrollBy(w / 2, 0);
        strip.scrollBy(-w, 0);
        // After clearing and adding one thumbnail, a new layout must leave exactly one child, none
        // of the earlier views kept.
        adapter.clearThumbnails();
        adapter.addThumbnail(frame);
        strip.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        strip.layout(0, 0, w, 200);
        assertEquals(1, strip.getLayoutManager().getChildCount());

        cover.findViewById(com.tellazo.cn.R.id.finishBtn).performClick();
        // Idles the looper and sleeps in turn, giving the extraction real time until the screen
        // finishes or about 10 s pass.
        for (int i = 0; i < 500 && !cover.isFinishing(); i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The result intent's "path" extra names the cover file.
        File coverFile = new File(shadowOf(cover).getResultIntent().getStringExtra("path"));
        File expected = new File(app.getCacheDir(), "expected0.png");
        // The expected frame is at 0.0 s, the bar's time once the strip is back at its start.
        new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-ss", "0.0", "-i", mp4.getPath(),
                "-r", "1", "-vframes", "1", expected.getPath()).start().waitFor();
        assertTrue(Arrays.equals(Files.readAllBytes(expected.toPath()), Files.readAllBytes(coverFile.toPath())));
    }
}
