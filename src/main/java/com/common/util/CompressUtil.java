/*
 * Decodes a local image file in two passes, bounds first to choose a subsample and then pixels. It
 * then scales the bitmap to fit the target box and encodes it as JPEG at quality 90. The work runs
 * only when the returned Observable is subscribed.
 */
package com.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import io.reactivex.Observable;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.Callable;

public class CompressUtil {

    /**
     * Emits the image at path as JPEG bytes, scaled down (aspect kept) to fit width x height.
     */
    public static Observable<byte[]> compress(final String path, final int width, final int height, Context context) {
        return Observable.fromCallable(new Callable<byte[]>() {
            @Override
            public byte[] call() throws Exception {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);
                // A power-of-two subsample keeps the decoded bitmap at least twice the target size.
                options.inSampleSize = 1;
                // For example, a 4000x3000 image and a 500x500 target: at 1 both sides reach 2000,
                // so the factor doubles to 2; at 2 the height 1500 is under 2000, so the loop
                // stops and 2000x1500 is decoded.
                while (options.outWidth / options.inSampleSize >= width * 4 && options.outHeight / options.inSampleSize >= height * 4) {
                    options.inSampleSize *= 2;
                }
                options.inJustDecodeBounds = false;
                Bitmap bitmap = BitmapFactory.decodeFile(path, options);
                // Never upscales, because the factor is capped at 1, and the smaller ratio keeps
                // both sides inside the box; for 2000x1500 it is min(0.25, 0.33) = 0.25, giving
                // 500x375.
                float scale = Math.min(1f, Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight()));
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                scaled.compress(Bitmap.CompressFormat.JPEG, 90, out);
                return out.toByteArray();
            }
        });
    }
}
