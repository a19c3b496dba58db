/*
 * Opens a stream for the stored location and decodes it with BitmapFactory. Anything starting with
 * "/" is read as a file path; everything else is opened through java.net.URL.
 */
package com.common.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Loads the bitmap at a local path (starting with "/") or at an http(s) or file URL.
 */
public class Engine {
    private String url;

    public Engine(String url) {
        this.url = url;
    }

    /**
     * Throws IOException when the url cannot be read; returns null when its bytes are no image.
     */
    public Bitmap getBitmap() throws IOException {
        InputStream in = url.startsWith("/") ? new FileInputStream(url) : new URL(url).openStream();
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            // The stream is closed even when decoding throws.
            in.close();
        }
    }
}
