/*
 * Opens VideoSelectActivity after MainActivity has started, with MediaStore queries answered by
 * the Media provider, and checks the grid, the single choice and the hand-off to
 * VideoTrimmerActivity. The first test grants storage access, waits for the list to load, checks
 * the durations, the select and deselect toggle, the result intent and the check marks after
 * rebinding. The second test denies the permission and expects the screen to close.
 */
package com.video.android.features.select;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tellazo.cn.MainActivity;
import com.tellazo.cn.R;
import com.video.android.features.trim.VideoTrimmerActivity;

import org.apache.cordova.PageBridge;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The video grid, single choice, next -> trimmer; a denied storage permission closes it. */
@RunWith(RobolectricTestRunner.class)
public class VideoSelectActivityTest {

    /** The device's MediaStore videos: one of them has no duration. */
    public static class Media extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Projection, selection and sort are ignored, so every query gets these three rows;
            // empty.mp4's zero duration is what keeps it out of the grid, which is why two items
            // are expected.
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION,
                    MediaStore.Video.Media.DATE_ADDED, MediaStore.Video.Media.DISPLAY_NAME});
            c.addRow(new Object[]{"/sdcard/DCIM/a.mp4", 75400L, "1700000000", "a.mp4"});
            c.addRow(new Object[]{"/sdcard/DCIM/empty.mp4", 0L, "1700000001", "empty.mp4"});
            c.addRow(new Object[]{"/sdcard/DCIM/b.mp4", 5000L, "1700000002", "b.mp4"});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * insert, delete and update change nothing and report nothing done.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private ActivityController<MainActivity> main;

    @Before
    public void appStarted() {
        // The app starts at MainActivity; until then BaseActivity sends every screen back to it.
        main = PageBridge.start(null);
        // Registered under MediaStore's authority, so the activity's MediaStore queries reach
        // Media.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
    }

    @After
    public void appStopped() {
        main.destroy();
    }

    @Test
    public void listsVideosAndStartsTrimmerWithTheSingleChoice() throws Exception {
        // Granted before setup(), so the screen loads the list instead of asking for the
        // permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        VideoSelectActivity activity = Robolectric.buildActivity(VideoSelectActivity.class).setup().get();
        RecyclerView grid = activity.findViewById(R.id.video_select_recyclerview);
        long end = System.currentTimeMillis() + 10000;
        // The list fills off the main thread, so the loop idles the main looper and sleeps until
        // two items arrive or 10 s pass.
        while (grid.getAdapter().getItemCount() < 2 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Measured and laid out by hand at 1000 by 1000 pixels, so view holders exist for both
        // positions.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1000, 1000);
        assertEquals(2, grid.getAdapter().getItemCount());
        View first = grid.findViewHolderForAdapterPosition(0).itemView;
        // 75400 ms is 75 whole seconds, shown as 01:15; 5000 ms shows as 00:05.
        assertEquals("01:15", ((TextView) first.findViewById(R.id.video_duration)).getText().toString());
        assertEquals("00:05", ((TextView) grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.video_duration)).getText().toString());

        TextView next = activity.findViewById(R.id.next_step);
        // Next stays disabled until a video is chosen.
        assertFalse(next.isEnabled());
        View panel = first.findViewById(R.id.video_select_panel);
        panel.performClick();
        assertTrue(next.isEnabled());
        panel.performClick();
        assertFalse("a second tap deselects", next.isEnabled());
        // A third tap selects a.mp4 again before next is pressed.
        panel.performClick();
        next.performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(VideoTrimmerActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("/sdcard/DCIM/a.mp4", started.intent.getStringExtra("video-file-path"));
        // The trimmer is started for a result with request code 1 and the chosen row's file path.
        assertEquals(1, started.requestCode);

        // Holders recycled for each other's video show that video's own check mark.
        RecyclerView.ViewHolder h0 = grid.findViewHolderForAdapterPosition(0), h1 = grid.findViewHolderForAdapterPosition(1);
        grid.getAdapter().onBindViewHolder(h0, 1);
        grid.getAdapter().onBindViewHolder(h1, 0);
        // After the swapped binds, b.mp4 in h0 shows as unselected and a.mp4 in h1 as selected, so
        // the mark comes from the bound video, not the holder's earlier state.
        assertEquals(R.drawable.icon_video_unselected, shadowOf(((ImageView) h0.itemView.findViewById(R.id.select)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.icon_video_selected, shadowOf(((ImageView) h1.itemView.findViewById(R.id.select)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void deniedStoragePermissionClosesTheScreen() {
        // No permission is granted here, so setup() ends with a request for READ_EXTERNAL_STORAGE.
        VideoSelectActivity activity = Robolectric.buildActivity(VideoSelectActivity.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        assertFalse(activity.isFinishing());
        // The denial is handed in as the platform would deliver it; idling runs the work it posts,
        // after which the activity is finishing.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
