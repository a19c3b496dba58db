/*
 * Computes trim-bar sizes for an 11-thumbnail strip with 35 dp handles and no extra offset. They
 * are derived once from the screen width when the class loads, so changes to thumbCount afterwards
 * do not affect them.
 */
package com.video.android.utils;

import com.video.android.butils.DeviceUtil;
import com.video.android.butils.UnitConverter;

public class TrimVideoxUtil {
    private static final String TAG = TrimVideoxUtil.class.getSimpleName();
    public static int maxDurationSeconds = 15;
    public static long maxDurationMillis = maxDurationSeconds * 1000L;
    public static long minDurationMs = 20000L;
    /*视频剪切栏位数*/
    public static int thumbCount = 11;

    private static final int screenWidth;

    public static final int handleWidth;


    /*剪切栏滚出控件宽度*/
    public static final int thumbAreaWidth;
    /*每张视频缩略图宽度*/
    private static final int thumbWidth;
    /*每张视频缩略图高度*/
    private static final int thumbHeight = UnitConverter.dpToPx(60);


    static {

        screenWidth = DeviceUtil.getScreenWidth();

        handleWidth = UnitConverter.dpToPx(35);

        thumbAreaWidth = screenWidth - handleWidth * 2;

        // For a 1080 px screen and 105 px handles: (1080 - 210) / 11 = 79 px, with the remainder
        // truncated.
        thumbWidth = (screenWidth - handleWidth * 2) / thumbCount;
    }
}
