/*
 * Keeps the application context in a static field; getContext returns null until init has run, so
 * helpers that depend on it, such as UnitConverter, would throw NullPointerException if called
 * earlier.
 */
package com.video.android.butils;

import android.app.Application;
import android.content.Context;

/**
 * Holds the application context for the other butils helpers; ALogApp calls init once at start.
 */
public class BaseUtils {
    private static Context context;

    public static void init(Application application) {
        context = application.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
