/*
 * Static helpers that turn media into bytes or Bitmaps, sharing no state. One drains an
 * InputStream into a byte array. One builds a Bitmap through Engine and returns null on
 * IOException. One takes a video frame with MediaMetadataRetriever and falls back to
 * ThumbnailUtils when no frame is obtained.
 */
package com.common.util;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {
    public BitmapUtils() {
    }

    /**
     * Reads 1024 bytes at a time until read returns -1, then closes both streams. If read throws,
     * the exception reaches the caller before either close runs.
     */
    public static byte[] readStreamToBytes(InputStream inStream) throws Exception {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];

        int len;
        while((len = inStream.read(buffer)) != -1) {
            outStream.write(buffer, 0, len);
        }

        outStream.close();
        inStream.close();
        return outStream.toByteArray();
    }

    public static Bitmap loadBitmap(String url) {
        Bitmap bitmap = null;

        try {
            // An IOException from creating Engine or from getBitmap is printed and null is
            // returned; other exceptions propagate.
            Engine engine = new Engine(url);
            bitmap = engine.getBitmap();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    public static Bitmap getVideoThumbnail(String videoPath) {
        Bitmap bitmap = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            retriever.setDataSource(videoPath);
            // Time 0 with OPTION_CLOSEST_SYNC asks for the sync frame nearest the start of the
            // video.
            bitmap = retriever.getFrameAtTime(0L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        } catch (IllegalArgumentException e) {
            // falls back to ThumbnailUtils below
        } catch (RuntimeException e) {
            // falls back to ThumbnailUtils below
        } finally {
            try {
                retriever.release();
            } catch (RuntimeException | IOException e) {
                // release failures are ignored
            }

        }

        // Bitmap is null here both when retrieval threw and when getFrameAtTime found no frame.
        if(bitmap == null) {
            bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND);
        }

        return bitmap;
    }
}
