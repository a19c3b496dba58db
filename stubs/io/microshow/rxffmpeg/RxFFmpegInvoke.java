// Stand-in for RxFFmpeg's RxFFmpegInvoke (Android native FFmpeg, not served): runs the machine's
// ffmpeg binary with the command's arguments; progress from ffmpeg's time= against the given duration.
package io.microshow.rxffmpeg;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RxFFmpegInvoke {
    private static final String TAG = "RxFFmpegInvoke";
    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");
    private static final RxFFmpegInvoke instance = new RxFFmpegInvoke();

    public interface IFFmpegListener {
        void onFinish();

        void onProgress(int progress, long progressTime);

        void onCancel();

        void onError(String message);
    }

    private boolean debug = false;
    private Process process;
    private boolean cancelled;

    public static RxFFmpegInvoke getInstance() {
        return instance;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * Runs command (command[0] is "ffmpeg") and waits for it; durationUs is the output length in
     * microseconds for progress, 0 for none. Returns ffmpeg's exit code (-1 if it could not start).
     */
    public int runCommand(String[] command, long durationUs, IFFmpegListener listener) {
        if (debug) {
            Log.d(TAG, Arrays.toString(command));
        }
        Process p;
        synchronized (this) {
            cancelled = false;
            try {
                p = new ProcessBuilder(command).redirectErrorStream(true).start();
            } catch (IOException e) {
                listener.onError(e.getMessage());
                return -1;
            }
            process = p;
        }
        try {
            p.getOutputStream().close();
        } catch (IOException e) {
        }
        StringBuilder line = new StringBuilder();
        String last = "";
        try {
            InputStream in = p.getInputStream();
            int c;
            while ((c = in.read()) != -1) {
                if (c != '\r' && c != '\n') {
                    line.append((char) c);
                    continue;
                }
                if (line.length() > 0) {
                    last = line.toString();
                    if (debug) {
                        Log.d(TAG, last);
                    }
                    Matcher m = TIME.matcher(last);
                    // Progress is read only from ffmpeg's time= lines and only when durationUs is
                    // above 0, so with 0 onProgress is never called. RxFFmpeg's own runCommand
                    // takes no duration and gets its progress from the FFmpeg it runs in its
                    // native code.
                    if (m.find() && durationUs > 0) {
                        long us = (long) ((Long.parseLong(m.group(1)) * 3600 + Long.parseLong(m.group(2)) * 60
                                + Double.parseDouble(m.group(3))) * 1000000);
                        int progress = (int) Math.min(100, us * 100 / durationUs);
                        listener.onProgress(progress, us);
                    }
                }
                line.setLength(0);
            }
            int code = p.waitFor();
            synchronized (this) {
                process = null;
                if (cancelled) {
                    listener.onCancel();
                    return code;
                }
            }
            if (code == 0) {
                listener.onFinish();
            } else {
                listener.onError(line.length() > 0 ? line.toString() : last);
            }
            return code;
        } catch (IOException | InterruptedException e) {
            p.destroy();
            synchronized (this) {
                process = null;
            }
            listener.onError(e.getMessage());
            return -1;
        }
    }

    /** Stops the running command; its listener gets onCancel. */
    public synchronized void exit() {
        if (process != null) {
            cancelled = true;
            process.destroy();
        }
    }
}
