/*
 * Two names for one conversion: both pass the seconds unchanged to TimeUtils.formatDuration.
 */
package com.video.android.butils;

import utils.TimeUtils;

/**
 * Whole seconds as clock text (mm:ss, or hh:mm:ss from an hour), the form TimeUtils gives.
 */
public class DateUtil {

    public static String convertSecondsToTime(long seconds) {
        return TimeUtils.formatDuration(seconds);
    }

    public static String formatSeconds(long seconds) {
        return TimeUtils.formatDuration(seconds);
    }
}
