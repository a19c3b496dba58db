/*
 * Lets the user pick a cover image for a video from a horizontal strip of frame thumbnails,
 * showing the chosen frame in a zoomable preview. The host calls setVideoCoverActivity and
 * setVideoUri before start. start builds the debouncer from the activity, then runs the one-time
 * load: it reads the URI's path, sizes the strip, shows a first frame and extracts seven
 * thumbnails. Each extracted bitmap is posted to the UI thread and appended to the adapter.
 * Tapping a thumbnail caches it as the selection; finish saves that bitmap and hands its path to
 * the activity, while cancel, a missing selection or a failed save makes the activity cancel and
 * finish.
 */
package com.video.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.ALog;
import com.picture.lib.photoview.PhotoView;
import com.video.android.butils.callback.SingleCallback;
import com.video.videotrimmer.utils.BackgroundExecutor;
import com.video.android.butils.thread.UiThreadExecutor;
import com.video.android.features.trim.OnRecyclerItemClickListener;
import com.video.android.features.trim.VideoCoverActivity;
import com.video.android.features.trim.VideoCoverAdapter;
import com.video.android.models.DVideoInfo;
import com.video.android.utils.TrimVideoUtil;
import com.video.android.utils.VideoUtil;
import com.tellazo.cn.R;

import java.util.List;

import utils.BitmapUtil;
import utils.Debouncer;

public class VideoCoverView extends FrameLayout {

    private static final String TAG = VideoCoverView.class.getSimpleName();

    private Context context;

    private RecyclerView framesRecycler;
    private LinearLayout seekBarLayout;
    private TextView tipView;
    private RelativeLayout surfaceLayout;
    private PhotoView previewImage;

    /**
     * Read when the view is constructed, so later changes to TrimVideoUtil.thumbAreaWidth do not
     * affect this view.
     */
    private int frameWidth = TrimVideoUtil.thumbAreaWidth;
    private float pixelScale;
    private float timeScale;
    private Uri videoUri;
    private VideoCoverActivity activity;
    private VideoCoverAdapter adapter;

    private float videoDuration = 0;
    private long startPos;
    private long endPos;
    private int thumbCount;
    private int lastScrollX;

    private boolean prepared = false;
    private boolean userScrolled;
    private long scrollOffset = 0;
    private long segmentLength = 0;
    private Handler handler;
    private DVideoInfo videoInfo = null;
    private Debouncer<Integer> debouncer;
    private long seekPosition;
    private boolean scrolling;
    private int scrollThreshold;
    /**
     * Set only when a thumbnail is tapped. It stays null after loading even though a preview frame
     * is shown, so finishing without a tap cancels instead of saving.
     */
    private Bitmap cachedBitmap = null;
    /**
     * One-shot guard for onPrepared. Nothing here resets it, so a later setVideoUri clears the
     * strip but does not start a new load.
     */
    private boolean loading = false ;


    /**
     * Only the first call acts, since later calls find the debouncer already built. The activity
     * must be set first because the debouncer is created from it, and the URI too, because
     * onPrepared reads its path.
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
            // onPrepared ignores its MediaPlayer argument, so null is passed. The video info read
            // and the first-frame extraction then run on the caller's thread.
            onPrepared(null);
        }
    }



    public VideoCoverView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.handler = new Handler();
        initView(context);
    }

    /**
     * XML inflation calls this two-argument form; it delegates with defStyleAttr 0.
     */
    public VideoCoverView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void initView(Context context) {
        this.context = context;
        // Inflating with attachToRoot true makes the layout's views children of this FrameLayout,
        // which is why the findViewById calls below can locate them.
        LayoutInflater.from(context).inflate(R.layout.video_cover_view, this, true);
        surfaceLayout = findViewById(R.id.layout_surface_view);
        previewImage = findViewById(R.id.preview_image);
        seekBarLayout = findViewById(R.id.seekBarLayout);
        tipView = findViewById(R.id.video_shoot_tip);
        framesRecycler = findViewById(R.id.video_frames_recyclerView);
        framesRecycler.setLayoutManager(new LinearLayoutManager(this.context, LinearLayoutManager.HORIZONTAL,
                false));
        // The adapter has to exist before bindListeners runs, because that method registers the
        // thumbnail click listener on it.
        adapter = new VideoCoverAdapter(this.context);
        framesRecycler.setItemAnimator(new NoAlphaItemAnimator());
        framesRecycler.setAdapter(adapter);
        framesRecycler.addOnScrollListener(scrollListener);

        bindListeners();
    }


    private void updateScales() {

        startPos = 0;
        // Both sides of the 16*1000 split produce the same result: seven thumbnails and an end
        // position equal to the whole duration.
        if (videoDuration < 16*1000) {
            thumbCount = 7;
            endPos = (long) videoDuration;
        } else {
            thumbCount = 7;
            endPos = (long) videoDuration;
        }
        // A new decoration is added on every call, so this relies on updateScales running once per
        // view, as the loading guard in onPrepared ensures.
        framesRecycler.addItemDecoration(new SpacesItemDecoration2(TrimVideoUtil.handleWidth, thumbCount));

        // pixelScale is duration per pixel of the thumbnail area: a duration of 14000 over a
        // frameWidth of 700 gives 20.
        pixelScale = videoDuration * 1.0f / frameWidth * 1.0f;
        // timeScale is the inverse over the start-to-end span: 700 / 14000 = 0.05. A zero duration
        // makes that span 0, and because the division is done in float, timeScale becomes infinite
        // rather than throwing.
        timeScale = frameWidth * 1.0f / (endPos - startPos);

    }

    public void setVideoUri(Uri videoURI) {
        // Resets positions and empties the strip so thumbnails of a previous video do not mix with
        // the new ones. The URI is only stored here and is read later by onPrepared.
        scrollOffset = 0;
        startPos = 0;
        endPos = 0;
        if (adapter != null) {
            adapter.clearBitmaps();
        }
        videoUri = videoURI;
    }
    // set video start and end, such as now we edit 3s video to 1s  then startPosition = 1s , endPosition = 2s
    private void loadThumbs(Context context, Uri videoUri, int totalThumbsCount, long startPosition, long endPosition) {
        // Rotation comes from videoInfo, so this must run after onPrepared has read it. Each
        // callback's bitmap is queued onto the UI thread before the adapter appends it, so the
        // strip fills in callback order.
        int height=-1;
        TrimVideoUtil.extractThumbsWithRetriever(context, videoUri, totalThumbsCount, startPosition, endPosition, videoInfo.getRotation(), -1, height, new SingleCallback<Bitmap, Integer>() {
            @Override
            public void onSingleCallback(final Bitmap bitmap, Integer interval) {
                UiThreadExecutor.runTask("", new Runnable() {
                    @Override
                    public void run() {
                        adapter.addBitmap(bitmap);
                    }
                }, 0L);
            }

        });
    }



    private void onCancel() {
        this.activity.cancelAndFinish();
    }


    /**
     * One-shot, guarded by loading. updateScales must run before loadThumbnails because it sets
     * thumbCount.
     */
    private void onPrepared(MediaPlayer mp) {
        if (!loading) {
            loading = true;
            // Must come first: updateScales depends on the duration taken from videoInfo, and
            // loadThumbs on the rotation stored in it.
            videoInfo = VideoUtil.readVideoInfo(videoUri.getPath());
            // The duration reported by videoInfo is divided by 1000 before use. The 16*1000 check
            // and all positions below work in that resulting unit.
            videoDuration = (float) (videoInfo.getDuration() / 1000.0);
            ALog.i("video length:" + videoDuration);
            updateScales();
            Bitmap bitmap = BitmapUtil.extractVideoFrame(videoUri.getPath());
            previewImage.setImageBitmap(bitmap);
            loadThumbnails();
        }
    }
    private void loadThumbnails() {
        loadThumbs(context, videoUri, thumbCount, 0, (long) videoDuration);
    }

    public void setVideoCoverActivity(VideoCoverActivity coverActivity) {
        this.activity = coverActivity;
    }

    private void bindListeners() {
        findViewById(R.id.cancelBtn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onCancel();
            }
        });
        findViewById(R.id.finishBtn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                finishSelection();
            }
        });
        adapter.setOnItemClickListener(new OnRecyclerItemClickListener() {
            @Override
            public void onItemClick(int position, List<Bitmap> bitmaps) {
                // The tapped bitmap becomes both the preview and the selection that
                // finishSelection saves.
                Bitmap bitmap = bitmaps.get(position);
                cachedBitmap = bitmap;
                previewImage.setImageBitmap(bitmap);
            }
        });
    }

    private void finishSelection() {

        // Three outcomes: a selection that saves returns its path, while a failed save (null path)
        // or no selection at all cancels the activity.
        if (cachedBitmap != null) {
            String path = BitmapUtil.saveCover(cachedBitmap);
            if (path != null) {
                activity.returnCoverPath(path);
            } else {
                activity.cancelAndFinish();
            }
        } else {
            activity.cancelAndFinish();
        }
    }


    private void scheduleSeek(long msec) {
        // Targets at or beyond the duration are dropped. Otherwise the target is stored and the
        // debouncer is triggered. The debouncer is created in start, so this relies on start
        // having run.
        if (msec >= videoDuration) {
           return;
        }
        seekPosition = msec;
        debouncer.debounce(1);
    }

    private void onDebounceTick() {
        if (!userScrolled) {

        }
    }

    /**
     * Converts the first visible item into a pixel offset, assuming every item has the first one's
     * width: item 3 of width 100 whose left edge sits at -40 gives 3 * 100 + 40 = 340. With no
     * laid-out child, such as an empty strip, it returns 0.
     */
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


    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            Log.d(TAG, "newState = " + newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

            super.onScrolled(recyclerView, dx, dy);

            // Cleared on every scroll event and set again only when a move away from the rest
            // position is handled, so it reflects the latest event alone.
            userScrolled = false;
            final int scrollX = computeScrollX();
            // lastScrollX only advances past this check, so small moves add up until they exceed
            // scrollThreshold pixels.
            if (Math.abs(lastScrollX - scrollX) < scrollThreshold) {
                scrolling = false;
                return;
            } else {
                scrolling = true;
            }

            // A scrollX of exactly minus handleWidth is treated as the strip's rest position: the
            // segment length drops to 0 and no seek is scheduled.
            if (scrollX == -TrimVideoUtil.handleWidth) {
                segmentLength = 0;
            } else {
                userScrolled = true;
                // Converts pixels to time through pixelScale: with pixelScale 20, handleWidth 30
                // and scrollX 170, segmentLength is 20 * (30 + 170) = 4000. The seek below targets
                // startPos, not this value.
                segmentLength = (long) (pixelScale * (TrimVideoUtil.handleWidth + scrollX));
                Log.d(TAG, "onScrolled >>>> mLeftProgressPos = " + startPos);
                Log.d(TAG, "onScrolled >>>> mRightProgressPos = " + endPos);
                scrollOffset = startPos;
                scheduleSeek(startPos);
            }
            lastScrollX = scrollX;
        }
    };


    public void release() {
        // Dropping the selection means a later finish cancels. cancelAll is then called with the
        // same task id that loadThumbs uses for its UI posts, so thumbnail posts still queued are
        // included.
        cachedBitmap = null;
        BackgroundExecutor.cancelAll("", true);
        UiThreadExecutor.cancelAll("");
    }


}
