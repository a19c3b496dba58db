/*
 * Drives BaseDialog and DialogDelegateActivity on Robolectric's paused main looper. TipDialog
 * fills BaseDialog's protected layout fields in its constructor, show2() puts it on screen, and
 * the tests step the looper by hand to watch progress ticks, the timeout dismissal and its
 * listeners. A second test lays out an anchor view and checks the window offsets computed for each
 * anchor gravity. A third starts the delegate activity from its intent, recreates it, and checks
 * that it shows the provided dialog again and finishes once that dialog is dismissed.
 */
package com.xq.fasterdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.xq.fasterdialog.dialog.base.BaseDialog;
import com.xq.fasterdialog.util.DialogManager.DialogDelegateActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FasterDialogTest {

    /** A small BaseDialog subclass: a text built in code, closing itself after timeout ms. */
    static class TipDialog extends BaseDialog<TipDialog> {
        /**
         * Every value handed to onProgress, in call order; the first test reads the last entry to
         * see how far the timeout has run.
         */
        final List<Float> progress = new ArrayList<>();
        final TextView text;

        /**
         * All layout fields are written here, before show2() reads them; timeout is in
         * milliseconds, as the 7200 ms case traced in the first test shows.
         */
        TipDialog(Context context, int timeout) {
            super(context);
            text = new TextView(context);
            text.setText("tip");
            contentView = text;
            themeResId = styleBase;
            animationStyle = animBottom;
            alpha = 1f;
            defaultWidth = defaultHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
            gravity = Gravity.CENTER;
            this.timeout = timeout;
        }

        /**
         * Returns this so it chains after the constructor; the gravity given replaces
         * Gravity.CENTER and is read as the side of the anchor to place the dialog on.
         */
        TipDialog anchored(View anchor, int gravity) {
            anchorView = anchor;
            this.gravity = gravity;
            return this;
        }

        /**
         * Records the value instead of drawing anything, so the test can check progress against
         * elapsed time.
         */
        @Override
        protected void onProgress(float progress) {
            this.progress.add(progress);
        }
    }

    /**
     * Moves the paused looper's clock forward by ms and runs every task due in that span, so the
     * timeout's delayed ticks fire without waiting in real time.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void showsTimesOutRunsDismissListenersAndSkipsFinishingActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TipDialog tip = new TipDialog(activity, 7200);
        final List<BaseDialog> dismissed = new ArrayList<>();
        tip.addOnDismissListener(dismissed::add);
        tip.show2();

        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        assertSame(shown.getWindow().getDecorView(), tip.text.getRootView());
        assertEquals("tip", tip.text.getText().toString());

        // Half of the 7200 ms timeout: the dialog is still up and the last progress is at most
        // 3600 / 7200 = 0.5, the lower bound 0.45 leaving room for ticks not yet run.
        idle(3600);
        assertTrue(shown.isShowing());
        float last = tip.progress.get(tip.progress.size() - 1);
        assertTrue("progress " + last, last > 0.45f && last <= 0.5f);
        assertTrue(dismissed.isEmpty());

        // 3600 + 3700 = 7300 ms passes the 7200 ms timeout, so the dialog is gone and the listener
        // ran exactly once, receiving the dialog itself.
        idle(3700);
        assertFalse(shown.isShowing());
        assertEquals(1, dismissed.size());
        assertSame(tip, dismissed.get(0));

        // A finishing activity shows nothing.
        Activity finishing = Robolectric.buildActivity(Activity.class).setup().get();
        finishing.finish();
        new TipDialog(finishing, 0).show2();
        // The latest dialog is still the first one, so show2() opened no window for the finishing
        // activity.
        assertSame(shown, ShadowDialog.getLatestDialog());

        // A 2 s timeout closes the dialog too: it ticks every 1 ms, so some 2000 tasks end it.
        TipDialog quick = new TipDialog(activity, 2000);
        quick.show2();
        Dialog quickShown = ShadowDialog.getLatestDialog();
        // Each runOneTask runs the next queued task and moves the clock to it; the 3000 bound ends
        // the loop if the dialog never closes, and the assert below then fails.
        for (int i = 0; i < 3000 && quickShown.isShowing(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertFalse(quickShown.isShowing());
    }

    @Test
    public void anchorGravityPlacesTheDialogBesideTheAnchor() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        View anchor = new View(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(300, 60);
        params.leftMargin = 40;
        params.topMargin = 200;
        root.addView(anchor, params);
        activity.setContentView(root);
        // Runs the pending layout pass so the anchor's screen position reflects its margins.
        idle(10);

        int[] at = new int[2];
        anchor.getLocationOnScreen(at);
        Resources system = Resources.getSystem();
        int statusBar = system.getDimensionPixelSize(system.getIdentifier("status_bar_height", "dimen", "android"));
        // For each side the expected offsets come from the anchor's screen position, its 300x60
        // size and the text's measured size; with TOP|START window gravity x and y are absolute,
        // and y is taken below the status bar. BOTTOM: x = at[0] + (300 - width) / 2, y = anchor
        // top + 60. TOP: y = anchor top - height. LEFT: x = at[0] - width, y centred by (60 -
        // height) / 2.
        for (int gravity : new int[]{Gravity.BOTTOM, Gravity.TOP, Gravity.LEFT}) {
            TipDialog tip = new TipDialog(activity, 0).anchored(anchor, gravity);
            tip.show2();
            int width = tip.text.getMeasuredWidth(), height = tip.text.getMeasuredHeight();
            WindowManager.LayoutParams lp = ShadowDialog.getLatestDialog().getWindow().getAttributes();
            assertEquals(Gravity.TOP | Gravity.START, lp.gravity);
            if (gravity == Gravity.LEFT) {
                assertEquals(at[0] - width, lp.x);
                assertEquals(at[1] - statusBar + (60 - height) / 2, lp.y);
            } else {
                assertEquals(at[0] + (300 - width) / 2, lp.x);
                assertEquals(at[1] - statusBar + (gravity == Gravity.TOP ? -height : 60), lp.y);
            }
        }
    }

    @Test
    public void delegateActivityShowsTheProvidedDialogAndFinishesOnDismiss() {
        Application app = RuntimeEnvironment.getApplication();
        DialogDelegateActivity.show(app, context -> new TipDialog(context, 0));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(DialogDelegateActivity.class.getName(), started.getComponent().getClassName());

        // setup() runs create, start and resume with the intent the helper started, as the system
        // would.
        ActivityController<DialogDelegateActivity> controller = Robolectric.buildActivity(DialogDelegateActivity.class, started).setup();
        // Recreated (a configuration change), it shows the provider's dialog again.
        DialogDelegateActivity delegate = controller.recreate().get();
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        assertFalse(delegate.isFinishing());
        shown.dismiss();
        // The activity finishes only after the main looper runs the work posted by the dismissal.
        idle(10);
        assertTrue(delegate.isFinishing());
    }
}
