/*
 * Makes a real mp4, gives the metadata retriever shadow seven coloured frames for it and opens
 * VideoCoverActivity on its path, with MainActivity started before each test and destroyed after.
 * The test waits for the seven thumbnails, taps one and checks that the preview shows that frame
 * and that finishing returns a .jpg path. It then checks that the adapter can be cleared and
 * refilled, and that cancel, or finish with no pick, returns no intent. A second test checks that
 * Debouncer keeps delivering after its consumer throws.
 */
package com.video.android.features.trim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.tellazo.cn.MainActivity;
import com.tellazo.cn.R;

import org.apache.cordova.PageBridge;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import testsupport.TestMedia;
import utils.Debouncer;

/** Thumbnails of the video, a tap previews that frame, finish saves it as the cover; cancel returns none. */
@RunWith(RobolectricTestRunner.class)
public class VideoCoverActivityTest {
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

    @Test
    public void tappedFrameBecomesTheSavedCover() throws Exception {
        File mp4 = TestMedia.mp4(tmp.getRoot(), "cover.mp4", 6);
        String path = mp4.getAbsolutePath();
        // ffprobe gives seconds as a decimal; rounding the product gives the length in
        // milliseconds that the frames are spread over.
        long durationMs = Math.round(VideoTrimmerActivityTest.probeDuration(mp4) * 1000);
        TestMedia.registerMetadata(mp4, path);
        // Seven frames over the whole video, each of its own colour.
        long interval = durationMs / 6;
        for (int i = 0; i < 7; i++) {
            Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
            // Frame i is opaque grey at i times 0x202020, so frame 3 is 0xFF606060.
            frame.eraseColor(0xFF000000 | (i * 0x202020));
            // The retriever shadow keys frames by time in microseconds, hence the factor of 1000.
            ShadowMediaMetadataRetriever.addFrame(path, i * interval * 1000, frame);
        }
        Intent start = new Intent().putExtra("videoPath", path);

        VideoCoverActivity activity = Robolectric.buildActivity(VideoCoverActivity.class, start).setup().get();
        RecyclerView strip = activity.findViewById(R.id.video_frames_recyclerView);
        // The thumbnails load in the background; idleUntil runs the main looper until all seven
        // are in, or until 10 s pass.
        VideoTrimmerActivityTest.idleUntil(10000, () -> strip.getAdapter().getItemCount() == 7);
        assertEquals(7, strip.getAdapter().getItemCount());
        // Laid out 2000 pixels wide, so a holder exists at position 3.
        strip.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        strip.layout(0, 0, 2000, 200);
        View third = strip.findViewHolderForAdapterPosition(3).itemView;
        third.performClick();
        Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.preview_image)).getDrawable()).getBitmap();
        // The preview shows the very Bitmap of the tapped thumbnail, not a copy, and its colour is
        // that of frame 3.
        assertSame(((BitmapDrawable) ((ImageView) third.findViewById(R.id.thumb)).getDrawable()).getBitmap(), shown);
        assertEquals(0xFF000000 | (3 * 0x202020), shown.getPixel(5, 5));

        activity.findViewById(R.id.finishBtn).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result's path names the saved cover, which must end in .jpg and hold data.
        File cover = new File(shadowOf(activity).getResultIntent().getStringExtra("path"));
        assertTrue(cover.getName().endsWith(".jpg") && cover.length() > 0);

        // The shown strip cleared (a new video) and given one frame lays out that one frame.
        VideoCoverAdapter adapter = (VideoCoverAdapter) strip.getAdapter();
        adapter.clearBitmaps();
        adapter.addBitmap(shown);
        strip.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        strip.layout(0, 0, 2000, 200);
        // One child is laid out, so no holders are left over from the seven frames.
        assertEquals(1, strip.getLayoutManager().getChildCount());

        // Cancel, and finish with no frame picked, close the screen without a cover.
        for (int button : new int[]{R.id.cancelBtn, R.id.finishBtn}) {
            // A fresh screen for each button, since each click finishes the screen it was on.
            VideoCoverActivity other = Robolectric.buildActivity(VideoCoverActivity.class, start).setup().get();
            other.findViewById(button).performClick();
            assertTrue(other.isFinishing());
            // No result intent is set at all, rather than an intent with an empty path.
            assertNull(shadowOf(other).getResultIntent());
        }
    }

    @Test
    public void debouncerGoesOnAfterItsConsumerThrows() throws Exception {
        final List<Integer> got = new ArrayList<>();
        // A 10 ms delay; the consumer records every value and throws only for 1.
        Debouncer<Integer> debouncer = new Debouncer<Integer>(main.get()).setDelay(10).setConsumer(new Debouncer.Consumer<Integer>() {
            @Override
            public void accept(Integer value) {
                got.add(value);
                if (value == 1) throw new IllegalStateException("seek failed");
            }
        });
        for (int value = 1; value <= 2; value++) {
            debouncer.debounce(value);
            // Each value waits up to 100 rounds of 20 ms with the main looper idled, until the
            // consumer has seen it; 2 must still arrive after the throw for 1.
            for (int i = 0; i < 100 && got.size() < value; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        assertEquals("[1, 2]", got.toString());
    }
}
