/*
 * Multiplies dp by the display density and rounds; for example, 60dp at density 2.75 gives 165 px.
 */
package com.video.android.butils;

/**
 * dp to pixels with the application's density, rounded to the nearest pixel.
 */
public class UnitConverter {

    public static int dpToPx(float dp) {
        return Math.round(dp * BaseUtils.getContext().getResources().getDisplayMetrics().density);
    }

    public static int dpToPx(int dp) {
        return dpToPx((float) dp);
    }
}
