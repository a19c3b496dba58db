/*
 * List of ffmpeg command pieces built by chaining the overloaded a(...); each overload turns its
 * value into a string, appends it and returns the same list.
 */
package com.video.VideoHandle;

import java.util.ArrayList;

/**
 * FFmpeg command items in order; an item may hold several space-separated options.
 */
public class CmdList extends ArrayList<String> {
    public CmdList a(String s) {
        add(s);
        return this;
    }

    public CmdList a(int i) {
        add(String.valueOf(i));
        return this;
    }

    public CmdList a(float f) {
        add(String.valueOf(f));
        return this;
    }
}
