package com.common.util;

import android.text.TextUtils;

public class MimeTypeMapUtils {
    public MimeTypeMapUtils() {
    }

    /**
     * url must not be null, because toLowerCase runs before the emptiness check.
     */
    public static String getFileExtension(String url) {
        String extension = url.toLowerCase();
        int slashIndex;
        if(!TextUtils.isEmpty(extension)) {
            // strip fragment ('#')
            slashIndex = extension.lastIndexOf(35);
            // Index must be above 0, so a leading '#' or '?' is left in place.
            if(slashIndex > 0) {
                extension = extension.substring(0, slashIndex);
            }

            // strip query ('?')
            slashIndex = extension.lastIndexOf(63);
            if(slashIndex > 0) {
                extension = extension.substring(0, slashIndex);
            }

            // keep only the file name after the last '/'
            slashIndex = extension.lastIndexOf(47);
            if(slashIndex >= 0) {
                extension = extension.substring(slashIndex + 1);
            }

            // return the part after the last '.'
            if(!extension.isEmpty()) {
                slashIndex = extension.lastIndexOf(46);
                if(slashIndex >= 0) {
                    return extension.substring(slashIndex + 1);
                }
            }
        }

        return "";
    }
}
