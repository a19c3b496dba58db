/*
 * Draws an ElementView with native graphics into 60 by 40 bitmaps, before and after it takes
 * focus, and checks that the outline is drawn only while the view is focused: the edge pixels at
 * the left, right and top turn white, and the centre stays transparent.
 */
package com.video.android.features.trim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ElementViewTest {

    @Test
    public void drawsTheOutlineOnlyWhileFocused() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ElementView view = new ElementView(activity, null);
        // Makes the view focusable in touch mode, so requestFocus() succeeds without a key event.
        view.setFocusableInTouchMode(true);
        FrameLayout root = new FrameLayout(activity);
        root.addView(view, new FrameLayout.LayoutParams(60, 40));
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();

        Bitmap plain = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(plain));
        // 0 is a fully transparent pixel, so nothing was drawn at the left edge.
        assertEquals(0, plain.getPixel(2, 20));

        assertTrue(view.requestFocus());
        Bitmap focused = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(focused));
        assertEquals(Color.WHITE, focused.getPixel(2, 20));
        assertEquals(Color.WHITE, focused.getPixel(57, 20));
        assertEquals(Color.WHITE, focused.getPixel(30, 2));
        assertEquals(0, focused.getPixel(30, 20));
    }
}
