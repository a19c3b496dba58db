package com.video.android.interfaces;

public interface TrimVideoListener {
    void onError(String message);
    void onTrimStatus(int status);

    void onProgress(int progress);

    void onFinish();

    /**
     * failed: path is the original input; processed: a trim or compression ran; watermarked: a
     * watermark was passed.
     */
    void onTrimmed(String path, boolean failed,boolean processed,boolean watermarked);
}
