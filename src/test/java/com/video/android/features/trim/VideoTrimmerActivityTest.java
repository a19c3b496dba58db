/*
 * Runs VideoTrimmerActivity and TrimVideoUtilsAd against real mp4s made by TestMedia and measures
 * their output with ffprobe. video() makes a clip and registers its metadata and a frame for every
 * millisecond with the retriever shadow. trim() opens a trimmer, may drag the left handle of the
 * RangeSeekBarView by a time, then finishes and returns the "path" result; it leaves the selected
 * length in chosenMs for the caller to compare with the output's length. idleUntil() runs the main
 * looper while background work completes, and MainActivity is started before each test and
 * destroyed after it.
 */
package com.video.android.features.trim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.tellazo.cn.MainActivity;
import com.tellazo.cn.R;
import com.video.android.utils.TrimVideoUtil;
import com.video.android.widget.RangeSeekBarView;
import com.video.android.widget.VideoTrimmerView;
import com.video.videotrimmer.interfaces.OnTrimVideoListener;
import com.video.videotrimmer.utils.TrimVideoUtilsAd;

import org.apache.cordova.PageBridge;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import testsupport.TestMedia;

/** The trimmer loads a real mp4's thumbnails, trims a chosen range to a shorter mp4; back cancels. */
@RunWith(RobolectricTestRunner.class)
public class VideoTrimmerActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ActivityController<MainActivity> main;

    /** The app starts at MainActivity; until then BaseActivity sends every screen back to it. */
    @Before
    public void appStarted() {
        main = PageBridge.start(null);
    }

    @After
    public void appStopped() {
        main.destroy();
    }

    /**
     * Reads the first video stream's duration in seconds from ffprobe's bare CSV output, so
     * ffprobe must be on the PATH; the output is read before waitFor() so a full pipe cannot stall
     * the process, and a non-zero exit fails with the file named.
     */
    static double probeDuration(File f) throws Exception {
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                "format=duration", "-of", "csv=p=0", f.getAbsolutePath()).start();
        String out = new String(p.getInputStream().readAllBytes()).trim();
        assertEquals("ffprobe " + f, 0, p.waitFor());
        return Double.parseDouble(out);
    }

    /** Registers the file's real metadata, and a frame for every millisecond, with the retriever shadow. */
    static File video(TemporaryFolder tmp, int seconds) throws Exception {
        File mp4 = TestMedia.mp4(tmp.getRoot(), "clip.mp4", seconds);
        String path = mp4.getAbsolutePath();
        long durationMs = Math.round(probeDuration(mp4) * 1000);
        TestMedia.registerMetadata(mp4, path);
        Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        // Registers a frame at every whole millisecond from 0 to the rounded length, keyed in
        // microseconds; a 20 s clip gets about 20001 entries.
        for (long ms = 0; ms <= durationMs; ms++) {
            ShadowMediaMetadataRetriever.addFrame(path, ms * 1000, frame);
        }
        return mp4;
    }

    /**
     * The condition is checked before each round; after the loop the looper is idled once more, so
     * work posted in the last round runs even after a timeout.
     */
    static void idleUntil(long timeoutMs, java.util.concurrent.Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A single-pointer event at x, with y 10 and no meta state, recycled after dispatch.
     */
    static void touch(View v, int action, float x) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, 10, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * Set by trim() to the seek bar's selected maximum minus its minimum, in ms.
     */
    private long chosenMs;

    /** Starts a trimmer on the video, drags its left handle right by the given ms, finishes; returns its "path", sets chosenMs. */
    private String trim(File mp4, long leftDragMs) throws Exception {
        Intent start = new Intent().putExtra("video-file-path", mp4.getAbsolutePath());
        ActivityController<VideoTrimmerActivity> controller = Robolectric.buildActivity(VideoTrimmerActivity.class, start).setup();
        final VideoTrimmerActivity activity = controller.get();
        final RecyclerView strip = activity.findViewById(R.id.video_frames_recyclerView);
        // thumbsCount is a static on VideoTrimmerView; the wait ends once it is set and the strip
        // holds that many items.
        idleUntil(20000, () -> VideoTrimmerView.thumbsCount > 0 && strip.getAdapter().getItemCount() == VideoTrimmerView.thumbsCount);
        assertTrue(VideoTrimmerView.thumbsCount > 1);
        assertEquals(VideoTrimmerView.thumbsCount, strip.getAdapter().getItemCount());

        // The first window is the maximum length.
        assertEquals(15000L, TrimVideoUtil.maxDurationMillis);
        RangeSeekBarView bar = (RangeSeekBarView) ((ViewGroup) activity.findViewById(R.id.seekBarLayout)).getChildAt(0);
        if (leftDragMs > 0) {
            // Where the left handle starts: the recycler's padding plus the thumb margin.
            float left = TrimVideoUtil.RECYCLER_VIEW_PADDING + TrimVideoUtil.THUMB_MARGIN;
            // The window of THUMBS_PER_WINDOW thumbs spans 15000 ms, so a time becomes pixels in
            // that ratio; a 2500 ms drag moves a sixth of the window's width.
            float px = TrimVideoUtil.thumbWidth * TrimVideoUtil.THUMBS_PER_WINDOW * leftDragMs / 15000f;
            // Pressed two pixels left of that point and moved by px, so the handle moves by
            // exactly px.
            touch(bar, MotionEvent.ACTION_DOWN, left - 2);
            touch(bar, MotionEvent.ACTION_MOVE, left - 2 + px);
            touch(bar, MotionEvent.ACTION_UP, left - 2 + px);
        }
        chosenMs = bar.getSelectedMaxValue() - bar.getSelectedMinValue();

        activity.findViewById(R.id.finishBtn).performClick();
        // Trimming runs in the background and can take a while, so the wait allows up to 60 s.
        idleUntil(60000, activity::isFinishing);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        String path = shadowOf(activity).getResultIntent().getStringExtra("path");
        // Destroyed here, so a second trim() in the same test starts with no trimmer alive.
        controller.destroy();
        return path;
    }

    @Test
    public void trimsAChosenRangeAndBackCancels() throws Exception {
        File mp4 = video(tmp, 20);
        // The returned path is a length in ms, an underscore, then the output file.
        Matcher result = Pattern.compile("(\\d+)_(.+)").matcher(trim(mp4, 2500));
        // Moving the start 2500 ms into the 15000 ms window leaves about 12500 ms selected.
        assertTrue("range " + chosenMs, chosenMs > 12000 && chosenMs < 13000);
        assertTrue(result.matches());
        // For example, 12480 ms selected gives 12000 in the path.
        assertEquals("the chosen length in ms, whole seconds", chosenMs / 1000 * 1000, Long.parseLong(result.group(1)));
        File out = new File(result.group(2));
        assertTrue(out.getName().endsWith(".mp4"));
        // ffmpeg cut the edges between key frames: the length is the chosen one, not a whole second's.
        assertEquals(chosenMs / 1000.0, probeDuration(out), 0.3);

        // Back on a second trimmer stops it and returns no path.
        Intent start = new Intent().putExtra("video-file-path", mp4.getAbsolutePath());
        VideoTrimmerActivity second = Robolectric.buildActivity(VideoTrimmerActivity.class, start).setup().get();
        // onKeyUp is called directly, so back reaches the activity even while the thumbnails may
        // still be loading.
        second.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(second.isFinishing());
        // A result intent is set, but it has no path.
        assertNull(shadowOf(second).getResultIntent().getStringExtra("path"));
    }

    static File output(String path) {
        // The length before the separator is digits only, so the first underscore is the separator
        // and the rest is the output file.
        return new File(path.substring(path.indexOf('_') + 1));
    }

    /** Ends snapped to a key frame are cut there, not at the key frame after the end (key frames every second). */
    @Test
    public void keyFrameEndsKeepTheChosenRange() throws Exception {
        // A 25 s clip, longer than the 15 s maximum, so the first window ends before the clip
        // does.
        File mp4 = video(tmp, 25);
        // The untouched window (0 to the 15 s maximum) of a longer video.
        double whole = probeDuration(output(trim(mp4, 0)));
        // The untouched trim may not exceed maxDurationMillis, 15000 ms.
        assertTrue("longer than the maximum: " + whole, whole <= TrimVideoUtil.maxDurationMillis / 1000.0);
        // A start 0.1 s after a key frame snaps to it; the end is the window's 15 s key frame.
        File range = output(trim(mp4, 3100));
        // After a 3100 ms drag, the output must match the selected length to within 0.2 s.
        assertEquals(chosenMs / 1000.0, probeDuration(range), 0.2);
    }

    /** A video of up to 4 s is first converted to an mp4 of its own (in videotrim/cache). */
    @Test
    public void shortVideoIsConvertedFirst() throws Exception {
        // A 3 s clip is within the 4 s limit, so opening the trimmer converts it first.
        File mp4 = video(tmp, 3);
        Intent start = new Intent().putExtra("video-file-path", mp4.getAbsolutePath());
        ActivityController<VideoTrimmerActivity> controller = Robolectric.buildActivity(VideoTrimmerActivity.class, start).setup();
        File cache = new File(Environment.getExternalStorageDirectory(), "videotrim/cache");
        // Done once the cache holds a file and the latest dialog exists and has been dismissed, or
        // after 30 s.
        idleUntil(30000, () -> cache.list() != null && cache.list().length > 0
                && ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
        File[] converted = cache.listFiles();
        assertTrue(converted != null && converted.length == 1);
        // The converted copy keeps the clip's length to within 0.2 s.
        assertEquals(probeDuration(mp4), probeDuration(converted[0]), 0.2);
        controller.destroy();
    }

    /** A short trim past the last key frame is cut at its end, not left running to the video's end. */
    @Test
    public void endAfterTheLastKeyFrameIsCut() throws Exception {
        File mp4 = TestMedia.mp4(tmp.getRoot(), "tail.mp4", 20);
        // Metadata only and no frames, since trimVideo is called directly and no thumbnails are
        // drawn.
        TestMedia.registerMetadata(mp4, mp4.getAbsolutePath());
        final Uri[] out = new Uri[1];
        // Cuts 18050 ms to 19500 ms of the 20 s clip into out/ under the temporary folder; only
        // onResultReady is acted on.
        TrimVideoUtilsAd.trimVideo(RuntimeEnvironment.getApplication(), mp4, tmp.getRoot() + "/out/", 18050, 19500, new OnTrimVideoListener() {
            @Override public void onTrimStatus(int status) { }
            @Override public void onTrimProgress(int progress) { }
            @Override public void onResultReady(Uri v) { out[0] = v; }
            @Override public void onError(String message) { }
        });
        idleUntil(30000, () -> out[0] != null);
        // 19500 - 18050 = 1450 ms, so the output must last 1.45 s to within 0.2 s.
        assertEquals(1.45, probeDuration(new File(out[0].getPath())), 0.2);
    }
}
