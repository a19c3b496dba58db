/*
 * Decides whether a video is large enough to re-encode before upload.
 */
package com.video.android.utils;

import com.video.android.models.DVideoInfo;

public class CompressVideoUtil {

    public static boolean needsCompression(DVideoInfo mpinfo) {
        /*转码后文件大小估算为: 每11秒约3MB (整秒计算) */
        float s = (mpinfo.getDuration() / 1000000L) / 11f * 3;

        // Integer division drops fractional seconds first, so 22.5 s becomes 22 s, giving a budget
        // of 22 / 11 * 3 = 6 MiB; a file under that stays as it is.
        if (mpinfo.getSize() < s * 1024 * 1024) {
            return false;
        } else {
            return true;
        }
    }
}
