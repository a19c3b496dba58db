/*
 * Prepares picked videos for upload and drives the trimming screen. trimVideo decides from
 * DVideoInfo whether to re-encode, can first fetch a watermark image through fetchWatermark, and
 * runTrim hands the work to FFMpegUtil, reporting the result through TrimVideoListener. trimWithAd
 * runs a range trim on a background task, guarded by the static trimming flag until a result, an
 * error or reset(). The thumbnail helpers decode frames for the trim bar, sized by layout values
 * computed once from the screen width. currentVideo must be set before a compression runs, because
 * runTrim's progress handler reads its duration.
 */
package com.video.android.utils;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import bll.InitManager;
import bll.helper.UploadCacheCallback;

import com.blankj.ALog;
import com.video.VideoHandle.OnEditorListener;
import com.video.android.butils.DeviceUtil;
import com.video.android.butils.UnitConverter;
import com.video.android.butils.callback.SimpleCallback;
import com.video.android.butils.callback.SingleCallback;
import com.video.android.interfaces.TrimVideoListener;
import com.video.android.models.DVideoInfo;
import com.video.android.models.VideoInfo;
import com.video.videotrimmer.interfaces.OnTrimVideoListener;
import com.video.videotrimmer.utils.BackgroundExecutor;
import com.video.videotrimmer.utils.FFMpegUtil;
import com.video.videotrimmer.utils.TrimVideoUtilsAd;
import com.tellazo.cn.UserUtil;
import com.tellazo.cn.model.VZelf;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import org.xutils.HttpManager;
import org.xutils.common.Callback;
import org.xutils.http.HttpMethod;
import org.xutils.http.RequestParams;
import org.xutils.x;

import utils.FileUtil;
import utils.LocalStorageUtils;
import utils.video.VideoToFrames;

public class TrimVideoUtil {
    private static final String TAG = TrimVideoUtil.class.getSimpleName();
    /**
     * Change this together with maxDurationMillis through setMaxDuration. Assigning it alone
     * leaves the millisecond limit at its old value.
     */
    public static int maxDurationSeconds = 15;
    public static long maxDurationMillis = maxDurationSeconds * 1000L;
    public static long minDurationMs = 20000L;
    /*视频剪切栏位数*/
    public static int thumbCount = 6;
    /*一个窗口内的缩略图数, 即剪切栏位数*/
    public static final int THUMBS_PER_WINDOW = thumbCount;
    /*短视频时长(ms), 与最短裁剪时长3秒一致*/
    public static final long SHORT_VIDEO_DURATION = 3000L;

    /**
     * Read once when the class loads, so a later rotation or window resize does not change any
     * size derived from it.
     */
    private static final int screenWidth;

    /**
     * Width in pixels of each trim handle. It is subtracted on both sides of the thumbnail strip.
     */
    public static final int handleWidth;

    /**
     * Extra gap in pixels between a handle and the thumbnails, also counted on both sides.
     */
    public static final int handleOffset;

    /**
     * Combined inset of one side, from the screen edge to the first thumbnail.
     */
    public static final int handleTotal;

    /*缩略图列表左侧留白(把手宽度)与缩略图边距(把手偏移), 两者之和即缩略区左边界*/
    public static final int RECYCLER_VIEW_PADDING;

    /**
     * Same value as handleOffset, kept under the name the thumbnail list uses.
     */
    public static final int THUMB_MARGIN;

    /*边缘拖拽时每次滚动的最小像素*/
    public static final int EDGE_SCROLL_STEP;

    /*剪切栏滚出控件宽度*/
    public static  int thumbAreaWidth;


    /*每张视频缩略图宽度*/
    public static final int thumbWidth;
    /*每张视频缩略图高度*/
    private static final int thumbHeight = UnitConverter.dpToPx(60);

    /**
     * Video whose upload progress runTrim reports. Its duration picks the progress scale, so it
     * must be non-null while a compression runs.
     */
    public static VZelf currentVideo =null;


    static {


        screenWidth = DeviceUtil.getScreenWidth();

        handleWidth = UnitConverter.dpToPx(45);

        handleOffset = UnitConverter.dpToPx(13);

        handleTotal = handleWidth + handleOffset;

        // The list's left padding equals one handle's width, so the first thumbnail starts right
        // after the left handle.
        RECYCLER_VIEW_PADDING = handleWidth;

        THUMB_MARGIN = handleOffset;

        EDGE_SCROLL_STEP = UnitConverter.dpToPx(5);

        // With a 1080 px screen, a 135 px handle and a 39 px offset: 1080 - 270 - 78 = 732 px. The
        // field is not final, but thumbWidth keeps the value computed here.
        thumbAreaWidth = screenWidth - handleWidth * 2 - handleOffset * 2;

        // Fixed at class load from the thumbCount of that moment: 732 / 6 = 122 px. Later changes
        // to thumbCount do not resize it.
        thumbWidth = thumbAreaWidth / thumbCount;

    }

    /**
     * Keeps both limits in step, for example 30 s becomes 30000 ms.
     */
    public static void setMaxDuration(int videomax){
        maxDurationSeconds = videomax;
        maxDurationMillis = maxDurationSeconds * 1000L;
    };

    /**
     * Without a watermark, a small file returns the input at once on the calling thread (processed
     * false); with one, the result follows the network call.
     */
    public static void trimVideo(String inputFile, final String outputFile, DVideoInfo mpinfo,boolean watermarkflg,int wmkcp,final TrimVideoListener callback) {
        // Without a watermark, only needsCompression decides whether FFmpeg runs.
        if(!watermarkflg){
            if (CompressVideoUtil.needsCompression(mpinfo)) {
                runTrim(inputFile,outputFile,mpinfo,null,callback);
            }else {
                callback.onTrimmed(inputFile,false,false,false);
            }
        }else {
            // The watermark arrives asynchronously. fetchWatermark reports every outcome through
            // onSuccess, with null when there is no usable image.
            fetchWatermark(wmkcp, new UploadCacheCallback() {
                @Override
                public void onSuccess(Object result) {
                    handleWatermark((String) result);
                }
                public void handleWatermark(final String points){
                    // No image falls back to the same size check as the no-watermark path.
                    if(points == null){
                        if (CompressVideoUtil.needsCompression(mpinfo)) {
                            runTrim(inputFile,outputFile,mpinfo,points,callback);
                        }else {
                            callback.onTrimmed(inputFile,false,false,false);
                        }
                    }else {
                        // With an image, compression always runs, even for a small file, so the
                        // watermark is handed to the compressor.
                        runTrim(inputFile, outputFile, mpinfo, points, callback);
                    }
                }
                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    callback.onError(ex.getMessage());
                }
            });
        }
    }

    /**
     * Posts to the stored domain's watermark endpoint with the saved cookie and writes the
     * returned bytes to watermark.png in the upload cache. It reports that path, or null whenever
     * there is no image, the request fails or the write fails.
     */
    public static void fetchWatermark(int wmkcp,final UploadCacheCallback callback){
        String cookie = LocalStorageUtils.getString("cookie");
        // A missing or empty cookie, or the device-only cookie, skips the request and reports null
        // on the calling thread.
        if(cookie==null||cookie.isEmpty()||cookie.equals("isdevice=1")){
            callback.onSuccess(null);
            return;
        }
        String domain = LocalStorageUtils.getString("domain");
        String url = domain+"/captcha/watermark";
        // A negative value leaves out the query parameter; 2 gives
        // ".../captcha/watermark?wmkcp=2".
        if(wmkcp>=0){
            url = url +"?wmkcp="+wmkcp;
        }
        RequestParams paramsx = new RequestParams(url);
        paramsx.setMultipart(true);
        paramsx.setMethod(HttpMethod.POST);
        paramsx.setHeader("cookie",cookie);
        Callback.CommonCallback<byte[]> commonCallback = new Callback.CommonCallback<byte[]>() {
            @Override
            public void onSuccess(byte[] result) {
                saveWatermark(result);
            }

            public void saveWatermark(byte[] result){
                // An empty body means the server has no watermark for this request.
                if(result.length==0){
                    callback.onSuccess(null);
                    return;
                }
                // A fixed file name, so each download overwrites the previous image.
                String savepath = InitManager.getUpCachePath()+ File.separator+"watermark.png";

                // The stream is closed in finally, and success is reported only after write and
                // close both succeed.
                try {
                    FileOutputStream outStream = new FileOutputStream(savepath);

                    try {
                        outStream.write(result);
                    } finally {
                        outStream.close();
                    }
                    callback.onSuccess(savepath);
                }catch (Exception e){
                    e.printStackTrace();
                    callback.onSuccess(null);
                }
            }

            // Network errors also report null, so trimVideo goes on without a watermark.
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ex.printStackTrace();
                callback.onSuccess(null);
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        };

        HttpManager httpManager =  x.http();
        // Both timeouts are 50 seconds and must be set before post is called.
        paramsx.setConnectTimeout(50*1000);
        paramsx.setReadTimeout(50*1000);
        httpManager.post(paramsx, commonCallback);
    }

    /**
     * onTrimmed gets the output on success and the original input with failed true on failure;
     * watermarked tells whether a watermark was passed.
     */
    private static void runTrim(String inputFile, final String outputFile, DVideoInfo mpinfo,String watermark, final TrimVideoListener callback) {
        // FFMpegUtil receives the watermark image path, or null, together with the source
        // metadata.
        FFMpegUtil.compressVideo(inputFile, outputFile, mpinfo,watermark,new OnEditorListener() {
            @Override
            public void onSuccess() {
                // Success delivers the encoded output file with processed true.
                callback.onTrimmed(outputFile,false,true,watermark!=null);
            }

            @Override
            public void onFailure() {
                // Failure delivers the untouched input with failed true, so the caller can still
                // use the original.
                callback.onTrimmed(inputFile,true,true,watermark!=null);
            }

            @Override
            public void onProgress(float v) {
                // Only fractions in (0, 1] are used. Zero and values above 1 are ignored.
                if(v>1||v<=0)return;
                float total = 100f;
                // Clips up to 60 s map compression onto 0-50 % of the upload progress and longer
                // ones onto 0-75 %. For example, 0.4 gives 20.0 or 30.0.
                if(currentVideo.getDuration()<=60*1000){
                    total = 50f;
                    v *= total;
                }else {
                    total = 75f;
                    v *= total;
                }
                // Rounds half-up to two decimals, so 33.3333 becomes 33.33.
                v = new BigDecimal(v).setScale(2, RoundingMode.HALF_UP).floatValue();
                UserUtil.updateProgress(v,currentVideo);
            }

            @Override
            public void onFinish() {
                callback.onFinish();
            }
        });
    }

    /**
     * True from the moment trimWithAd starts until its result, its error, a thrown exception or
     * reset().
     */
    private static  boolean trimming = false;
    /**
     * Clears the guard and cancels the running ad trim, so the next trimWithAd call can start.
     */
    public static void reset(){
        trimming = false;
        TrimVideoUtilsAd.cancel();
    }

    /**
     * A call made while another trim runs returns at once and never calls any callback method.
     */
    public static void trimWithAd(final Context context, final String inputFile, String outputFile, final long startMs, final long endMs,DVideoInfo mpinfo, final TrimVideoListener callback) {
        if(trimming)return;
        trimming = true;
        // outputFile names a directory; the trimmed file is written inside it.
        final String outputFileDir = outputFile + "/";
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void runTask() {
                try {
                    // Runs on the executor thread, with startMs and endMs bounding the kept range.
                    TrimVideoUtilsAd.trimVideo(context, new File(inputFile), outputFileDir, startMs, endMs, new OnTrimVideoListener() {
                        @Override
                        public void onTrimStatus(int status) {
                            // Forwards a status code but leaves trimming set; only a result, error
                            // or reset() clears it.
                            callback.onTrimStatus(status);
                        }

                        @Override
                        public void onResultReady(Uri uri) {
                            trimming = false;
                            // Converts the result Uri's path to a real file path. The result is
                            // reported as processed and not watermarked.
                            String path =  FileUtil.getRealPath(uri.getPath(), context);
                            callback.onTrimmed(path,false,true,false);
                        }

                        @Override
                        public void onError(String message) {
                            trimming = false;
                            callback.onError(message);
                        }

                        @Override
                        public void onTrimProgress(int progress) {
                            callback.onProgress(progress);
                        }
                    });

                } catch (Throwable e) {
                    // Clears the guard so later calls are not blocked, logs the error, then hands
                    // it to the default uncaught-exception handler as if the task had thrown.
                    trimming = false;
                    ALog.log(Log.ERROR,"trimvideo",e.getMessage());
                   Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }


    /**
     * Stops the shared decoder that extractThumbs drives.
     */
    public static void releaseFrames(){
        VideoToFrames videoToFrames = VideoToFrames.getInstance();
        videoToFrames.stop();
    }

    /**
     * Decodes thumbnails through the VideoToFrames singleton. The callback and settings are
     * applied to that shared instance, so concurrent calls share it.
     */
    public static void extractThumbs(final Context context, final Uri videoUri, final int totalThumbsCount, final long startPosition, final long endPosition, final float rotation,final int twidth,final int theight, final SingleCallback<Bitmap, Integer> callback) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void runTask() {
                try {
                    VideoToFrames videoToFrames = VideoToFrames.getInstance();
                    try {
                        int width = twidth;
                        int height = theight;
                        // A zero width selects the default thumbnail size (thumbWidth by 60 dp),
                        // and theight is ignored in that case.
                        if(twidth == 0){
                            width = thumbWidth;
                            height = thumbHeight;
                        }
                        videoToFrames.setCallback(callback);
                        videoToFrames.configure(totalThumbsCount, startPosition, endPosition, width, height, rotation);
                        // Decodes from the Uri's path string, so the Uri must carry a file path.
                        videoToFrames.decode(videoUri.getPath());
                    } catch (Throwable th) {
                        // Decode errors are only printed; the callback simply stops receiving
                        // frames.
                        th.printStackTrace();
                    }
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }


    public static void extractThumbsWithRetriever(final Context context, final Uri videoUri, final int totalThumbsCount, final long startPosition, final long endPosition, final float rotation,final int twidth,final int theight, final SingleCallback<Bitmap, Integer> callback) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void runTask() {
                try {
                    MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                    try {
                        mediaMetadataRetriever.setDataSource(context, videoUri);
                        // Positions in ms include both ends: 0-10000 with 6 thumbs steps by 2000.
                        // A count of 1 takes the one frame at startPosition.
                        long interval = (endPosition - startPosition) / Math.max(1, totalThumbsCount - 1);
                        // Emits exactly totalThumbsCount frames in time order.
                        for (long i = 0; i < totalThumbsCount; ++i) {
                            long frameTime = startPosition + interval * i;
                            // We want src frame,thumb_width,thumb_height ;  wo can use BitmapFactory decode src frame size,
                            // then create thumb size by createScaledBitmap;
                            // apparent effiency may lower
                            Bitmap bitmap = mediaMetadataRetriever.getFrameAtTime(frameTime * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);

                            //TODO 裁剪成指定大小
                            callback.onSingleCallback(bitmap, (int) interval);
                        }
                        mediaMetadataRetriever.release();
                    } catch (final IllegalArgumentException e) {
                        // released in finally
                    } catch (final RuntimeException ex) {
                        // released in finally
                    } finally {
                        try {
                            // Runs on every path. A RuntimeException from release is ignored.
                            mediaMetadataRetriever.release();
                        } catch (final RuntimeException ignored) {

                        }
                    }
                } catch (Throwable e) {
                    // Anything that escapes is rethrown unchecked on the executor thread.
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * 获取设备上视频文件
     *
     * @param mContext 上下文
     */
    @SuppressLint("CheckResult")
    public static void loadVideos(final Context mContext,final SimpleCallback simpleCallback) {
        // The query runs on the io scheduler, and the single list is delivered on the main thread.
        Observable.create(new ObservableOnSubscribe<List<VideoInfo>>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<List<VideoInfo>> e) throws Exception {
                List<VideoInfo> videos = new ArrayList<>();
                ContentResolver mContentResolver = mContext.getContentResolver();
                // Sorted newest-modified first over external storage videos.
                Cursor mCursor = mContentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null,
                        null, null, MediaStore.Video.Media.DATE_MODIFIED + " desc");
                if (mCursor != null) {
                    while (mCursor.moveToNext()) {
                        VideoInfo videoInfo = new VideoInfo();

                        long duration = mCursor.getLong(mCursor.getColumnIndex(MediaStore.Video.Media.DURATION));
                        // Rows with zero duration are dropped from the list.
                        if (duration == 0) continue;

                        videoInfo.setDuration(mCursor.getLong(mCursor.getColumnIndex(MediaStore.Video.Media.DURATION)));
                        videoInfo.setPath(mCursor.getString(mCursor.getColumnIndex(MediaStore.Video.Media.DATA)));
                        videoInfo.setCreateTime(mCursor.getString(mCursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED)));
                        videoInfo.setName(mCursor.getString(mCursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME)));
                        videos.add(videoInfo);
                    }
                    mCursor.close();
                }
                // Emits exactly one list, which is empty when the query returns no cursor.
                e.onNext(videos);
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<VideoInfo>>() {

                    @Override
                    public void accept(List<VideoInfo> videoInfos) throws Exception {
                    //加载视频列表
                    if (simpleCallback != null) {
                        simpleCallback.onResult(videoInfos);
                    }
                }
        });

    }

    /**
     * Turns a local path into a file URL for a player and leaves http or https addresses
     * unchanged.
     */
    public static String toPlayableUrl(String path)
    {
        String playurl = path;

        // Null, empty, or shorter than five characters yields an empty string.
        if (TextUtils.isEmpty(playurl) || playurl.length() < 5)
        {
            playurl = "";
        }
        else if (!playurl.substring(0, 4).equalsIgnoreCase("http"))
        {
            playurl = "file://" + playurl;
        }
        return playurl;
    }
}
