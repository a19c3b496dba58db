/*
 * Uses one main-looper Handler and posts each runnable with its id as the token; that token is how
 * cancelAll finds the pending runnables of one id.
 */
package com.video.android.butils.thread;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Posts runnables to the main thread, each under an id; cancelAll removes those of one id that
 * have not run yet.
 */
public class UiThreadExecutor {
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    public static void runTask(String id, Runnable runnable, long delay) {
        // delay is in milliseconds from now, measured on the uptime clock that postAtTime uses.
        HANDLER.postAtTime(runnable, id, SystemClock.uptimeMillis() + delay);
    }

    public static void cancelAll(String id) {
        HANDLER.removeCallbacksAndMessages(id);
    }
}
