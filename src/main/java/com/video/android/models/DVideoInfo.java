/*
 * Mutable holder for one video's metadata, filled by VideoUtil.readVideoInfo and read by
 * CompressVideoUtil to decide whether to re-encode.
 */
package com.video.android.models;

import java.io.Serializable;

public class DVideoInfo implements Serializable, Cloneable {

    /**
     * File size in bytes, taken from File.length() on the source path.
     */
    private long size;
    private int width;
    private int height;
    /**
     * Microseconds: VideoUtil multiplies the retriever's milliseconds by 1000, and
     * CompressVideoUtil divides by 1,000,000 to get whole seconds.
     */
    private long duration;
    private float rotation;

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) { this.rotation = rotation; }
}
