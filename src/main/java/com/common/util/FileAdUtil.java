/*
 * A single helper that keeps only the decoded path component of a URI string, using Android's Uri
 * parser.
 */
package com.common.util;

import android.net.Uri;

public class FileAdUtil {

    /**
     * Turns the path part of a page URL (e.g. "/zelf/doc/a%20b.pdf?t=1") into a file path
     * ("/zelf/doc/a b.pdf"): query and fragment dropped, escapes decoded.
     */
    public static String resolvePath(String path) {
        return Uri.parse(path).getPath();
    }
}
