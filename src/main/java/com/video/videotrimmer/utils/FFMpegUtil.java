/*
 * Builds FFmpeg command lines for trimming a clip, grabbing a single frame, and re-encoding a
 * video either downscaled with an optional image watermark or with a chosen x264 preset. Each
 * method fills a CmdList with arguments, joins them into one space-separated string with
 * buildCommandString, and passes that string, a duration value and the caller's listener to
 * EpEditor.a. release calls EpEditor.a with no arguments.
 */
package com.video.videotrimmer.utils;

import android.graphics.BitmapFactory;

import com.video.VideoHandle.CmdList;
import com.video.VideoHandle.EpEditor;
import com.video.VideoHandle.EpVideo;
import com.video.VideoHandle.OnEditorListener;
import com.video.android.models.DVideoInfo;
import com.video.android.utils.VideoUtil;

import java.util.Iterator;

import utils.FileUtil;

public class FFMpegUtil {

    public static void trimVideo(EpVideo epVideo, String output, OnEditorListener listener) {

        CmdList cmd = new CmdList();

        // -y lets FFmpeg overwrite an existing output file.
        cmd.a("-y");

        cmd.a("-i").a(epVideo.a());
        // -ss is added only when epVideo.b() holds, and the same check decides whether a nonzero
        // duration is passed on.
        if (epVideo.b()) {
            cmd.a("-ss").a(epVideo.c());
        }
        cmd.a("-t").a(epVideo.d());
        // Audio is copied unchanged while video is re-encoded with libx264 at the ultrafast
        // preset.
        cmd.a("-c:a copy -vcodec libx264");
        cmd.a("-preset ultrafast");
        cmd.a(output);


        long duration = 0;
        if (epVideo.b()) {
            // This is epVideo.d(), the value given to -t, multiplied by 1,000,000; without -ss the
            // duration stays 0.
            duration = (long) (1000 * 1000 * epVideo.d());
        }
        EpEditor.a(buildCommandString(cmd).toString(), duration, listener);
    }


    public static void release() {
        EpEditor.a();
    }

    public static void extractFrame(String inPath, String outPath, long time, OnEditorListener listener) {
        CmdList cmd = new CmdList();
        cmd.a("-y");
        // 裁剪的起始时间
        String startTime = "";
        // time is in milliseconds and is formatted as mm:ss with an optional .mmm, and the modulo
        // drops whole hours. Example: 75050 gives minute 1, second 15 and millisecond 50, so
        // startTime is 01:15.050.
        long minute = time % 3600000 / 60000;
        long second = time % 60000 / 1000;
        long millisecond = time % 1000;
        if (minute >= 10) {
            startTime += minute;
        } else {
            startTime += "0" + minute;
        }
        startTime += ":";
        if (second >= 10) {
            startTime += second;
        } else {
            startTime += "0" + second;
        }

        // A zero millisecond part adds no fraction, and the two checks pad it to three digits, so
        // 5 becomes .005.
        if (millisecond > 0) {
            startTime += ".";
            if (millisecond < 100) {
                startTime += "0";
            }
            if (millisecond < 10) {
                startTime += "0";
            }
            startTime += millisecond;
        }

        // -ss is placed before -i, so FFmpeg seeks in the input before decoding.
        cmd.a("-ss").a(startTime);

        String copyPath = FileUtil.getCopyPath(inPath);
        cmd.a("-i").a(copyPath);
        // Only one frame is written to outPath.
        cmd.a("-r 1 -vframes 1");
        cmd.a(outPath);
        EpEditor.a(buildCommandString(cmd).toString(), 0, listener);
    }


    public static void compressVideo(String inPath, String outPath, DVideoInfo mpinfo, String waterUrl, OnEditorListener listener) {
        int w = mpinfo.getWidth();
        int h = mpinfo.getHeight();

        int ori_w = w;
        int ori_h = h;

        float rotation = mpinfo.getRotation();

        int target_w = 720;

        // The target keeps the aspect ratio and caps the shorter side at 720 without upscaling.
        // Example: 1920x1080 gives hh 720 and ww 720*1920/1080 = 1280, while 640x480 keeps hh 480
        // and ww 640.
        int ww = w, hh = h;

        if (w > h) {
            hh = target_w;
            if (h < hh) {
                hh = h;
            }
            ww = hh * ori_w / ori_h;
        } else {
            ww = target_w;
            if (w < ww) {
                ww = w;
            }
            hh = ww * ori_h / ori_w;
        }

        // For a rotation of 90 or 270 the target sizes are swapped to match the displayed frame.
        if (rotation == 90 || rotation == 270) {
            int tt = ww;
            ww = hh;
            hh = tt;

            // only the width is still needed, for scaling the watermark
            ori_w = ori_h;
        }

        // Odd sizes are rounded down by one, because libx264 with 4:2:0 chroma needs an even width
        // and height.
        if (ww % 2 != 0) {
            ww = ww - 1;
        }

        if (hh % 2 != 0) {
            hh = hh - 1;
        }

        int fps = 25;

        int width = ww;
        int height = hh;
        String quality = "superfast";


        CmdList cmd = new CmdList();
        cmd.a("-y");
        cmd.a("-i");
        cmd.a(inPath);
        if (waterUrl != null) {

            // inJustDecodeBounds reads only the image size without decoding pixels. The mark is
            // then scaled by ori_w/1920, so a 200x100 image on a 1280-wide source becomes 133x66.
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(waterUrl, opts);
            int w1 = opts.outWidth;
            int h1 = opts.outHeight;
            w1 = (int) (ori_w / 1920.0 * w1);
            h1 = (int) (ori_w / 1920.0 * h1);

            // The overlay places the mark 10 pixels from the left and bottom edges.
            cmd.a("-vf movie=" + waterUrl + ",scale=" + w1 + ":" + h1 + "[watermark];[in][watermark]overlay=10:main_h-overlay_h-10" + "[out]");
        }


        cmd.a("-qscale 0");

        cmd.a("-ab 128000");

        cmd.a("-vcodec libx264 -crf 26");

        cmd.a("-preset");
        cmd.a(quality);


        if (width > 0) {
            cmd.a("-s");
            cmd.a(width + "x" + height);
        }

        cmd.a("-r");

        cmd.a(String.valueOf(fps));


        // A keyframe comes at most every 250 frames, which is every 10 seconds at the 25 fps set
        // above.
        cmd.a("-g").a(250);

        cmd.a(outPath);

        // mpinfo.getDuration() is passed on unchanged as the duration value.
        EpEditor.a(buildCommandString(cmd).toString(), mpinfo.getDuration(), listener);
    }

    public static void compressWithPreset(String inPath, String outPath, String value, OnEditorListener listener) {
        CmdList cmd = new CmdList();
        cmd.a("-y");
        cmd.a("-i").a(inPath);
        // Encodes from 0 for the full length: the value from VideoUtil.getVideoDuration is divided
        // by 1,000,000 for -t and passed unscaled as the duration.
        cmd.a("-ss").a(0);

        long length = VideoUtil.getVideoDuration(inPath);
        cmd.a("-t").a((float) (length / 1000000.0));
        cmd.a("-c:a copy -vcodec libx264");

        cmd.a("-preset").a(value);
        // -g 10 allows at most 10 frames between keyframes.
        cmd.a("-g 10");
        cmd.a(outPath);

        EpEditor.a(buildCommandString(cmd).toString(), length, listener);
    }


    /**
     * Items are joined with one space and no quoting, so an item holding several options, such as
     * "-c:a copy -vcodec libx264", becomes separate words in the command string.
     */
    private static StringBuilder buildCommandString(CmdList cmd) {
        StringBuilder cmdString = new StringBuilder();
        Iterator iterator = cmd.iterator();

        int i = 0;

        while (iterator.hasNext()) {
            String item = (String) iterator.next();
            if (i == 0) {
                cmdString.append(item);
            } else {
                cmdString.append(" ").append(item);
            }

            ++i;
        }

        return cmdString;
    }

}
