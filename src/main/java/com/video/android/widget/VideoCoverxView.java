/*
 * Lets the user choose a video cover time by playing the clip in an embedded ExoPlayer-based
 * player and moving a one-segment window over a thumbnail strip. The host calls
 * setOnCoverVideoListener first, since it builds the player and stores the activity. setVideoUri
 * comes next and hands the URI to that player, then start creates the debouncer and runs the
 * one-time load: duration, segment size, seek bar, thumbnails and player start. Dragging the range
 * bar or scrolling the strip recomputes startPos and endPos, and seeks reach the player through a
 * debouncer while playback is held paused. Finish builds a timestamped PNG path under external
 * storage and asks the activity to produce the cover at startPos, while cancel notifies a static
 * listener shared by every instance.
 */
package com.video.android.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import chuangyuan.ycj.videolibrary.listener.VideoInfoListener;
import chuangyuan.ycj.videolibrary.listener.VideoWindowListener;
import chuangyuan.ycj.videolibrary.video.ExoUserPlayer;
import chuangyuan.ycj.videolibrary.video.VideoPlayerManager;
import chuangyuan.ycj.yjplay.data.Data2Source;

import com.blankj.ALog;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.video.android.butils.callback.SingleCallback;
import com.video.videotrimmer.utils.BackgroundExecutor;
import com.video.android.butils.thread.UiThreadExecutor;
import com.video.android.features.trim.VideoCoverxActivity;
import com.video.android.features.trim.VideoTrimmerxAdapter;
import com.video.android.interfaces.CoverVideoListener;
import com.video.android.models.DVideoInfo;
import com.video.android.utils.TrimVideoUtil;
import com.video.android.utils.TrimVideoxUtil;
import com.video.android.utils.VideoUtil;
import com.video.videotrimmer.utils.TrimVideoUtilsAd;
import com.tellazo.cn.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import utils.Debouncer;
import utils.DoubleClickUtil;

public class VideoCoverxView extends FrameLayout {

    /**
     * Static, so one listener is shared by all instances. It is assigned in
     * setOnCoverVideoListener and cleared in release.
     */
    public static CoverVideoListener coverListener;

    private static final String TAG = VideoCoverxView.class.getSimpleName();

    private Context context;

    private RecyclerView framesRecycler;
    private LinearLayout seekBarLayout;
    private TextView tipView;
    private RelativeLayout surfaceLayout;

    /**
     * Read from TrimVideoxUtil.thumbAreaWidth when the view is constructed.
     */
    private int frameWidth = TrimVideoxUtil.thumbAreaWidth;
    private float pixelScale;
    private float timeScale;
    private Uri videoUri;
    private String coverDir;
    private VideoCoverxActivity activity;
    private VideoTrimmerxAdapter adapter;
    private ExoUserPlayer player;
    private RangeSeekBarxView seekBar;

    private float videoDuration = 0;
    /**
     * Set from outside through setRestoreState and consumed once by resumePlayback.
     */
    private boolean restoreState = false;

    private long startPos;
    private long endPos;
    /**
     * Upper bound for cover positions, taken from TrimVideoUtilsAd.getLastSampleTime in
     * setVideoUri. Debounced seeks and the start chosen with the bar are clamped to it.
     */
    private long maxCoverPos;
    private int scrollThreshold;
    private int lastScrollX;

    private boolean userScrolled;
    /**
     * Time offset produced by scrolling the strip. The range bar's values are added to it to get
     * absolute positions.
     */
    private long scrollOffset = 0;
    /**
     * Length of the selection window, fixed at duration / thumbCount in updateScales.
     */
    private long segmentLength = 0;
    private Handler handler;
    private DVideoInfo videoInfo = null;
    private Debouncer<Integer> debouncer;
    /**
     * Latest clamped seek target. It is read only when the debounce tick fires.
     */
    private long seekTarget;
    /**
     * Gate for onDebounceTick. It is true only during a bar drag or a strip scroll away from the
     * rest position.
     */
    private boolean seeking;
    private int thumbCount;

    /**
     * Counts setVideoUri calls. updateScales builds the seek bar only when it is exactly 1.
     */
    private int loadCount = 0;
    private boolean isClip = false;
    private boolean prepared = false;
    /**
     * Raised by a player error so that the next onPlayStart re-seeks to startPos. It is cleared by
     * that seek or when playback ends.
     */
    private boolean pendingSeek = false;
    /**
     * Raised when pausePlayback finds the player not playing; onPlayStart clears it.
     */
    private boolean pendingPlay = false;


    /**
     * Only the first call acts, because later calls find the debouncer built. The activity, player
     * and URI must already be set, since the debouncer uses the activity and onPrepared reads the
     * URI and starts the player.
     */
    public void start() {
        if (debouncer == null) {
            debouncer = new Debouncer<>(activity)
                    .setDelay(100)
                    .setConsumer(new Debouncer.Consumer<Integer>() {
                        @Override
                        public void accept(Integer integer) {
                            onDebounceTick();
                        }
                    });
            onPrepared(null);
        }
    }



    public VideoCoverxView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The Handler is bound to the constructing thread's looper and later carries progressTask.
        this.handler = new Handler();
        initView(context);

    }

    public VideoCoverxView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void initView(Context context) {
        this.context = context;

        // Inflating with attachToRoot true makes the layout's views children of this FrameLayout,
        // so the findViewById calls below can find them.
        LayoutInflater.from(context).inflate(R.layout.video_coverx_view, this, true);
        surfaceLayout = findViewById(R.id.layout_surface_view);
        seekBarLayout = findViewById(R.id.seekBarLayout);
        tipView = findViewById(R.id.video_shoot_tip);
        framesRecycler = findViewById(R.id.video_frames_recyclerView);
        framesRecycler.setLayoutManager(new LinearLayoutManager(this.context, LinearLayoutManager.HORIZONTAL,
                false));
        adapter = new VideoTrimmerxAdapter(this.context);
        framesRecycler.setItemAnimator(new NoAlphaItemAnimator());
        framesRecycler.setAdapter(adapter);
        framesRecycler.addOnScrollListener(scrollListener);

        bindListeners();
    }


    private void updateScales() {

        startPos = 0;
        thumbCount = TrimVideoxUtil.thumbCount ;
        int defaultWidth = frameWidth;
        // Long division: a duration of 10000 over 10 thumbnails gives a window of 1000, so endPos
        // becomes 1000. A thumbCount of 0 would throw ArithmeticException.
        segmentLength = (long) videoDuration / thumbCount;
        endPos = startPos + segmentLength;

        // On the first URI the seek bar is created, wired and added with the window as its
        // selection, and the strip gets its decoration. On later URIs an existing bar is reset to
        // the new window and the player seeks back to the start. If setVideoUri ran twice before
        // the first load, loadCount is already 2 while seekBar is still null, so neither branch
        // runs.
        if (loadCount==1) {
            framesRecycler.addItemDecoration(new SpacesItemDecoration2(TrimVideoxUtil.handleWidth, thumbCount));
            seekBar = new RangeSeekBarxView(context, startPos, (long) videoDuration);
            seekBar.setSelectedMinValue(startPos);
            seekBar.setSelectedMaxValue(endPos);
            seekBar.setStartEndTime(startPos, endPos);
            seekBar.setMinShootTime(segmentLength-1);
            seekBar.setNotifyWhileDragging(true);
            seekBar.setOnRangeSeekBarChangeListener(rangeListener);
            seekBarLayout.addView(seekBar);
        } else if (seekBar!=null){
            seekBar.resetRange(startPos, endPos);
            seekBar.setSelectedMinValue(startPos);
            seekBar.setSelectedMaxValue(endPos);
            seekBar.setStartEndTime(startPos,endPos);
            seekBar.invalidate();
            seekToStart();
        }

        // pixelScale is time per pixel of the thumbnail area (14000 over 700 gives 20). timeScale
        // is pixels per unit of the window, here frameWidth / segmentLength, which becomes
        // infinite in float arithmetic when the window is 0.
        pixelScale = videoDuration * 1.0f / defaultWidth * 1.0f;
        timeScale = frameWidth * 1.0f / (endPos - startPos);

    }

    public void setVideoUri(Uri videoURI,boolean isClip) {
        // The player must already exist, which setOnCoverVideoListener ensures. This call count
        // drives the seek bar branch in updateScales.
        loadCount++;
        this.isClip = isClip;
        startPos = 0;
        endPos = 0;
        if (adapter != null) {
            adapter.clearThumbnails();
        }
        videoUri = videoURI;
        player.setPlayUri(videoUri);
        tipView.setText("拖动选择封面");
        String videoPath = videoURI.getPath();

        maxCoverPos = TrimVideoUtilsAd.getLastSampleTime(videoPath);
    }
    private void loadThumbs(Context context, Uri videoUri, int totalThumbsCount, long startPosition, long endPosition){
        // Width and height 0 are passed here, and the rotation comes from videoInfo, so this only
        // runs after onPrepared has read the video info. Each bitmap is queued to the UI thread
        // before the adapter appends it.
        TrimVideoUtil.extractThumbs(context, videoUri, totalThumbsCount, startPosition, endPosition, videoInfo.getRotation(), 0, 0, new SingleCallback<Bitmap, Integer>() {
            @Override
            public void onSingleCallback(final Bitmap bitmap, Integer interval) {
                UiThreadExecutor.runTask("", new Runnable() {
                    @Override
                    public void run() {
                        adapter.addThumbnail(bitmap);
                    }
                }, 0L);
            }

        });
    }



    private void notifyCancel() {
        // Uses the static listener, which is null until setOnCoverVideoListener runs and again
        // after release clears it.
        coverListener.onFinish();
    }




    private void onPrepared(MediaPlayer mp) {
        if (!prepared) {
            prepared = true;
            // The info must be read before updateScales, which needs the duration, and before
            // loadThumbnails, which needs the rotation. The reported duration is divided by 1000,
            // and the window and seek positions use that unit.
            videoInfo = VideoUtil.readVideoInfo(videoUri.getPath());
            videoDuration = (float) (videoInfo.getDuration() / 1000.0);
            ALog.i("video length:" + videoDuration);
            updateScales();
            // On API 22 and lower, the sync frame closest to time 0 is fetched with
            // MediaMetadataRetriever and set as the player view's background. Any exception from
            // release is only printed.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(videoUri.getPath());
                Bitmap bmp = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                try {
                    retriever.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                player.getVideoPlayerView().setBackground(new BitmapDrawable(getResources(), bmp));
            }
            loadThumbnails();
            // Every onPlayStart callback pauses the player again, so playback started here does
            // not keep running.
            player.startPlayer();
        }

    }

    private void loadThumbnails() {
        loadThumbs(context, videoUri, thumbCount, 0, (long) videoDuration);
    }

    private void togglePlay() {
        // Flips between play and pause; it is wired to the player's play click.
        if (player.isPlaying()) {
           player.setStartOrPause(false);
        } else {
           player.setStartOrPause(true);
        }
    }



    /**
     * Used when a new video replaces the window. It leaves the player paused at the window start.
     */
    public void seekToStart() {
        player.seekTo(startPos);
        player.setStartOrPause(false);
    }

    /**
     * Resumes only once after setRestoreState(true), then clears the flag so a second call does
     * nothing.
     */
    public void resumePlayback() {
        if (restoreState) {
            player.setStartOrPause(true);
            restoreState = false;
        }
    }

    public void pausePlayback() {

        // When the player is not playing, only pendingPlay is raised. onPlayStart clears it and
        // pauses in any case.
        if (player.isPlaying()) {
            player.setStartOrPause(false);
        } else {
            pendingPlay = true;
        }

    }



    private final RangeSeekBarxView.OnRangeSeekBarChangeListener rangeListener = new RangeSeekBarxView.OnRangeSeekBarChangeListener() {
        @Override
        public void onRangeSeekBarValuesChanged(RangeSeekBarxView bar, long minValue, long maxValue, int action, boolean isMin,
                      RangeSeekBarxView.Thumb pressedThumb) {
            // The bar reports times relative to the scrolled strip, so scrollOffset is added: an
            // offset of 2000 and a min of 500 give a start of 2500 and, with a 1000 window, an end
            // of 3500. endPos is computed before the clamp, so with maxCoverPos 2400 the start
            // becomes 2400 while the end stays 3500.
            startPos = scrollOffset + minValue;
            endPos = startPos + segmentLength;

            if (startPos > maxCoverPos) {
                startPos = maxCoverPos;
            }

            // Down pauses without seeking. Move turns seeking on and debounces a seek to whichever
            // edge is dragged. Up seeks straight to the start without the debouncer, then pauses.
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    seeking = false;
                    player.setStartOrPause(false);
                    break;
                case MotionEvent.ACTION_MOVE:
                    seeking = true;
                    scheduleSeek((int) (pressedThumb == RangeSeekBarxView.Thumb.MIN ?
                            startPos : endPos));
                    seekBar.setStartEndTime(startPos,endPos);
                    break;
                case MotionEvent.ACTION_UP:
                    seeking = false;
                    player.seekTo((int) startPos);
                    seekBar.setStartEndTime(startPos, endPos);
                    player.setStartOrPause(false);
                    break;
                default:
                    break;
            }
        }
    };


    public void setOnCoverVideoListener(VideoCoverxActivity onCoverVideoListener) {
        // Assigned through this, but the field is static, so the newest caller replaces the
        // listener for every instance. The player is built here, so this call has to come before
        // setVideoUri and start.
        this.coverListener = onCoverVideoListener;
        this.activity = onCoverVideoListener;
        // The builder gets the activity and the video_loader view id. Gestures are turned off and
        // play clicks are routed to togglePlay.
        player =  new VideoPlayerManager.Builder(activity, 1, R.id.video_loader).setDataSource(new Data2Source(activity)).setPlayerGestureOnTouch(false).setOnPlayClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlay();
            }
        }).addOnWindowListener(new VideoWindowListener() {
            @Override
            public void onCurrentIndex(int currentIndex, int windowCount) {
                // Window index 0 hides the controller; any other index shows it.
                if (currentIndex==0) {
                    Log.d(TAG,"setOnWindowListener:"+currentIndex);
                    player.hideControllerView(true);
                }else {
                    player.showControllerView(false);
                }
            }
        }).create();

        VideoPlayerManager.getInstance().serEnableHintGPRS(true);
        player.setSeekBarSeek(false);
        player.hideControllerView(false);
        // Whenever the control view becomes visible it is hidden again, which keeps the controls
        // off screen.
        player.getVideoPlayerView().getPlaybackControlView().setVisibilityListener(new PlayerControlView.VisibilityListener() {
            @Override
            public void onVisibilityChange(int visibility) {
                if (visibility!= View.GONE) {
                    player.hideControllerView(false);
                    player.getVideoPlayerView().getPlaybackControlView().hide();
                }
            }
        });

        player.addVideoInfoListener(new VideoInfoListener() {
            @Override
            public void onPlayStart(long currPosition) {
                // After an error, the next start re-seeks to startPos, provided the start is past
                // 0. Every start ends with a pause, holding the frame for cover selection.
                if (pendingSeek && startPos > 0) {
                    pendingSeek = false;
                    pendingPlay = false;
                    player.seekTo(startPos);
                } else if (pendingPlay) {
                    pendingPlay = false;
                }
                player.setStartOrPause(false);
            }

            @Override
            public void onLoadingChanged() {
            }

            @Override
            public void onPlayerError(@Nullable ExoPlaybackException error) {
                pendingSeek = true;
            }

            @Override
            public void onPlayEnd() {
                pendingSeek = false;
            }

            @Override
            public void isPlaying(boolean play) {

            }
        });


    }

    private void bindListeners() {
        findViewById(R.id.cancelBtn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each button first goes through DoubleClickUtil.preventRepeatClick with 1000
                // before acting.
                DoubleClickUtil.preventRepeatClick(view, 1000);
                notifyCancel();
            }
        });
        findViewById(R.id.finishBtn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                DoubleClickUtil.preventRepeatClick(view, 1000);
                onFinish();
            }
        });
    }

    private void onFinish() {
        String  videoPath = videoUri.getPath();
        // If getVideoCoverPath returns null, string concatenation yields a path starting with the
        // text "null".
        String coverdir = getVideoCoverPath();
        // Locale.US keeps the digits ASCII. Two finishes within the same second produce the same
        // file name.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String coverPath = coverdir + File.separator + timeStamp + ".png";

        File coverFile = new File(coverPath);
        coverFile.getParentFile().mkdirs();

        // Near the end of the video, clamp the cover time to the last sample time
        if (videoDuration - startPos < 500 && maxCoverPos < startPos) {
            // Example: a duration of 10000, a start of 9700 and a maxCoverPos of 9600 meet both
            // conditions, so the cover is taken at 9600.
            startPos = maxCoverPos;
        }
        // The activity produces the cover; this view only supplies the source path, the target
        // path and the time.
        activity.sendCoverRequest(videoPath, coverPath, startPos);
    }


    public void clearCache() {
        TrimVideoUtil.reset();
    }

    private String getVideoCoverPath() {
        // Computed lazily and cached. If external storage reports no directory, it stays null and
        // is tried again on the next call.
        if (coverDir == null) {
            String sdCardPath = null;
            File file = Environment.getExternalStorageDirectory();
            if (file != null) {
                sdCardPath = file.getAbsolutePath();
                coverDir = sdCardPath + "/sampleapp/cover";
            }
        }
        return coverDir;
    }


    private void scheduleSeek(long msec) {
        // A target past the cap is replaced by the cap: 5000 with a maxCoverPos of 4800 becomes
        // 4800. The debouncer comes from start, so start must have run.
        if (msec > maxCoverPos) {
            seekTarget = maxCoverPos;
        }else{
            seekTarget = msec;
        }
        debouncer.debounce(1);
    }

    private void onDebounceTick() {
        // A tick outside a drag or scroll, or while the player is not ready, is dropped and not
        // retried.
        if (seeking &&  player.getPlayer().getPlaybackState()==Player.STATE_READY) {
            player.seekTo((int) seekTarget);
        }

    }

    private boolean getRestoreState() {
        return restoreState;
    }

    public void setRestoreState(boolean shouldRestore) {
        this.restoreState = shouldRestore;
    }

    private int computeScrollX() {
        LinearLayoutManager layoutManager = (LinearLayoutManager) framesRecycler.getLayoutManager();
        int pos = layoutManager.findFirstVisibleItemPosition();
        View firstVisibleChildView = layoutManager.findViewByPosition(pos);
        if (firstVisibleChildView == null) {
            return 0;
        }
        int itemWidth = firstVisibleChildView.getWidth();
        return (pos) * itemWidth - firstVisibleChildView.getLeft();
    }

    private void checkLoop() {
        // Each run either jumps back to startPos when playback reaches endPos, which ends the
        // chain, or posts progressTask again with no delay to check once more.
        long pos = player.getCurrentPosition();
        if (pos >= endPos) {
            player.seekTo(startPos);
        } else {
            handler.post(progressTask);
        }
    }


    private Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            checkLoop();
        }
    };
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            Log.d(TAG, "newState = " + newState);

        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

            super.onScrolled(recyclerView, dx, dy);
            // Cleared first so that an early return on the threshold leaves seeking off. It is
            // raised again only for a scroll handled away from the rest position.
            seeking = false;
            final int scrollX = computeScrollX();
            if (Math.abs(lastScrollX - scrollX) < scrollThreshold) {
                userScrolled = false;
                return;
            } else {
                userScrolled = true;
            }

            // At the rest position (scrollX equal to minus handleWidth) the offset is 0 and the
            // window comes straight from the bar.
            if (scrollX == -TrimVideoxUtil.handleWidth) {
                scrollOffset = 0;
                startPos = seekBar.getSelectedMinValue();
                endPos = seekBar.getSelectedMaxValue();
                seekBar.setStartEndTime(startPos, endPos);
            } else {
                seeking = true;
                // With pixelScale 20, handleWidth 30 and scrollX 70, the offset is 20 * (30 + 70)
                // = 2000, so a bar selection of 500 to 1500 becomes a window of 2500 to 3500. This
                // needs the seek bar built by updateScales.
                scrollOffset = (long) (pixelScale * (TrimVideoxUtil.handleWidth + scrollX));
                startPos = seekBar.getSelectedMinValue() + scrollOffset;
                endPos = seekBar.getSelectedMaxValue() + scrollOffset;
                Log.d(TAG, "onScrolled >>>> mLeftProgressPos = " + startPos);
                Log.d(TAG, "onScrolled >>>> mRightProgressPos = " + endPos);
                // Pausing before the debounced seek keeps playback from running on past the new
                // window start.
                if (player.isPlaying()) {
                    player.setStartOrPause(false);
                }
                scheduleSeek(startPos);
                seekBar.setStartEndTime(startPos, endPos);
                seekBar.invalidate();
            }
            lastScrollX = scrollX;
        }
    };




    /**
     * Public and created lazily by getDialog; release dismisses it if it exists.
     */
    public Dialog loadingDialog =null;

    private Dialog getDialog() {
        if (loadingDialog == null) {
            // Full-screen translucent dialog with no title; setCancelable(false) stops the back
            // key from dismissing it.
            loadingDialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
            loadingDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            loadingDialog.setContentView(R.layout.loading);
            loadingDialog.setCancelable(false);
        }

        return loadingDialog;
    }



    public void release() {
        // Needs the player, so release must come after setOnCoverVideoListener. The executor calls
        // use the same task id as the thumbnail posts, so queued posts are cancelled as well.
        player.onDestroy();
        BackgroundExecutor.cancelAll("", true);
        UiThreadExecutor.cancelAll("");
        if (loadingDialog!=null) {
            loadingDialog.dismiss();
        }
        // Drops the static reference to this view's activity, unless a newer one has set its own.
        if (coverListener == activity) {
            coverListener = null;
        }
    }



}
