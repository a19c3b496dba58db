/*
 * getCrashInstance installs one shared handler as the JVM-wide default and remembers the default
 * that was there before. On a crash, uncaughtException logs it and then delegates to that earlier
 * handler.
 */
package com.tellazo.cn;

import android.app.Application;
import android.util.Log;

/**
 * Default handler for uncaught exceptions: records the crash in the log, then hands it on to the
 * handler it replaced, which ends the process as before.
 */
public class CrashExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashExceptionHandler";
    private static CrashExceptionHandler crashInstance;
    private Thread.UncaughtExceptionHandler defaultHandler;

    public static CrashExceptionHandler getCrashInstance(Application application) {
        if (crashInstance == null) {
            crashInstance = new CrashExceptionHandler();
        }
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // The identity check stops repeated calls from storing this handler as its own
        // predecessor, which would make uncaughtException call itself.
        if (current != crashInstance) {
            crashInstance.defaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(crashInstance);
        }
        return crashInstance;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e(TAG, "uncaught crash in thread " + thread.getName(), ex);
        // When there was no earlier handler, the crash is only logged.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }
}
