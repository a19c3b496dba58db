/*
 * Thin bridge to RxFFmpegInvoke. a(String, long, listener) splits a command string into arguments,
 * prefixes "ffmpeg" and maps the library's callbacks onto OnEditorListener. a() stops the running
 * command. OutputOption only carries an output path plus a width and a height, which a(int) and
 * b(int) set and which start at 0.
 */
package com.video.VideoHandle;

import io.microshow.rxffmpeg.RxFFmpegInvoke;

/**
 * Runs ffmpeg commands through RxFFmpegInvoke, one at a time, on the calling thread.
 */
public class EpEditor {

    public static class OutputOption {
        private String outPath;
        private int width = 0;
        private int height = 0;

        public OutputOption(String outPath) {
            this.outPath = outPath;
        }

        public String a() {
            return outPath;
        }

        public void a(int width) {
            this.width = width;
        }

        public void b(int height) {
            this.height = height;
        }
    }

    /** Cancels the running command, if any. */
    public static void a() {
        RxFFmpegInvoke.getInstance().exit();
    }

    /**
     * Runs cmd (ffmpeg arguments separated by spaces, without "ffmpeg"); duration is the output
     * length in microseconds for progress (0: no progress). Returns when the command has ended.
     */
    public static void a(String cmd, long duration, final OnEditorListener listener) {
        // Splitting on any run of whitespace means no single argument, such as a path, may contain
        // a space: "-i a b.mp4" becomes three arguments.
        String[] args = cmd.trim().split("\\s+");
        String[] command = new String[args.length + 1];
        command[0] = "ffmpeg";
        System.arraycopy(args, 0, command, 1, args.length);
        RxFFmpegInvoke.getInstance().runCommand(command, duration, new RxFFmpegInvoke.IFFmpegListener() {
            @Override
            public void onFinish() {
                listener.onSuccess();
            }

            @Override
            public void onProgress(int progress, long progressTime) {
                // The library reports a percentage; for example, 45 becomes 0.45.
                listener.onProgress(progress / 100f);
            }

            @Override
            public void onCancel() {
                // onFinish is called only on this cancel path; the success and error paths never
                // reach it.
                listener.onCancel();
                listener.onFinish();
            }

            @Override
            public void onError(String message) {
                listener.onFailure();
            }
        });
    }
}
