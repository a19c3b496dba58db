/*
 * The result is typed Object, so a receiver must cast it to the type the sender passes.
 */
package com.video.android.butils.callback;

/**
 * One result of any type, e.g. the video list from TrimVideoUtil.loadVideos.
 */
public interface SimpleCallback {
    void onResult(Object obj);
}
