/*
 * A process-wide singleton: callers set the callback and configure it, then run decode on a worker
 * thread, while other threads read idle and call stop; the volatile flags carry those signals
 * across threads. Each frame comes from MediaMetadataRetriever and is then rotated, scaled and
 * passed on.
 */
package utils.video;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;

import com.video.android.butils.callback.SingleCallback;

/**
 * One shared frame extractor: configure sets how many frames to take evenly from startMs to endMs
 * (both included), their size and rotation; decode then hands each frame to the callback with the
 * interval in milliseconds between frames. idle is false while a decode runs; stop ends it before
 * the next frame.
 */
public class VideoToFrames {
    private static VideoToFrames instance;

    public volatile boolean idle = true;
    /**
     * Reset by every decode, so a stop made before decode starts has no effect.
     */
    private volatile boolean stopped = false;
    private SingleCallback<Bitmap, Integer> callback;
    private int frameCount;
    private long startMs;
    private long endMs;
    private int width;
    private int height;
    private float rotation;

    public static synchronized VideoToFrames getInstance() {
        if (instance == null) {
            instance = new VideoToFrames();
        }
        return instance;
    }

    public void setCallback(SingleCallback<Bitmap, Integer> callback) {
        this.callback = callback;
    }

    public void configure(int frameCount, long startMs, long endMs, int width, int height, float rotation) {
        this.frameCount = frameCount;
        this.startMs = startMs;
        this.endMs = endMs;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
    }

    public void stop() {
        stopped = true;
    }

    /**
     * Runs on the calling thread. A frame the retriever cannot give is skipped.
     */
    public void decode(String path) {
        idle = false;
        stopped = false;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            // Integer division: 0 to 9000 ms with 10 frames gives 1000 ms; 0 to 1000 ms with 4
            // frames gives 333, so the last frame lands at 999. A single frame gives interval 0
            // and takes only startMs.
            long interval = frameCount > 1 ? (endMs - startMs) / (frameCount - 1) : 0;
            for (int i = 0; i < frameCount && !stopped; i++) {
                // The retriever takes microseconds, hence the factor of 1000; CLOSEST_SYNC returns
                // the nearest key frame, which can lie some way from the asked time.
                Bitmap frame = retriever.getFrameAtTime((startMs + interval * i) * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                if (frame == null) {
                    continue;
                }
                Matrix matrix = new Matrix();
                matrix.postRotate(rotation);
                // Rotated first, so the size applies to the frame as it is shown.
                Bitmap rotated = Bitmap.createBitmap(frame, 0, 0, frame.getWidth(), frame.getHeight(), matrix, true);
                Bitmap scaled = Bitmap.createScaledBitmap(rotated, width, height, true);
                // A stop that arrives during extraction drops the frame already made.
                if (!stopped) {
                    callback.onSingleCallback(scaled, (int) interval);
                }
            }
        } finally {
            try {
                // Release runs even when setDataSource throws; that exception still reaches the
                // caller, and idle is set back to true either way.
                retriever.release();
            } catch (Exception ignored) {
            }
            idle = true;
        }
    }
}
