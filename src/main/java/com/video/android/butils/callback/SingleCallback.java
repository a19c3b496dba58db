/*
 * Generic two-argument callback that delivers both values in one call.
 */
package com.video.android.butils.callback;

/**
 * Two values delivered together, e.g. a thumbnail and its interval, or a selection flag and its
 * video.
 */
public interface SingleCallback<T, V> {
    void onSingleCallback(T t, V v);
}
