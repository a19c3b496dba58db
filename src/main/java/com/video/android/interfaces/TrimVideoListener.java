package com.video.android.interfaces;

public interface TrimVideoListener {
    void onError(String message);
    void onErrorCode(int errorcode);

    void onProgress(int duration);

    void onFinish();

    /**
     * iserror: path is the original input; clipped: a watermark was passed.
     */
    void onTrimmed(String path, boolean iserror,boolean ispre,boolean clipped);
}
