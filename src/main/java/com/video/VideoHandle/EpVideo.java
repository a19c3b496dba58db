/*
 * Value holder for a source path plus an optional clip. a(float, float) stores start and duration
 * and sets the clip flag that b() reports. c() and d() return the stored values, which are 0 until
 * a clip is set.
 */
package com.video.VideoHandle;

/**
 * A video file with an optional clip (start and length in seconds).
 */
public class EpVideo {
    private String videoPath;
    private boolean isClip = false;
    private float clipStart;
    private float clipDuration;

    public EpVideo(String videoPath) {
        this.videoPath = videoPath;
    }

    public String a() {
        return videoPath;
    }

    /** Sets the clip: start and duration in seconds. */
    public EpVideo a(float start, float duration) {
        isClip = true;
        clipStart = start;
        clipDuration = duration;
        return this;
    }

    public boolean b() {
        return isClip;
    }

    public float c() {
        return clipStart;
    }

    public float d() {
        return clipDuration;
    }
}
