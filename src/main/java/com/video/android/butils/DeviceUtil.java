/*
 * Reads widthPixels from the application context's resources, so BaseUtils.init must have run;
 * both methods return the same value.
 */
package com.video.android.butils;

/**
 * Screen sizes in pixels, read from the application's display metrics.
 */
public class DeviceUtil {

    public static int getScreenWidth() {
        return BaseUtils.getContext().getResources().getDisplayMetrics().widthPixels;
    }

    public static int getDeviceWidth() {
        return getScreenWidth();
    }
}
