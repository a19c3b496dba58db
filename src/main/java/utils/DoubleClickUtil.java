/*
 * Debounces taps on a single view by disabling it for a fixed time.
 */
package utils;

import android.view.View;

/**
 * Blocks repeat taps: the view is disabled and enabled again after the given milliseconds.
 */
public class DoubleClickUtil {

    public static void preventRepeatClick(final View view, long millis) {
        view.setEnabled(false);
        // Disabled views ignore clicks; this runnable re-enables the view on the UI thread after
        // millis.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setEnabled(true);
            }
        }, millis);
    }
}
