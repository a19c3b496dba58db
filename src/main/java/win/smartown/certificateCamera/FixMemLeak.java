/*
 * Uses reflection to clear a view reference held in a field of the input method service, so that
 * field no longer points at the view; the Field lookup is cached in static state for later calls.
 */
package win.smartown.certificateCamera;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import java.lang.reflect.Field;

public class FixMemLeak {
    /**
     * reference set to null in InputMethodManager
     */
    private static final String[] viewFields = {"mLastSrvView"};
    /**
     * Set by the first successful lookup and then reused by every later call and field name.
     */
    private static Field realField;
    private static boolean fixEnabled = true;

    public static void fixInputMethodLeak(Context context) {
        if (fixEnabled) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                for (String field : viewFields) {
                    try {
                        if (realField == null) {
                            realField = imm.getClass().getDeclaredField(field);
                        }
                        if (realField == null) {
                            fixEnabled = false;
                        }
                        if (realField != null) {
                            // Access checks are lifted because a declared field may be private,
                            // and set would fail otherwise.
                            realField.setAccessible(true);
                            realField.set(imm, null);
                        }
                    } catch (Throwable t) {
                        // A failed lookup leaves realField null, so the next call tries the lookup
                        // again.
                        t.printStackTrace();
                    }
                }
            }
        }
    }
}
