/*
 * Reads a local video's metadata with MediaMetadataRetriever. Durations are returned in
 * microseconds, the unit CompressVideoUtil expects.
 */
package com.video.android.utils;

import android.media.MediaMetadataRetriever;

import com.video.android.models.DVideoInfo;

import java.io.File;

public class VideoUtil {

    /**
     * Fills width, height, rotation in degrees, duration in microseconds, and size in bytes from
     * the file's length.
     */
    public static DVideoInfo readVideoInfo(String path){

        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        // A path that cannot be opened makes setDataSource throw before anything is read.
        mediaMetadataRetriever.setDataSource(path);

        String videoWidth = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        String videoHeight = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        String videoRotation = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        // Milliseconds times 1000 gives microseconds. A missing duration, rotation, width or
        // height value makes the number parsing throw NumberFormatException.
        long videoDuration = Long.valueOf(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) * 1000;
        int rotation = Integer.valueOf(videoRotation);
        int width = Integer.valueOf(videoWidth);
        int height = Integer.valueOf(videoHeight);
        DVideoInfo videoInfo = new DVideoInfo();
        videoInfo.setHeight(height);
        videoInfo.setWidth(width);

        videoInfo.setDuration(videoDuration);
        videoInfo.setRotation(rotation);
        try {
            // Release errors are only printed, so the metadata already read is still returned.
            mediaMetadataRetriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        File videoFile = new File(path); // 读取文件
        // File.length() returns 0 for a missing file, giving a size of 0.
        long videoSize = videoFile.length();
        videoInfo.setSize(videoSize);

        return videoInfo;
    }


    /**
     * Same duration reading as readVideoInfo, in microseconds, without the other fields.
     */
    public static long getVideoDuration(String path){

        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        mediaMetadataRetriever.setDataSource(path);
        long videoDuration = Long.valueOf(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) * 1000;
        try {
            mediaMetadataRetriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return videoDuration;
    }

}
