/*
 * Trims an MP4 file to a millisecond range. Where the cut points sit on video key frames, it cuts
 * samples directly with mp4parser. Otherwise it re-cuts with FFMpegUtil from intermediate files
 * cut at key-frame bounds. trimVideo names the output and calls trimToFile. trimToFile gets
 * key-frame bounds around the start and end from getSyncBounds and getSyncBoundsWide, then picks a
 * path: a direct sample cut, one FFmpeg trim of base.mp4, or a head/middle/tail split. Results,
 * errors, status and monotone progress go to the static listener. Static fields carry bounds and
 * paths into the asynchronous editor callbacks and encodeToOutput.
 */
package com.video.videotrimmer.utils;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.FileDataSourceViaHeapImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Mp4TrackImpl;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;
import com.video.VideoHandle.EpEditor;
import com.video.VideoHandle.EpVideo;
import com.video.VideoHandle.OnEditorListener;
import com.video.android.models.DVideoInfo;
import com.video.android.utils.VideoUtil;
import com.video.videotrimmer.interfaces.OnTrimVideoListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class TrimVideoUtilsAd {

    /**
     * All fields are static and shared by every call, so only one trim may run at a time; a second
     * trimVideo would overwrite the listener, bounds and paths that pending callbacks still read.
     */
    public static OnTrimVideoListener listener;
    private static double[] startSampleTimes = null;
    /**
     * Cache of the video track's key-frame times in seconds, filled by getSyncBounds and read by
     * getSyncBoundsWide; set to null before and after each trim so the next source rebuilds it.
     */
    private static double[] syncSampleTimes;
    private static double[] endSampleTimes = null;
    private static String basePath=null;
    private static double trimStartSec=0;
    private static double trimEndSec=0;
    private static boolean pendingTrim = true;
    private static boolean cancelled = false;

    public static void cancel(){
        cancelled=true;
        FFMpegUtil.release();
    }

    private static int lastProgress=0;
    /**
     * Forwards only values larger than the last one reported, so callers may report overlapping or
     * repeated values and the listener still sees a rising sequence; listener must already be set
     * by trimVideo.
     */
    private static void reportProgress(int progress){
        if(progress>lastProgress){
            lastProgress=progress;
            listener.onTrimProgress(lastProgress);
        }
    }

    public static void trimVideo(Context context, @NonNull File src, @NonNull String destinationPath, long startTime, long endTime, @NonNull OnTrimVideoListener callback) throws IOException {

        // Reset so a finished earlier trim at 100 does not swallow every progress value of this
        // one.
        lastProgress=0;

        listener=callback;
        // Create time stamp
        String timeStamp =
                new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        final String outputName = "MP4_" + timeStamp + ".mp4";

        // The name is appended with no separator, so destinationPath must end with one for the
        // file to land inside that folder.
        final String outputFilePath = destinationPath+outputName;

        // Forces the key-frame cache to be rebuilt from this source's track.
        syncSampleTimes=null;

        File newFile = new File(outputFilePath);
        File parent = newFile.getParentFile();
        parent.mkdirs();
        Log.d("TrimVideoUtilsAd", "Generated file path " + outputFilePath);
        trimToFile(context,src, newFile, startTime, endTime, callback);
    }

    /**
     * Returns, in milliseconds, the start time of the last sample of the first video track that
     * has key frames, because the loop sums every sample duration except the last. For example,
     * three samples of 3000 ticks at timescale 90000 give 6000/90000 s, which is 66 ms after the
     * cast. Returns 0 if no such track exists or reading fails.
     */
    public static long getLastSampleTime(String src) {
        long duration=0;
        try {
            boolean timeCorrected = false;
            FileDataSourceViaHeapImpl dataSource=new FileDataSourceViaHeapImpl(src);
            Movie m=MovieCreator.build(dataSource);
            List<Track> tracks = m.getTracks();
            for (Track track : tracks) {
                String handler = ((Mp4TrackImpl) track).getHandler();
                if ("vide".equals(handler) && track.getSyncSamples() != null && track.getSyncSamples().length > 0) {
                    if (timeCorrected) {
                        throw new RuntimeException("The startTime has already been corrected by another track with SyncSample. Not Supported.");
                    }
                    long currentSample = 0;
                    double currentTime = 0;
                    double timescale = track.getTrackMetaData().getTimescale();
                    long[] sampleDurations = track.getSampleDurations();
                    for (int i = 0; i < sampleDurations.length-1; i++) {
                        long delta = sampleDurations[i];

                        currentTime += (double) delta / timescale;
                        currentSample++;
                    }
                    duration=(long)(currentTime*1000);
                    break;
                }
            }
            dataSource.close();
        } catch (IOException e) {
            Log.e("zelf last sample", e.getMessage());
            return 0;
        }
        return duration;
    }


    /**
     * Picks the cheapest way to produce dst for the range, using the bounds [key frame at or
     * before t, next key frame or -2] for the start and the end. Every branch ends in
     * onResultReady or onError, some only later from an editor callback.
     */
    private static void trimToFile(Context context, @NonNull File src, @NonNull File dst, long startTime, long endTime,  @NonNull OnTrimVideoListener callback) throws IOException {

        // Milliseconds become seconds, e.g. 12500 becomes 12.5, to compare with track times.
        double startTimeOri = (double) startTime / 1000;
        double endTimeOri = (double) endTime / 1000;

        trimStartSec=startTimeOri;
        trimEndSec=endTimeOri;

        pendingTrim=true;

        boolean timeCorrected = false;

        double[] startSampleTimes = null;
        double[] endSampleTimes = null;
        double[] endBigSampleTimes = null;

        List<Track> tracks=null;



        // One Movie is built here and reused by every writeTrimmedMovie call below, each of which
        // replaces its track list.
        Movie movie = MovieCreator.build(new FileDataSourceViaHeapImpl(src.getAbsolutePath()));

        tracks=movie.getTracks();
        for (Track track : tracks) {
            String handler = ((Mp4TrackImpl) track).getHandler();
            // Only a video track with key frames sets the bounds; other tracks are later cut at
            // the same times by sample start in writeTrimmedMovie.
            if ("vide".equals(handler)) {
                if (track.getSyncSamples() != null && track.getSyncSamples().length > 0) {
                    if (timeCorrected) {
                        // This exception here could be a false positive in case we have multiple tracks
                        // with sync samples at exactly the same positions. E.g. a single movie containing
                        // multiple qualities of the same video (Microsoft Smooth Streaming file)
                        throw new RuntimeException("The startTime has already been corrected by another track with SyncSample. Not Supported.");
                    }
                    startSampleTimes = getSyncBounds(track, startTimeOri);
                    endSampleTimes = getSyncBounds(track, endTimeOri);
                    // Wider end bounds, used only if the tail piece's source would span 2.5 s or
                    // less.
                    endBigSampleTimes = getSyncBoundsWide(track, endTimeOri);
                    timeCorrected = true;
                }
            }
        }
        // Without a video key-frame table no bounds exist, so an error is reported and nothing is
        // written.
        if (!timeCorrected) {
            callback.onError("");
            return;
        }
        syncSampleTimes=null;

        // Copied into the static fields because encodeToOutput runs later from a callback and
        // reads them there.
        TrimVideoUtilsAd.startSampleTimes=startSampleTimes;
        TrimVideoUtilsAd.endSampleTimes=endSampleTimes;

        callback.onTrimStatus(1);

        // Both cut points sit exactly on key frames, e.g. key frames 0,2,4,6 with start 2 and end
        // 4 give [2,4] and [4,6], so a direct sample cut is exact.
        if(startTimeOri==startSampleTimes[0]&&endSampleTimes[0]==endTimeOri){
            writeTrimmedMovie(movie, tracks, startTimeOri, endTimeOri, dst);
            callback.onResultReady(Uri.parse(dst.toString()));
        } else {
            // The reported duration is divided by 1,000,000 to get seconds for comparison with
            // endTimeOri.
            double duration = VideoUtil.readVideoInfo(src.getAbsolutePath()).getDuration()/1000000.0;
            // Start on a key frame and end at the file's end: a negative end makes
            // writeTrimmedMovie keep every sample to the last.
            if(startTimeOri==startSampleTimes[0]&&duration==endTimeOri) {
                writeTrimmedMovie(movie, tracks, startTimeOri, -1, dst);
                callback.onResultReady(Uri.parse(dst.toString()));
            } else {
                String base=dst.getParentFile()+"/base.mp4";
                // base.mp4 runs from the key frame at or before the start to the key frame after
                // the end, or to the last sample when that slot is -2.
                writeTrimmedMovie(movie, tracks, startSampleTimes[0], endSampleTimes[1], new File(base));
                basePath=base;
                // True when no whole key-frame interval lies inside the range, e.g. key frames
                // 0,2,4 with start 0.5 and end 3 give start bounds [0,2] and end bounds [2,4], and
                // 2 >= 2.
                if (startSampleTimes[1]>=endSampleTimes[0]){
                    boolean startflg=false;
                    // Up to 0.2 s before the start may be kept, cutting at the preceding key frame
                    // instead.
                    if(startTimeOri==startSampleTimes[0]||startTimeOri-startSampleTimes[0]<0.2){
                        startflg=true;
                    }
                    boolean endflg=false;
                    if(endTimeOri==endSampleTimes[0])
                        endflg=true;
                    // An end up to 0.2 s before the next key frame is rounded up to that key
                    // frame.
                    if(endSampleTimes[1]>0 && endSampleTimes[1]-endTimeOri<=0.2)
                        endflg=true;
                    if(startflg && endflg){
                        // If the end sits exactly on a key frame that key frame is the end;
                        // otherwise the next one is, keeping up to 0.2 s extra.
                        writeTrimmedMovie(movie, tracks, startSampleTimes[0], endTimeOri==endSampleTimes[0]?endSampleTimes[0]:endSampleTimes[1], dst);
                        callback.onResultReady(Uri.parse(dst.toString()));
                    } else {
                        // Whole seconds from integer division, so 25000 ms gives 25; above 20 the
                        // listener gets status 2.
                        long timeDuration=(endTime-startTime)/1000;
                        int hbcount=1;
                        if(timeDuration>20)
                            hbcount=2;
                        if(hbcount==2){
                            callback.onTrimStatus(2);
                        }
                        reportProgress(5);
                        // The editor's remaining progress is mapped onto what is left above 5, so
                        // v = 0.5 reports 5 + 95 * 0.5 = 52.
                        int leftprogress = 100 - lastProgress;
                        int baseprogress = lastProgress;
                        EpVideo epVideo = new EpVideo(base);
                        // The values passed are the start's offset inside base.mp4 and the
                        // requested length, e.g. start 0.5 and key frame 0 give 0.5 and 2.5 for
                        // end 3.
                        epVideo.a((float) (startTimeOri-startSampleTimes[0]), (float) (endTimeOri - startTimeOri));
                        FFMpegUtil.trimVideo(epVideo, dst.getAbsolutePath(), new OnEditorListener() {
                            @Override
                            public void onSuccess() {
                                callback.onResultReady(Uri.parse(dst.toString()));
                            }

                            @Override
                            public void onFailure() {
                                callback.onError("");
                            }

                            @Override
                            public void onCancel() {
                            }

                            @Override
                            public void onProgress(float v) {
                                int val = (int) (baseprogress + leftprogress * v);
                                reportProgress(val);
                            }
                        });
                    }
                }
                else{
                    // At least one whole key-frame interval lies inside the range: hb1 is start to
                    // the next key frame, hb2 is the key-frame-aligned middle, hb3 is the last key
                    // frame to the end.
                    boolean hb1flg=true;
                    boolean hb3flg=true;
                    double hb2StartTime=startSampleTimes[1];
                    double hb2EndTime=endSampleTimes[0];
                    // A start less than 0.3 s after its key frame drops hb1 and pulls the middle
                    // back to that key frame, keeping that extra fraction.
                    if (startTimeOri==startSampleTimes[0]||startTimeOri-startSampleTimes[0]<0.3) {
                        hb1flg=false;
                        hb2StartTime=startSampleTimes[0];
                    }
                    // A start at most 0.2 s before the next key frame also drops hb1, but the
                    // middle still starts at that next key frame, losing up to 0.2 s.
                    if(hb1flg&&startSampleTimes[1]-startTimeOri<=0.2){
                        hb1flg=false;
                    }
                    if (endTimeOri==endSampleTimes[0]) {
                        hb3flg=false;
                    }
                    // An end at the file end, within 0.3 s of it when no later key frame exists,
                    // or within 0.3 s of the next key frame drops hb3; the middle then runs to
                    // endSampleTimes[1], which may be -2 and so means to the last sample.
                    if(duration==endTimeOri
                            || endSampleTimes[1]==-2 && duration-endTimeOri<=0.3
                            || endSampleTimes[1]>0 && endSampleTimes[1]-endTimeOri<=0.3) {
                        hb3flg=false;
                        hb2EndTime=endSampleTimes[1];
                    }
                    // An end at most 0.2 s after its key frame drops hb3 and lets the middle stop
                    // at that key frame.
                    if(hb3flg&&endTimeOri-endSampleTimes[0]<=0.2){
                        hb3flg=false;
                    }
                    if(hb1flg||hb3flg) {
                        // Ranges of 16 s or more write hb2.mp4 and base_end.mp4 directly and
                        // re-cut only the short pieces; shorter ones take the single trim of
                        // base.mp4 below.
                        if(trimEndSec-trimStartSec>=16){
                            callback.onTrimStatus(2);
                            String baseEnd = dst.getParentFile() + "/base_end.mp4";
                            String hb1OutputPath = dst.getParentFile() + "/hb1.mp4";
                            String hb2OutputPath = dst.getParentFile() + "/hb2.mp4";
                            String hb3OutputPath = dst.getParentFile() + "/hb3.mp4";
                            // The middle needs no re-encode because both of its bounds are key
                            // frames or the file end.
                            writeTrimmedMovie(movie, tracks, hb2StartTime, hb2EndTime, new File(hb2OutputPath));
                            reportProgress(5);
                            double baseendStart = endSampleTimes[0];
                            double baseendEnd = endSampleTimes[1];

                            if (hb3flg) {
                                // -2 means no later key frame, so the tail source runs to the
                                // file's duration.
                                if (baseendEnd < 0) {
                                    baseendEnd = duration;
                                }
                                // For a short tail source the wide bounds are used, e.g. key
                                // frames every 0.5 s and end 1.2 give [0.5, 3.5] instead of [1.0,
                                // 1.5].
                                if (baseendEnd - baseendStart <= 2.5) {
                                    baseendStart = endBigSampleTimes[0];
                                    baseendEnd = endBigSampleTimes[1];
                                }
                                writeTrimmedMovie(movie, tracks, baseendStart, baseendEnd, new File(baseEnd));
                            }
                            reportProgress(10);

                            // Width and height of base.mp4 are read once and set on each output
                            // option.
                            DVideoInfo mpinfo=VideoUtil.readVideoInfo(base);

                            if (hb1flg) {
                                // Effectively final copies, because the anonymous listeners below
                                // read these values after this method has returned.
                                double endSampleTimes0 = endSampleTimes[0];
                                double baseendStartF = baseendStart;
                                boolean hb3flgf = hb3flg;
                                {
                                    EpVideo epVideo = new EpVideo(base);
                                    // The values passed are the start's offset inside base.mp4 and
                                    // the length up to the next key frame.
                                    epVideo.a((float) (startTimeOri - startSampleTimes[0]), (float) (startSampleTimes[1] - startTimeOri));
                                    FFMpegUtil.trimVideo(epVideo, hb1OutputPath, new OnEditorListener() {
                                        @Override
                                        public void onSuccess() {
                                            reportProgress(15);

                                            // hb3 is cut only after hb1 succeeds, so the steps run
                                            // in order and each reports 15 or 20 once.
                                            if (hb3flgf) {
                                                EpVideo epVideo = new EpVideo(baseEnd);
                                                // The end key frame's offset inside base_end.mp4,
                                                // which may start earlier when the wide bounds were
                                                // chosen, and the length from that key frame to the
                                                // end.
                                                epVideo.a((float) (endSampleTimes0 - baseendStartF), (float) (endTimeOri - endSampleTimes0));
                                                FFMpegUtil.trimVideo(epVideo, hb3OutputPath, new OnEditorListener() {
                                                    @Override
                                                    public void onSuccess() {
                                                        reportProgress(20);

                                                        List<EpVideo> epVideos = new ArrayList<>();
                                                        epVideos.add(new EpVideo(hb1OutputPath));
                                                        epVideos.add(new EpVideo(hb2OutputPath));
                                                        epVideos.add(new EpVideo(hb3OutputPath));
                                                        EpEditor.OutputOption outputOption = new EpEditor.OutputOption(dst.getAbsolutePath());
                                                        outputOption.b(mpinfo.getHeight());
                                                        outputOption.a(mpinfo.getWidth());
                                                        // The final output comes from encodeToOutput, which
                                                        // reads basePath and the static bounds; it reports
                                                        // the result itself.
                                                        encodeToOutput(epVideos, outputOption);
                                                    }

                                                    @Override
                                                    public void onFailure() {
                                                        callback.onError("截取末尾出错");
                                                    }

                                                    @Override
                                                    public void onCancel() {
                                                    }

                                                    @Override
                                                    public void onProgress(float v) {

                                                    }
                                                });
                                            } else {
                                                reportProgress(20);

                                                List<EpVideo> epVideos = new ArrayList<>();
                                                epVideos.add(new EpVideo(hb1OutputPath));
                                                epVideos.add(new EpVideo(hb2OutputPath));
                                                EpEditor.OutputOption outputOption = new EpEditor.OutputOption(dst.getAbsolutePath());
                                                outputOption.b(mpinfo.getHeight());
                                                outputOption.a(mpinfo.getWidth());
                                                encodeToOutput(epVideos, outputOption);
                                            }
                                        }

                                        @Override
                                        public void onFailure() {
                                            callback.onError("");
                                        }

                                        @Override
                                        public void onCancel() {
                                        }

                                        @Override
                                        public void onProgress(float v) {

                                        }
                                    });
                                }
                            } else if (hb3flg) {
                                {
                                    EpVideo epVideo = new EpVideo(baseEnd);
                                    // Same tail offset and length as in the hb1-first chain, with
                                    // no head piece to wait for.
                                    epVideo.a((float) (endSampleTimes[0] - baseendStart), (float) (endTimeOri - endSampleTimes[0]));
                                    FFMpegUtil.trimVideo(epVideo, hb3OutputPath, new OnEditorListener() {
                                        @Override
                                        public void onSuccess() {
                                            reportProgress(15);
                                            List<EpVideo> epVideos = new ArrayList<>();
                                            epVideos.add(new EpVideo(hb2OutputPath));
                                            epVideos.add(new EpVideo(hb3OutputPath));
                                            EpEditor.OutputOption outputOption = new EpEditor.OutputOption(dst.getAbsolutePath());
                                            outputOption.b(mpinfo.getHeight());
                                            outputOption.a(mpinfo.getWidth());
                                            encodeToOutput(epVideos, outputOption);
                                        }

                                        @Override
                                        public void onFailure() {
                                            callback.onError("");
                                        }

                                        @Override
                                        public void onCancel() {
                                        }

                                        @Override
                                        public void onProgress(float v) {

                                        }
                                    });
                                }
                            }
                        } else {
                            // Marks when this trim began so that slow runs can be flagged below.
                            long basetime = new Date().getTime();
                            int leftprogress = 100 - lastProgress;
                            int baseprogress = lastProgress;
                            pendingTrim = false;
                            {
                                EpVideo epVideo = new EpVideo(basePath);
                                // Same values as the single trim above, taken from the static
                                // copies.
                                epVideo.a((float) (trimStartSec - startSampleTimes[0]), (float) (trimEndSec-trimStartSec));
                                FFMpegUtil.trimVideo(epVideo, dst.getAbsolutePath(), new OnEditorListener() {
                                    @Override
                                    public void onSuccess() {
                                        callback.onResultReady(Uri.parse(dst.toString()));
                                    }

                                    @Override
                                    public void onFailure() {
                                        callback.onError("");
                                    }

                                    @Override
                                    public void onCancel() {
                                    }

                                    @Override
                                    public void onProgress(float v) {
                                        int val = (int) (baseprogress + leftprogress * v);
                                        reportProgress(val);
                                        // Once more than 3 s have passed, each later progress
                                        // event sends status 2 again.
                                        if (new Date().getTime() - basetime > 3000) {
                                            callback.onTrimStatus(2);
                                        }
                                    }
                                });
                            }
                        }
                    } else{
                        // Neither head nor tail is needed, so the middle bounds become the whole
                        // output with no re-encode.
                        writeTrimmedMovie(movie, tracks, hb2StartTime, hb2EndTime, dst);
                        callback.onResultReady(Uri.parse(dst.toString()));
                    }
                }
            }
        }
    }

    /**
     * Re-cuts the requested range out of basePath with the static trim bounds. Progress is scaled
     * toward 98 while the editor runs and set to 100 on success. The result or error goes to the
     * static listener rather than a parameter, so trimToFile must have set it.
     */
    private static void encodeToOutput(List<EpVideo> epVideos, EpEditor.OutputOption outputOption) {
        // 98 is the ceiling during editing so that 100 is reported only once the editor finishes.
        int leftprogress = 98 - lastProgress;
        int baseprogress = lastProgress;

        {
            EpVideo epVideo = new EpVideo(basePath);
            // The offset of the requested start inside base.mp4 and the requested length, the same
            // values as the direct trim in trimToFile.
            epVideo.a((float) (trimStartSec-startSampleTimes[0]), (float) (trimEndSec - trimStartSec));
            FFMpegUtil.trimVideo(epVideo, outputOption.a(), new OnEditorListener() {
                @Override
                public void onSuccess() {
                    reportProgress(100);
                    listener.onResultReady(Uri.parse(outputOption.a()));
                }

                @Override
                public void onFailure() {
                    listener.onError("");
                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onProgress(float v) {
                    int val = (int) (baseprogress + leftprogress * v);
                    reportProgress(val);
                }
            });
        }
    }

    // A negative endTime keeps everything from startTime up to the last sample
    private static void writeTrimmedMovie(Movie movie, List<Track> tracks, double startTime, double endTime, File dst) throws IOException {
        // The caller's list still holds the original tracks; the movie's own list is emptied and
        // then refilled with the cropped copies.
        movie.setTracks(new LinkedList<Track>());
        boolean isToLast=false;
        if(endTime<0){
            isToLast=true;
        }

        for (Track track : tracks) {
            long currentSample = 0;
            double currentTime = 0;
            double lastTime = -1;
            long startSample1 = -1;
            long endSample1 = -1;

            if(isToLast){
                for (int i = 0; i < track.getSampleDurations().length; i++) {
                    long delta = track.getSampleDurations()[i];

                    // Walks from the first sample and keeps the last sample index whose start time
                    // is at or before startTime, then stops at the first later one.
                    if (currentTime > lastTime && currentTime <= startTime) {
                        // current sample is still before the new starttime
                        startSample1 = currentSample;
                        lastTime = currentTime;
                        currentTime += (double) delta / (double) track.getTrackMetaData().getTimescale();
                        currentSample++;
                    } else {
                        // current sample is past the new start time
                        break;
                    }
                }

                // The end index is the final sample, so the cut runs to the end of the track.
                endSample1 = track.getSamples().size() - 1;
            } else {
                for (int i = 0; i < track.getSampleDurations().length; i++) {
                    long delta = track.getSampleDurations()[i];

                    // Example with 1 s samples, startTime 2.0 and endTime 5.0: samples start at
                    // 0,1,2,3,4,5,…, so startSample1 ends as 2 and endSample1 as 5.
                    if (currentTime > lastTime && currentTime <= startTime) {
                        // current sample is still before the new starttime
                        startSample1 = currentSample;
                    }
                    // The currentTime > lastTime guard means a zero-length sample never moves
                    // either index past the earlier sample with the same start.
                    if (currentTime > lastTime && currentTime <= endTime) {
                        // current sample is after the new start time and therefore is tentatively the new end time
                        endSample1 = currentSample;
                    }
                    lastTime = currentTime;
                    currentTime += (double) delta / (double) track.getTrackMetaData().getTimescale();
                    currentSample++;
                }
            }
            // Each track gets its own indices from its own timescale, so audio is cut at its
            // nearest sample starts, not at video key frames.
            Track midTracks = new AppendTrack(new CroppedTrack(track, startSample1, endSample1));
            movie.addTrack(midTracks);
        }

        final File f = dst;
        final File directory = f.getParentFile();
        directory.mkdirs();
        if (!f.exists()) {
            f.createNewFile();
        }
        // The movie now holds only the cropped tracks, so the built container contains just the
        // chosen range.
        Container out = new DefaultMp4Builder().build(movie);

        FileOutputStream fos = new FileOutputStream(f);
        FileChannel fc = fos.getChannel();
        out.writeContainer(fc);

        fc.close();
        fos.close();
    }

    // Returns the sync sample times around cutHere; -2 in the second slot means there is no later sync sample
    private static double[] getSyncBounds(@NonNull Track track, double cutHere) {

        // The key-frame times are computed once per trim and reused by the later calls for the end
        // bound and for getSyncBoundsWide.
        if(syncSampleTimes==null) {
            syncSampleTimes = new double[track.getSyncSamples().length];

            long currentSample = 0;
            double currentTime = 0;
            double timescale = track.getTrackMetaData().getTimescale();
            long[] sampleDurations = track.getSampleDurations();
            long[] syncSamples = track.getSyncSamples();
            for (int i = 0, syncSampleIndex = 0; i < sampleDurations.length; i++) {
                long delta = sampleDurations[i];

                // Key-frame entries are 1-based sample numbers, so sample index n matches entry n
                // + 1.
                if (syncSamples[syncSampleIndex] == currentSample + 1) {
                    syncSampleTimes[syncSampleIndex] = currentTime;
                    syncSampleIndex++;

                    // Stops once every key frame has a time, because the next read would pass the
                    // array end.
                    if (syncSampleIndex >= syncSamples.length) {
                        break;
                    }
                }
                currentTime += (double) delta / timescale;
                currentSample++;
            }
        }
        double previous = 0;
        double result[] = new double[2];
        // Returns the last key frame at or before cutHere and the first one after it. With key
        // frames 0,2,4,6: cutHere 3.1 gives [2,4], cutHere 4 gives [4,6] (an exact hit lands in
        // slot 0, which the callers test with ==), and cutHere 7 gives [6,-2].
        for (double timeOfSyncSample : syncSampleTimes) {
            if (timeOfSyncSample > cutHere) {
                result[0] = previous;
                result[1] = timeOfSyncSample;
                if(cutHere==0){
                    result[0]=0;
                }
                return result;
            }
            previous = timeOfSyncSample;
        }
        result[0] = previous;
        result[1] = -2;
        return result;
    }

    // Like getSyncBounds, but widened until the range spans more than 2.5 seconds; -1 in the second slot means up to the end
    private static double[] getSyncBoundsWide(@NonNull Track track, double cutHere) {
        // Depends on the cache built by getSyncBounds, so it must be called after it for the same
        // track.
        if(syncSampleTimes==null)
            return null;
        double result[] = new double[2];
        double previous = 0;
        int i=0;
        int datalen=syncSampleTimes.length;
        for (; i<datalen; i++) {
            double timeOfSyncSample=syncSampleTimes[i];
            if (timeOfSyncSample > cutHere) {
                // Starts one key frame earlier and one later than getSyncBounds would, e.g. key
                // frames 0..6 one second apart with cutHere 3.5 give [2,5].
                result[0] = i-2>-1?syncSampleTimes[i-2]:previous;
                result[1] =datalen>i+1?syncSampleTimes[i+1]:timeOfSyncSample;
                if(cutHere==0){
                    result[0]=0;
                }
                int step=1;
                // While the span is 2.5 s or less, the end moves out one key frame at a time; once
                // none are left the start moves back instead, and it stops when neither can move.
                while(step>0 && result[1]-result[0]<=2.5){
                    step++;
                    if(datalen>i+step){
                        result[1] =syncSampleTimes[i+step];
                    } else{
                        if(i-step-1>-1)
                            result[0]=syncSampleTimes[i-step-1];
                        else
                            break;
                    }
                }
                return result;
            }
            previous = timeOfSyncSample;
        }
        // No key frame lies after cutHere, so the start moves back until it is more than 2.5 s
        // before the cut, e.g. key frames 0,2,4,6 and cutHere 7 give a start of 4.
        result[0] = i-1>-1?syncSampleTimes[i-1]:previous;
        int step=1;
        while(step>0 && cutHere-result[0]<=2.5){
            step++;
            if(i-step>-1)
                result[0] =syncSampleTimes[i-step];
            else
                break;
        }
        // -1 makes writeTrimmedMovie keep every sample to the last.
        result[1] = -1;
        return result;
    }

    /**
     * Passes the paths, command string and listener straight to FFMpegUtil.compressWithPreset.
     */
    static public void runEditor(String inputPath, String outPath, String commandStr, OnEditorListener mOnEditorListener) {
        FFMpegUtil.compressWithPreset(inputPath, outPath, commandStr, mOnEditorListener);
    }

}
