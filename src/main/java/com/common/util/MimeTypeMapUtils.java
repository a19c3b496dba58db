/*
 * Extracts a lowercase file extension from a URL or path. It strips the fragment and query, keeps
 * the last path segment, and returns the text after its last dot, or an empty string when there is
 * none.
 */
package com.common.util;

import android.text.TextUtils;

public class MimeTypeMapUtils {
    public MimeTypeMapUtils() {
    }

    public static String getFileExtension(String url) {
        String extension = url.toLowerCase();
        int index;
        if(!TextUtils.isEmpty(extension)) {
            // strip fragment ('#')
            index = extension.lastIndexOf(35);
            // index > 0 leaves a '#' or '?' at position 0 in place; the same holds for the query
            // below.
            if(index > 0) {
                extension = extension.substring(0, index);
            }

            // strip query ('?')
            index = extension.lastIndexOf(63);
            if(index > 0) {
                extension = extension.substring(0, index);
            }

            // keep only the file name after the last '/'
            index = extension.lastIndexOf(47);
            if(index >= 0) {
                extension = extension.substring(index + 1);
            }

            // return the part after the last '.'
            if(!extension.isEmpty()) {
                // A name with no dot, or ending in '/' or '.', yields "".
                index = extension.lastIndexOf(46);
                if(index >= 0) {
                    return extension.substring(index + 1);
                }
            }
        }

        return "";
    }
}
