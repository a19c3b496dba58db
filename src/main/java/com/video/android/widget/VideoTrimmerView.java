/*
 * Implements a video trimming widget: it plays a video, shows a horizontally scrolling strip of
 * thumbnails under a two-handle range bar, and keeps a selected span startMs..endMs and a moving
 * progress marker in step with playback. The host must call setOnTrimVideoListener first, since it
 * builds the player, then setVideo, then initPlayer, which reads the video length, derives the
 * millisecond-to-pixel scale, builds the range bar and queues thumbnail extraction on a background
 * worker thread. Scrolling the strip and dragging the handles both rewrite startMs and endMs
 * through scrollOffsetMs. A large enough range change rescales the strip so the new span fills the
 * visible area, regenerates thumbnails and scrolls back to the selection. Many flags
 * (isRefreshing, isDragging, isUserPaused, pendingResume, playRequested) are shared between
 * listeners, handler runnables and the animator, so the order in which they are set matters.
 */
package com.video.android.widget;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import chuangyuan.ycj.videolibrary.listener.VideoInfoListener;
import chuangyuan.ycj.videolibrary.listener.VideoWindowListener;
import chuangyuan.ycj.videolibrary.video.ExoUserPlayer;
import chuangyuan.ycj.videolibrary.video.VideoPlayerManager;
import chuangyuan.ycj.yjplay.data.DataSource;

import com.blankj.ALog;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.video.VideoHandle.OnEditorListener;
import com.video.android.butils.DateUtil;
import com.video.android.butils.UnitConverter;
import com.video.android.butils.callback.SingleCallback;
import com.video.videotrimmer.utils.BackgroundExecutor;
import com.video.android.butils.thread.UiThreadExecutor;
import com.video.android.features.trim.VideoTrimmerActivity;
import com.video.android.features.trim.VideoTrimmerAdapter;
import com.video.android.interfaces.TrimVideoListener;
import com.video.android.models.DVideoInfo;
import com.video.android.utils.TrimVideoUtil;
import com.video.android.utils.VideoUtil;
import com.video.videotrimmer.utils.TrimVideoUtilsAd;
import com.tellazo.cn.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import utils.Debouncer;
import utils.DoubleClickUtil;
import utils.LocalStorageUtils;
import utils.TimeUtils;
import utils.video.VideoToFrames;

/**
 * Times are held in milliseconds as longs, except totalDuration, a double that is compared against
 * millisecond constants throughout; pixel positions on the strip come from msPerPixel and
 * pixelsPerMs, which initRange and applyRangeChange recompute together.
 */
public class VideoTrimmerView extends FrameLayout {
  private static final String TAG = VideoTrimmerView.class.getSimpleName();
  private Context context;

  //页面布局对象,播放器
  private RelativeLayout surfaceLayout;
  private ImageView playIcon;
  private RecyclerView framesRecyclerView;
  private VideoTrimmerAdapter adapter;
  private RangeSeekBarView rangeSeekBar;
  private LinearLayout seekBarLayout;
  private ImageView positionIcon;

  //处理视频滑动变量对象
  private Handler handler = new Handler();
  private Handler scrollHandler = new Handler();
  private Handler progressHandler = new Handler();
  private Handler idleHandler = new Handler();
  public Dialog dialog = null;

  private ExoUserPlayer player;

  private Uri videoUri;
  private TrimVideoListener trimListener;
  private String trimmedDir;

  private DVideoInfo videoInfo = null; //获取视频信息对象
  private VideoTrimmerActivity activity; //页面对象

  //视频缩略图绘制的参数,为px级
  private double totalDuration = 0.0;
  /**
   * Static, so every instance shares the last value computed; init resets it to 0, and initRange
   * and applyRangeChange recompute it from totalDuration and windowDuration.
   */
  public static int thumbsCount;
  private int thumbAreaWidth = TrimVideoUtil.thumbAreaWidth;
  /**
   * Width of the final thumbnail, which takes whatever strip width is left after all other
   * thumbnails are drawn at full TrimVideoUtil.thumbWidth.
   */
  public static double lastThumbWidth = TrimVideoUtil.thumbWidth;
  public static int rightShadowWidth = TrimVideoUtil.RECYCLER_VIEW_PADDING;
  private SpacesItemDecoration2 spacesDecoration = null; //处理缩略图间距的对象
  private RecyclerViewNoBugLinearLayoutManager layoutManager = null; //处理缩略图滑动的对象
  private TextView shootTip, priceTv; //提示文字, 价格
  private TextView leftShadow, rightShadow;

  //录制视频相隔毫秒, 记录视频变量的状态
  private long startMs = 0; //开始时间点
  private long endMs = 0; //结束时间点
  private long maxDuration; //最大拍摄时长
  private long minDuration; //最小拍摄时长
  /**
   * Length of video that the visible thumb area spans; thumbAreaWidth pixels always stand for
   * windowDuration milliseconds, so changing it rescales the whole strip.
   */
  private long windowDuration;
  /**
   * Records which handle ended the last rescaling drag; applyRangeChange reads it to decide
   * whether a short selection is aligned to the left or the right of the window.
   */
  private RangeSeekBarView.Thumb pressedThumb = RangeSeekBarView.Thumb.MIN;

  private boolean isPositionTouching, isDragging = false; //判断是否在触摸进度icon,是否在拖拽状态
  private boolean isLoadingThumbs = false; //判断是否在加载缩略图
  private boolean restoring = false;
  /**
   * Left limit, in video time, for dragging the progress marker; seekToTouch turns it into a pixel
   * bound through scrollOffsetMs and pixelsPerMs.
   */
  private long seekBaseMs = 0; //进度icon可拖拽的起始时间点
  private long seekTargetMs; //跳转到用户想看的视频指定位置

  private Debouncer<Integer> debouncer; //防抖动
  private boolean isReady = false;
  /**
   * Counts calls to setVideo, initRange and applyRangeChange. initRange creates the range bar only
   * when the count is exactly 1, which holds when the first setVideo has run and nothing else has
   * incremented it yet.
   */
  private int loadCount = 0; //加载次数
  private boolean isClip = false;

  public VideoTrimmerView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public VideoTrimmerView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context);
  }

  /**
   * Runs once from the constructor: inflates the layout, resets the static thumbnail values, sizes
   * the right shadow, and wires the thumbnail list with a horizontal layout manager, the adapter
   * and the scroll and touch listeners. No video is bound yet, and the range bar is not created
   * until initRange.
   */
  private void init(Context context) {
    this.context = context;
    LayoutInflater.from(context).inflate(R.layout.video_trimmer_view, this, true);

    thumbsCount = 0;
    lastThumbWidth = TrimVideoUtil.thumbWidth;
    rightShadowWidth = TrimVideoUtil.RECYCLER_VIEW_PADDING;
    // rightShadowWidth must be computed before thumbAreaWidth is reassigned on the next line, so
    // it still sees the initial TrimVideoUtil.thumbAreaWidth; the shadow then covers the padding plus
    // whatever part of that width lies beyond six thumbs. Swapping the two lines makes that extra
    // part zero.
    rightShadowWidth = TrimVideoUtil.RECYCLER_VIEW_PADDING + thumbAreaWidth - (TrimVideoUtil.thumbWidth * TrimVideoUtil.THUMBS_PER_WINDOW);
    thumbAreaWidth = TrimVideoUtil.thumbWidth * TrimVideoUtil.THUMBS_PER_WINDOW; //总缩略图显示宽度

    //1. 初始化ui布局控件
    surfaceLayout = findViewById(R.id.layout_surface_view);
    playIcon = findViewById(R.id.icon_video_play);
    seekBarLayout = findViewById(R.id.seekBarLayout);
    isReady = false;

    positionIcon = findViewById(R.id.positionIcon);
    setupPositionIcon(); //手势拉动进度icon

    priceTv = findViewById(R.id.priceTv);
    priceTv.setText("");
    shootTip = findViewById(R.id.video_shoot_tip);
    leftShadow = findViewById(R.id.leftshadow);
    rightShadow = findViewById(R.id.rightshadow);
    // The right shadow starts at rightShadowWidth; applyEdgeScroll narrows it while scrolling, and
    // endEdgeScroll restores this same width.
    ViewGroup.LayoutParams rlayoutParams = rightShadow.getLayoutParams();
    rlayoutParams.width = rightShadowWidth;
    rightShadow.setLayoutParams(rlayoutParams);

    framesRecyclerView = findViewById(R.id.video_frames_recyclerView);

    //2. 缩略图横向排列
    layoutManager = new RecyclerViewNoBugLinearLayoutManager(this.context, LinearLayoutManager.HORIZONTAL, false);
    framesRecyclerView.setLayoutManager(layoutManager);

    //3. 初始化缩略图适配器
    adapter = new VideoTrimmerAdapter(this.context);
    framesRecyclerView.setItemAnimator(new NoAlphaItemAnimator());
    framesRecyclerView.setAdapter(adapter);

    //4. 缩略图滑动和触摸的事件监听
    framesRecyclerView.addOnScrollListener(scrollListener);
    framesRecyclerView.setOnTouchListener(recyclerTouchListener);

    setClickListeners();
  }

  /**
   * Sets up the first selection after the video length is known. Worked example with thumbWidth
   * 100 px and THUMBS_PER_WINDOW 6, so thumbAreaWidth is 600: a 150000 ms video with a 60000 ms
   * window gives thumbsCount ceil(2.5 * 6) = 15, msPerPixel 100, pixelsPerMs 0.01, totalWidth 1500
   * px, lastThumbWidth 1500 - 1400 = 100, and an initial selection of 0..60000 ms.
   */
  private void initRange() {
    startMs = 0L; //开始时间为0

    //缩略图总个数 = ceil(视频总时长 / 窗口时长 * 每个窗口的缩略图个数)
    thumbsCount = (int) Math.ceil((totalDuration * 1.0 / (windowDuration * 1.0f) * TrimVideoUtil.THUMBS_PER_WINDOW));

    msPerPixel = windowDuration * 1.0f / (thumbAreaWidth) * 1.0f;
    pixelsPerMs = 1/msPerPixel;

    totalWidth = totalDuration * pixelsPerMs;
    lastThumbWidth = totalWidth - (TrimVideoUtil.thumbWidth * (thumbsCount - 1)) * 1.0; //最后一张缩略图以实际宽度为准

    // The initial selection is the first full window, cut back to the video length by the check
    // below.
    endMs = windowDuration;

    if (startMs < 0) {
      startMs = 0;
    }

    if (endMs > totalDuration) {
      endMs = new Double(totalDuration).longValue();
    }

    //第一次加载时进入该判断内
    if(loadCount == 1) {
      spacesDecoration = new SpacesItemDecoration2(TrimVideoUtil.RECYCLER_VIEW_PADDING + TrimVideoUtil.THUMB_MARGIN, thumbsCount);
      framesRecyclerView.addItemDecoration(spacesDecoration);
      rangeSeekBar = new RangeSeekBarView(context, startMs, endMs);
      rangeSeekBar.setSelectedMinValue(startMs);
      rangeSeekBar.setSelectedMaxValue(endMs);
      rangeSeekBar.setStartEndTime(startMs, endMs);
      // A 3000 ms minimum on the bar matches the 3 second check in trimAndFinish.
      rangeSeekBar.setMinShootTime(3000L);
      rangeSeekBar.setNotifyWhileDragging(true);
      rangeSeekBar.setOnRangeSeekBarChangeListener(rangeListener);
      seekBarLayout.addView(rangeSeekBar);
    } else {
      if(rangeSeekBar != null) {
        rangeSeekBar.setRange(startMs, endMs);

        rangeSeekBar.setSelectedMinValue(startMs);
        rangeSeekBar.setSelectedMaxValue(endMs);
        rangeSeekBar.setStartEndTime(startMs, endMs);
        rangeSeekBar.invalidate();

        seekBaseMs = 0;
        seekToStart();
      }
    }

    loadCount++;
    updateLabels();
    updateSelection();
  }

  private double pixelsPerMs; //每ms占多少px
  private double msPerPixel; //每px占多少ms
  private double totalWidth; //缩略图总显示宽度(根据视频总时长和每毫秒像素)

  // 控制整个缩略图滑动位置的监听
  private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
      super.onScrollStateChanged(recyclerView, newState);
      Log.d(TAG, "newState = " + newState);
      if(!isRefreshing) {
        // During an edge scroll, driven by a range handle, only the state is recorded, so the idle
        // event at the end of that scroll does not restart playback from here.
        if (isEdgeScrolling) {
          lastScrollState = newState;
        } else {
          if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            // A positive previous state means the list was dragging or settling, so this idle
            // event ends a real scroll and not a repeated idle.
            if (lastScrollState > 0) {
              isDragging = false;
              if (!isUserPaused) {
                if (!player.isPlaying()) {
                  playRequested = true;
                  player.setStartOrPause(true);
                  setPlayPauseViewIcon(true);
                }
                resumePlaybackIfNeeded();
              }
              lastScrollState = RecyclerView.SCROLL_STATE_IDLE;
            } else {
              lastScrollState = newState;
            }
          } else {
            lastScrollState = newState;
          }
        }
      }
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
      super.onScrolled(recyclerView, dx, dy);

//      1. 复位拖拽状态
      isDragging = false;

//      2. 获取第一个可见item距离最左边的scrollx坐标偏移值
      int scrollX = currentScrollX();

//      3. 如果此偏移值的变化小于scrollThreshold则不处理
      if (Math.abs(lastScrollX - scrollX) < scrollThreshold) {
        isScrolling = false;
        return;
      } else {
        isScrolling = true;
      }

      // The item decoration offsets the first thumbnail by padding plus margin, so the far-left
      // scroll position is that negative amount, and it maps to offset 0.
      if (scrollX == -(TrimVideoUtil.RECYCLER_VIEW_PADDING + TrimVideoUtil.THUMB_MARGIN)) { //缩略图已滑动到最左边
        scrollOffsetMs = 0;
      } else {
        // Example: with padding plus margin 40 px, scrollX 160 and msPerPixel 100, the offset is
        // 200 * 100 = 20000 ms. It is rounded up when moving right and truncated when moving left.
        double scrollMs = msPerPixel * ((TrimVideoUtil.RECYCLER_VIEW_PADDING + TrimVideoUtil.THUMB_MARGIN) + scrollX); //缩略图超出左边的毫秒时间
        if (scrollX > lastScrollX) {
          scrollOffsetMs = new Double(Math.ceil(scrollMs)).longValue(); //ceil是取较大的整数
        } else {
          scrollOffsetMs = new Double(scrollMs).longValue(); //间接舍去了小数, 就是取较小的整数
        }

        if (!isRefreshing) {
          isDragging = true;
          pendingResume = true;
        }
      }

      if (!isRefreshing) {
        if (!isLeftEdgeScroll && !isRightEdgeScroll) {
          // Range bar values are relative to the visible window, so the absolute time is the bar
          // value plus the scroll offset: bar minimum 5000 with offset 20000 gives startMs 25000.
          startMs = (rangeSeekBar.getSelectedMinValue() + scrollOffsetMs);
          endMs = (rangeSeekBar.getSelectedMaxValue() + scrollOffsetMs);
        } else {
          if (isLeftEdgeScroll) {
            startMs = (rangeSeekBar.getSelectedMinValue() + scrollOffsetMs);
          } else {
            endMs = (rangeSeekBar.getSelectedMaxValue() + scrollOffsetMs);
          }
        }

        if (startMs < 0) {
          startMs = 0;
        }

        if (endMs > totalDuration) {
          endMs = new Double(totalDuration).longValue();
        }

        seekBaseMs = startMs;

        // If the start moved while playing, playback pauses and the marker jumps to the new start.
        // cancelAnimation(true) marks the animation for a full restart on the next resume.
        if (startMs > 0 && player.isPlaying()) {
          player.setStartOrPause(false);
          cancelAnimation(true);

          // Marker x = padding + margin + (startMs - scrollOffsetMs) * pixelsPerMs. For example 40
          // + (25000 - 20000) * 0.01 = 90 px.
          double redStart = (TrimVideoUtil.RECYCLER_VIEW_PADDING + TrimVideoUtil.THUMB_MARGIN) + ((startMs - scrollOffsetMs) * pixelsPerMs);
          setPositionIconPos(new Double(redStart).intValue());
        }

        debounceSeek(startMs);
        rangeSeekBar.setStartEndTime(startMs, endMs);

        rangeSeekBar.invalidate();
        updateLabels();
        updateSelection();
      }

      lastScrollX = scrollX;
    }
  };

  private boolean isUserPaused;

  /**
   * Lets a touch that lands within 10 dp of the progress marker drag the marker and not the list.
   * From such an ACTION_DOWN (when the list is not dragging) until ACTION_UP, list scrolling is
   * turned off and each event is copied with its Y moved to the marker's vertical centre and
   * passed to positionTouchListener. Returning that listener's result for the non-UP events can
   * consume them, while UP always returns false so the list still receives it.
   */
  View.OnTouchListener recyclerTouchListener = new View.OnTouchListener() {
    @Override
    public boolean onTouch(View view, MotionEvent event) {

      Log.i(TAG, "rvOnTouchListener " + event.getAction());

      Rect hitRect = new Rect();
      positionIcon.setEnabled(true);
      positionIcon.getHitRect(hitRect);

      if (event.getAction() == MotionEvent.ACTION_DOWN) {
        isPositionTouching = false;
      }

      int iconslidelen = 10; // 进度icon左右可触摸的范围
      int actionMarginLeft = UnitConverter.dpToPx(iconslidelen);
      int actionMarginRight = UnitConverter.dpToPx(iconslidelen);

      if (isPositionTouching
              || (((event.getAction() == MotionEvent.ACTION_DOWN) && (event.getX() >= hitRect.left - actionMarginLeft && event.getX() <= hitRect.right + actionMarginRight))
                    && !isDragging)) {
        layoutManager.setScrollEnabled(false); //禁用recyclerview滑动
        isPositionTouching = true;

        float centerY = hitRect.top + hitRect.height() / 2;
        float eventX = event.getX();
        MotionEvent ev = MotionEvent.obtain(event.getDownTime(), event.getEventTime(), event.getAction(), eventX, centerY, event.getMetaState());

        if (event.getAction() != MotionEvent.ACTION_UP) {
          return positionTouchListener.onTouch(positionIcon, ev);
        } else {
          positionTouchListener.onTouch(positionIcon, ev);
        }
      }

      if (event.getAction() == MotionEvent.ACTION_UP) {
        layoutManager.setScrollEnabled(true); //恢复recyclerview滑动
        isPositionTouching = false;
      }

      return false;
    }
  };

  private long scrollTargetPx = 0;
  private boolean isEmptyThumbs = false;

  /**
   * Starts at -1 so the first layout pass after a refresh always counts as a change in the number
   * of items.
   */
  private int lastItemCount = -1;
  private boolean scrollPosted = false;
  private boolean autoScrolling = false;

  /**
   * Finishes a rescale. While autoScrolling, it scrolls by the remaining distance to
   * scrollTargetPx every 50 ms, for example from scrollX 500 to target 760 with scrollBy(260).
   * After reaching the target it posts once more, and that run clears isRefreshing and either
   * resumes playback or, if the user paused, only places the marker. A newer pending refresh
   * (refreshCount above 0) stops the loop.
   */
  private Runnable scrollRunnable = new Runnable() {
    @Override
    public void run() {
      if(refreshCount > 0) {
        scrollHandler.removeCallbacks(scrollRunnable);
        return;
      }

      if (autoScrolling) {
        int scrollX = VideoTrimmerView.this.currentScrollX();
          if (scrollX < scrollTargetPx) {
            framesRecyclerView.scrollBy((int) scrollTargetPx - scrollX, 0);
          } else if (scrollX > scrollTargetPx) {
            framesRecyclerView.scrollBy((int) scrollTargetPx - scrollX, 0);
          }

          if(scrollX == scrollTargetPx) {
            autoScrolling = false;
          }

          scrollHandler.postDelayed(scrollRunnable, 50);
      } else {
        if (isRefreshing) {
          isRefreshing = false;
        }
        if (!isUserPaused) {
          if (!player.isPlaying()) {
            player.setStartOrPause(true);
            setPlayPauseViewIcon(true);
            playRequested = true;
          }
        } else {
          updatePositionIcon();
        }
      }
    }
  };

  // framesRecyclerView的全局布局监听
  int scrollThumbIndex = 0;
  int spareCount = 0;
  /**
   * Runs after each layout while a new thumbnail set loads, and reacts only when the adapter's
   * item count changed. Once the count has been seen at 0 (the old set cleared), it waits until
   * the thumbnails reach the target index plus 8, or all of them have loaded, then posts
   * scrollRunnable once and removes itself. Example: target 1250 px with 100 px thumbs gives index
   * 12, so it waits for 20 items.
   */
  ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
    @Override
    public void onGlobalLayout() {
      int leftCount = 8;

      if(refreshCount > 0) {
        return;
      }

      if ((VideoTrimmerView.this.lastItemCount != VideoTrimmerView.this.adapter.getItemCount())) {
        VideoTrimmerView.this.lastItemCount = VideoTrimmerView.this.adapter.getItemCount();

        if (VideoTrimmerView.this.adapter.getItemCount() == 0) {
          isEmptyThumbs = true;
        }
        if (isEmptyThumbs) {
          // A strip with 8 or fewer thumbnails needs all of them before the early scroll below is
          // tried.
          if(thumbsCount <= 8) {
            leftCount = thumbsCount;
          }

          scrollThumbIndex = (int) (scrollTargetPx / TrimVideoUtil.thumbWidth);

          // Early forward nudge toward the target while thumbnails are still arriving; it only
          // scrolls right, and scrollRunnable does the final correction in either direction.
          if (autoScrolling) {
            if(VideoTrimmerView.this.adapter.getItemCount() >= leftCount) {
                int scrollX = VideoTrimmerView.this.currentScrollX();
                if (scrollX < scrollTargetPx) {
                  framesRecyclerView.scrollBy((int)(scrollTargetPx) - scrollX, 0);
                }
            }
          }

          if ((VideoTrimmerView.this.adapter.getItemCount() >= (scrollThumbIndex + 8)) || (VideoTrimmerView.this.adapter.getItemCount() >= thumbsCount)) {
            if(!scrollPosted) {
              scrollPosted = true;
              scrollHandler.postDelayed(scrollRunnable, 50);
              framesRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
          }
        }
      }
    }
  };

  /**
   * Stays null until setupPositionIcon runs from init; recyclerTouchListener forwards events to
   * it.
   */
  View.OnTouchListener positionTouchListener = null;
  private boolean isPositionPressed;
  private boolean isTouching;
  void startPositionDrag() {
    isPositionPressed = true;
  }
  void endPositionDrag() {
    isPositionPressed = false;
  }
  /**
   * Stops parent views from taking over the gesture while the marker is dragged; the request holds
   * for the rest of the current gesture.
   */
  private void requestNoIntercept() {
    if (getParent() != null) {
      getParent().requestDisallowInterceptTouchEvent(true); //调用后onInterceptTouchEvent()永远不会被父类调用
    }
  }

  /**
   * Builds the marker's touch handler. DOWN pauses the player and the animator, then seeks to the
   * finger. MOVE keeps seeking while pressed and cancels the animation so it restarts later. UP
   * makes a final seek and resumes unless the user paused. CANCEL only releases the pressed state.
   * Events with more than one pointer are ignored but still reported as handled; a disabled view
   * reports false.
   */
  private void setupPositionIcon() {
    positionTouchListener = new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        boolean handled = true;
        int action = event.getAction();
        if (isTouching) {
        }
        if (event.getPointerCount() > 1) {
            // ignore
        } else if (!v.isEnabled()) {
          handled = false;
        } else {
          switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
              isTouching = true;
              player.setStartOrPause(false);
              if (progressAnimator != null) {
                progressAnimator.pause();
              }
              v.setPressed(true);

              startPositionDrag();
              seekToTouch(event);
              requestNoIntercept();
              break;

            case MotionEvent.ACTION_MOVE: {
              if (isPositionPressed) {
                seekToTouch(event);
              }
              cancelAnimation(true);
              break;
            }
            case MotionEvent.ACTION_UP:
              if(isPositionPressed) {
                seekToTouch(event);
                endPositionDrag();
                v.setPressed(false);
              } else {
                // An UP that arrives without a recorded press, for example when the marker was not
                // the DOWN target, still seeks to where the finger lifted.
                startPositionDrag();
                seekToTouch(event);
                endPositionDrag();
              }
              isTouching = false;
              if (!isUserPaused) {
                resumePlayback(true);
              }
              v.invalidate();
              break;

            case MotionEvent.ACTION_CANCEL:
              if(isPositionPressed) {
                endPositionDrag();
                v.setPressed(false);
              }
              v.invalidate();
              break;

            case MotionEvent.ACTION_POINTER_DOWN:
              v.invalidate();
              break;

            case MotionEvent.ACTION_POINTER_UP:
              v.invalidate();
              break;

            default:
              break;
          }
        }

        return handled;
      }
    };

    positionIcon.setOnLongClickListener(new OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        return false;
      }
    });
  }

  /**
   * Clamps the finger's raw X between leftBoundPx (recomputed from seekBaseMs) and rightBoundPx
   * (last set by startPositionAnimation), moves the marker there and converts the pixel back to
   * video time. Example: x 240, padding plus margin 40, msPerPixel 100, offset 20000 gives (200 *
   * 100) + 20000 = 40000 ms, which goes through the debounced seek.
   */
  private void seekToTouch(MotionEvent event) {
    if (event.getPointerCount() > 1) {
        // Ignore
    } else {
      double lastx;
      lastx = event.getRawX();

      leftBoundPx = (int) ((TrimVideoUtil.RECYCLER_VIEW_PADDING + TrimVideoUtil.THUMB_MARGIN) + (seekBaseMs - scrollOffsetMs) * pixelsPerMs);

      if (lastx < leftBoundPx) { //向左移动,lastx<leftBoundPx
        lastx = leftBoundPx;
      } else if (lastx > rightBoundPx) { //向右移动
        lastx = rightBoundPx;
      }

      progressPx = new Double(lastx).intValue();

      // Update the animation position
      setPositionIconPos(progressPx);

      // Determine the expected video position and seek
      long pos = new Double((progressPx - TrimVideoUtil.RECYCLER_VIEW_PADDING - TrimVideoUtil.THUMB_MARGIN) * msPerPixel).longValue() + scrollOffsetMs;

      debounceSeek(pos);
    }
  }

  private boolean isNewThumbSet = false;
  /**
   * Queues a thumbnail job only when the requested count differs from the last one queued; a
   * repeat request for the same count is dropped. Each job gets a new increasing id so the worker
   * can tell it apart from the one it already ran.
   */
  private synchronized void queueThumbs(final Context context, final Uri videoUri, final int totalThumbsCount, final long startPosition, final long endPosition) {
    if(totalThumbsCount != lastThumbCount) {
      lastThumbCount = totalThumbsCount;
      TrimVideoUtil.releaseFrames(); //取消掉上一个线程
      ShootvideoCmd cmd = new ShootvideoCmd();
      cmd.id = ++cmdCounter;
      cmd.context = context;
      cmd.uri = videoUri;
      cmd.totalThumbs = totalThumbsCount;
      cmd.startPos = startPosition;
      cmd.endPos = endPosition;

      commands.add(cmd);
      startWorker();
    }
  }

  /**
   * Starts a worker thread unless one is already alive, since a live worker picks up new commands
   * itself. The worker polls every 50 ms, takes only the newest command, and when its id is new
   * waits until VideoToFrames reports idle before calling extractThumbs. After more than 100 polls
   * with no new command, roughly five seconds, it clears the queue and stops. It also exits once
   * stopWorker nulls worker or sets the flag.
   */
  private synchronized void startWorker() {
    stopWorker = false;

    if(worker != null) {
      if(worker.isAlive()) {
        return;
      } else {
        if(worker.isInterrupted()) {
          worker = null;
        } else {
          worker.interrupt();
          worker = null;
        }
      }
    }

    if(worker == null) {
      worker = new Thread(new Runnable() {
        @Override
        public void run() {
          int nonewcmdCount = 0;
          while(!stopWorker && worker != null) {
            if(worker.isInterrupted()) {
              worker = null;
              break;
            }

            if (commands.size() > 0) {
              ShootvideoCmd cmd = commands.get(commands.size() - 1); //只处理最新的命令
              if(cmd.id != lastCmdId) {
                nonewcmdCount = 0;
                lastCmdId = cmd.id;

                // Reset here so that extractThumbs, which returns at once while isExtracting is
                // set, accepts the new command.
                isExtracting = false;
                TrimVideoUtil.releaseFrames(); //取消掉上一个线程

                while (!stopWorker && worker != null) {
                  if(worker.isInterrupted()) {
                    worker = null;
                    break;
                  }

                  if (VideoToFrames.getInstance().idle) {
                    VideoTrimmerView.this.extractThumbs(cmd.context, cmd.uri, cmd.totalThumbs, cmd.startPos, cmd.endPos);
                    break;
                  }

                  try {
                    Thread.sleep(50);
                  } catch (InterruptedException e) {
                    e.printStackTrace();
                  }
                }
              } else {
                nonewcmdCount++;
              }
            }

            try {
              Thread.sleep(50);
            } catch (InterruptedException e) {
              e.printStackTrace();
            }

            if(nonewcmdCount > 100) {
              commands.clear();
              stopWorker = true;
              break;
            }
          }
        }
      });
      worker.start();
    }
  }

  private void stopWorker() {
    stopWorker = true;

    if(worker != null) {
      if(worker.isAlive()) {
          worker.interrupt();
      } else {
          worker.interrupt();
      }
     worker = null;
    }
  }

  /**
   * Cancels pending tagged thumbnail tasks, then on the UI thread clears the adapter and starts
   * extraction. A bitmap is added only while the requested count is still the latest, its interval
   * equals this run's interval and fewer than the total have been added, which drops frames from
   * an older run. Example: 0..150000 ms over 15 thumbnails gives an interval of 150000 / 14 =
   * 10714 ms.
   */
  private synchronized void extractThumbs(final Context context, final Uri videoUri, final int totalThumbsCount, final long startPosition, final long endPosition) {
    if(!isExtracting) {
      isExtracting = true;
      isNewThumbSet = false;

      BackgroundExecutor.cancelAll("shootvideothumb", true);
      UiThreadExecutor.cancelAll("shootvideothumb");

      UiThreadExecutor.runTask("", new Runnable() {
        public void run() {
          adapter.clearThumbnails();
          long currInterval = (endPosition - startPosition) / (totalThumbsCount - 1); //截取视频的时间间隔
          loadedThumbs = 0;
          TrimVideoUtil.extractThumbs(context, videoUri, totalThumbsCount, startPosition, endPosition, videoInfo.getRotation(), 0, 0,
                  new SingleCallback<Bitmap, Integer>() {
                    public void onSingleCallback(final Bitmap bitmap, final Integer interval) {
                      // The first callback after the clear sees an empty adapter and marks this
                      // run as a new set. A callback that finds thumbnails while no new set is
                      // marked clears them first.
                      if (adapter.getItemCount() == 0) {
                        isNewThumbSet = true;
                        loadedThumbs = 0;
                      }
                      if(!isNewThumbSet) {
                        adapter.clearThumbnails();
                      } else {
                        if( (totalThumbsCount == lastThumbCount)
                            && interval == currInterval
                            && loadedThumbs < totalThumbsCount) {
                              loadedThumbs++;
                              // Posted with the same tag that extractThumbs and release cancel, so
                              // queued additions from an abandoned run can be dropped.
                              UiThreadExecutor.runTask("shootvideothumb", new Runnable() {
                                public void run() {
                                  adapter.addThumbnail(bitmap);
                                }
                              }, 0L);
                        }
                      }
                    }
                  });
        }
      }, 0L);
    }
  }

  private void notifyFinish() { //回退
    trimListener.onFinish();
  }

  private boolean isPrepared = false;
  private boolean isReadyToPlay = false;
  /**
   * Runs once, guarded by isPrepared. It reads the video length, limits windowDuration and
   * maxDuration to it, picks minDuration by length tier and keeps minDuration no larger than
   * maxDuration and windowDuration no smaller than minDuration. Example: a 300000 ms video with a
   * 180000 ms maximum gets window 60000, max 180000 and min 60000. It then builds the range,
   * starts thumbnail or conversion work and starts playback.
   */
  private void onVideoPrepared(MediaPlayer mp) {
    if (isPrepared) {
        return;
    }
    isPrepared = true;

    player.hideControllerView(false);

    videoInfo = VideoUtil.readVideoInfo(videoUri.getPath());

    totalDuration = videoInfo.getDuration() / 1000.0;

    if(windowDuration > totalDuration) {
      windowDuration = new Double(totalDuration).longValue();
    }

    if(maxDuration > totalDuration) {
      maxDuration = new Double(totalDuration).longValue();
    }

    if(totalDuration <= 120000) {
      minDuration = 15000;
    } else if(totalDuration <= 600000) {
      minDuration = 1 * 60 * 1000;
    } else if(totalDuration <= 1200000) {
      minDuration = 2 * 60 * 1000;
    } else if(totalDuration <= 3000000) {
      minDuration = 5 * 60 * 1000;
    } else {
      minDuration = 10 * 60 * 1000;
    }

    if (minDuration > maxDuration) {
      minDuration = maxDuration;
    }

    if(minDuration > windowDuration) {
      windowDuration = minDuration;
    }

    ALog.i("video length:" + totalDuration);

    initRange(); //初始化选取范围

    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) { //5.1及以下把首帧设为播放器背景
      MediaMetadataRetriever mmr = new MediaMetadataRetriever();
      mmr.setDataSource(videoUri.getPath());
      Bitmap bmp = mmr.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
      try {
        mmr.release();
      } catch (Exception e) {
        e.printStackTrace();
      }
      player.getVideoPlayerView().setBackground(new BitmapDrawable(getResources(), bmp));
    }

    prepareTrim();
    isReadyToPlay = true;

    playRequested = true;
    player.startPlayer();
    setPlayPauseViewIcon(true);
  }

  /**
   * For videos up to SHORT_VIDEO_DURATION + 1000 ms it shows a blocking dialog and re-encodes the
   * file into the cache directory with the "ultrafast" preset; longer videos queue thumbnails
   * straight away. On success the player is reloaded from the new file, and since setVideo has
   * already replaced videoUri, thumbnails come from that file. On failure they come from the
   * original. onVideoPrepared calls this before it sets isReadyToPlay, so the first call can take
   * the conversion branch.
   */
  private void prepareTrim() {
    if (totalDuration <= TrimVideoUtil.SHORT_VIDEO_DURATION + 1000 && !isReadyToPlay) {
      isReadyToPlay = true;

      //如果视频Mp4化成功，加载该Mp4的视频，否则按原视频显示缩略图

      getDialog().show();

      //生成文件名
      String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
      String fileName = "MP4_" + timeStamp + ".mp4";

      //创建Mp4化保存路径
      final String cachePath = getTrimmedVideoPath() + "/" + fileName;
      File file = new File(cachePath);
      File dirsFile = file.getParentFile();
      // The cache directory must exist before the editor writes the output file into it.
      dirsFile.mkdirs();
      TrimVideoUtilsAd.runEditor(videoUri.getPath(), cachePath, "ultrafast", new OnEditorListener() {
        @Override
        public void onSuccess() {
          activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              //Mp4化之后重新加载播放器
              setVideo(Uri.parse(cachePath), false);
              queueThumbs(context, videoUri, thumbsCount, 0, (long) totalDuration);
              dialog.dismiss();
            }
          });
        }

        @Override
        public void onFailure() {
          activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              queueThumbs(context, videoUri, thumbsCount, 0, (long) totalDuration);
              dialog.dismiss();
            }
          });
        }

        @Override
        public void onProgress(float progress) { //返回当前转码进度

        }

        @Override
        public void onCancel() {

        }
      });
    } else {
      queueThumbs(context, videoUri, thumbsCount, 0, (long) totalDuration);
    }
  }

  /**
   * Remembers the current position as the marker's left limit, so a later marker drag starts from
   * where playback paused, then toggles playback.
   */
  private void onPlayClick() {
    seekBaseMs = player.getCurrentPosition(); //暂停到这个时间点,而不是视频的开始点
    if(player.isPlaying()) {
      player.setStartOrPause(false);
      cancelAnimation(true);
    }else {
      player.setStartOrPause(true);
      playRequested = true;
      startPlayback();
    }
    setPlayPauseViewIcon(player.isPlaying());
  }

  public void seekToStart() {
    player.seekTo(startMs);
    player.setStartOrPause(false);
  }
  /**
   * Acts only when the host marked a restore through setRestoreState(true). It resumes unless the
   * user paused, then clears the mark so it happens once.
   */
  public void resumeIfRestoring() {
    if (getRestoreState()) {
      if (!isUserPaused) {
        player.setStartOrPause(true);
        setPlayPauseViewIcon(true);
        resumePlaybackIfNeeded();
      }
      setRestoreState(false);
    }
  }
  /**
   * If the video is already stopped, the call counts as a user pause, so the automatic resume
   * paths (scroll idle, scrollRunnable, finishDrag) leave it stopped.
   */
  public void pauseIfPlaying() {
    if (player.isPlaying()) {
      player.setStartOrPause(false);
      setPlayPauseViewIcon(false);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        if (progressAnimator != null) {
          progressAnimator.pause();
        }
      }
    } else {
      isUserPaused = true;
    }
  }

  /**
   * Must run before setVideo and initPlayer, which use the player it builds here. The player has
   * gestures and its own seek bar turned off, and its controller is hidden again whenever it
   * becomes visible. A playback error and the end of playback both set needSeekToStart and restart
   * the player. Each play start stores its position and posts playProgressRunnable.
   */
  public void setOnTrimVideoListener(VideoTrimmerActivity onTrimVideoListener) {
    trimListener = onTrimVideoListener;
    activity = onTrimVideoListener;

    player = new VideoPlayerManager.Builder(activity, 1, R.id.video_loader)
            .setDataSource(new DataSource(activity))
                .setPlayerGestureOnTouch(false)
                .setOnPlayClickListener(new OnClickListener() {
                  @Override
                  public void onClick(View v) {
                    onPlayClick();
                  }
                })
                .addOnWindowListener(new VideoWindowListener() {
                  @Override
                  public void onCurrentIndex(final int currentIndex, final int windowCount) {
                    if (currentIndex == 0) {
                      Log.d(TAG, "setOnWindowListener:" + currentIndex);
                      player.hideControllerView(true);
                    } else {
                      player.showControllerView(false);
                    }
                  }
                })
                .create();

    VideoPlayerManager.getInstance().serEnableHintGPRS(true);
    player.setSeekBarSeek(false);
    player.hideControllerView(false);
    player.getVideoPlayerView().getPlaybackControlView().setVisibilityListener(new PlayerControlView.VisibilityListener() {
      @Override
      public void onVisibilityChange(int visibility) {
        if (visibility != View.GONE) {
          player.hideControllerView(false);
          player.getVideoPlayerView().getPlaybackControlView().hide();
        }
      }
    });

    player.addVideoInfoListener(new VideoInfoListener() {
      @Override
      public void onPlayerError(@Nullable ExoPlaybackException playbackException) {
        needSeekToStart = true;
        player.startPlayer();
      }

      @Override
      public void onPlayEnd() {
        needSeekToStart = true;
        player.startPlayer();
      }

      @Override
      public void isPlaying(boolean playWhenReady) {

      }

      @Override
      public void onPlayStart(long currPosition) {
        playStartMs = currPosition;
        progressHandler.post(playProgressRunnable);
      }

      @Override
      public void onLoadingChanged() {

      }
    });
  }

  private long playStartMs = 0;

  /**
   * Runs on each play start. During a drag it pauses, stops the marker and hides it. After an
   * error or end with a non-zero start it seeks back to startMs. Otherwise it clears the user
   * pause and starts the marker; with startMs 0 needSeekToStart stays set and this last branch
   * runs.
   */
  Runnable playProgressRunnable = new Runnable() {
    @Override
    public void run() {
      long target = playStartMs;

      if(isDragging) {
        player.setStartOrPause(false);
        cancelAnimation(false);
        positionIcon.setVisibility(View.GONE);
      } else {
        if (needSeekToStart && startMs > 0) {
          needSeekToStart = false;
          isUserPaused = false;
          player.seekTo(startMs);
        } else {
          if(isUserPaused) {
            isUserPaused = false;
          }

          startPlayback();
        }
      }
    }
  };

  private boolean needSeekToStart = false;
  /**
   * Runs once, since the debouncer doubles as the guard. The debouncer waits 100 ms and then calls
   * applySeek, which reads seekTargetMs, so its Integer value is not used. Needs activity from
   * setOnTrimVideoListener and videoUri from setVideo.
   */
  public void initPlayer() {
    if(debouncer == null) {
      debouncer = new Debouncer<>(activity).setDelay(100).setConsumer(new Debouncer.Consumer<Integer>() {
        @Override
        public void accept(Integer integer) {
          applySeek();
        }
      });

      onVideoPrepared(null);
    }
  }

  /**
   * A tap on the video surface will not resume during a rescale, while the play icon toggles
   * regardless. Back and finish ignore repeat taps for 1000 ms.
   */
  private void setClickListeners() {
    surfaceLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if(player.isPlaying())
          pausePlayback();
        else if (!isRefreshing) {
          resumePlayback(false);
        }
      }
    });

    playIcon.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (player.isPlaying())
          pausePlayback();
        else
          resumePlayback(false);
      }
    });

    findViewById(R.id.left_back).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        DoubleClickUtil.preventRepeatClick(v, 1000L);
        notifyFinish();
      }
    });

    findViewById(R.id.finishBtn).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        DoubleClickUtil.preventRepeatClick(v, 1000L);
        trimAndFinish();
      }
    });
  }

  /**
   * Setting isUserPaused makes every automatic resume path skip restarting playback until the user
   * resumes.
   */
  void pausePlayback() {
    player.setStartOrPause(false);

    setPlayPauseViewIcon(false);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      if (progressAnimator != null) {
        progressAnimator.pause();
      }
    }

    isUserPaused = true;
  }

  /**
   * Clears the user pause, shows the playing state and resumes the player and marker through
   * resumePlaybackIfNeeded, whatever the two flags hold.
   */
  void resumePlayback(boolean fromUser) {
    isUserPaused = false;
    player.setStartOrPause(true);
    setPlayPauseViewIcon(true);

    if (!fromUser && !pendingResume) {
      resumePlaybackIfNeeded();
    } else {
      resumePlaybackIfNeeded();
    }
  }

  /**
   * Rejects selections shorter than 3000 ms. The source is the current video file when isClip is
   * set, otherwise the activity's current path. A selection covering the whole video is handed
   * back without trimming. Any other selection is trimmed into the cache directory by
   * TrimVideoUtil.trimWithAd, which reports to trimListener. Example: 12000..45000 ms stores 33 in
   * startSeconds.
   */
  private void trimAndFinish() {
    if (videoInfo != null) {
      if(endMs - startMs < 3000) {
        Toast.makeText(context, "视频长不足3秒,无法上传", Toast.LENGTH_SHORT).show();
        return;
      }

      player.onPause();
      cancelAnimation(true);

      String videoPath = null;

      if(isClip) {
        videoPath = videoUri.getPath();
      } else {
        videoPath = activity.currentPath;
      }

      if(startMs == 0 && totalDuration == endMs
              && totalDuration < 16000) {
        activity.startSeconds = new Double(totalDuration).longValue() / 1000; // 保存处理后的时长
        trimListener.onTrimmed(videoPath, false, false, false);
      } else if(startMs == 0 && totalDuration == endMs) {
        activity.startSeconds = new Double(totalDuration).longValue() / 1000; // 保存处理后的时长
        trimListener.onTrimmed(videoPath, false, false, false);
      } else {
        // activity.startSeconds gets the selected length in whole seconds.
        activity.startSeconds = (endMs - startMs) / 1000; // 保存处理后的时长
        TrimVideoUtil.trimWithAd(context, videoPath, getTrimmedVideoPath(), startMs, endMs, videoInfo, trimListener);
      }
    }
  }

  public void resetTrim() {
    TrimVideoUtil.reset();
  }

  /**
   * Must follow setOnTrimVideoListener because it hands the URI to the player. It resets the
   * selection and the marker's left limit, clears thumbnails, and sets the window to the smaller
   * of maxDurationMillis and 60000 ms: a 30000 ms maximum gives a 30000 ms window, a 180000 ms
   * maximum gives 60000.
   */
  public void setVideo(Uri uri, boolean isClip) {
    loadCount++; // 下面要用到的变量,所以要在其前设置
    this.isClip = isClip;
    seekBaseMs = 0; //复位到原始开始状态

    startMs = 0L;
    endMs = 0L;
    if(adapter != null) {
      adapter.clearThumbnails();
    }
    videoUri = uri;
    player.setPlayUri(videoUri);

    maxDuration = TrimVideoUtil.maxDurationMillis;

    if(maxDuration < 60000) {
      windowDuration = maxDuration;
    } else {
      windowDuration = 60000; // 60s
    }
  }

  /**
   * Computed once and cached; stays null if external storage gives no directory.
   */
  private String getTrimmedVideoPath() {
    if (trimmedDir != null) {
        return trimmedDir;
    }
    File dir = Environment.getExternalStorageDirectory();
    if (dir != null) {
      trimmedDir = dir.getAbsolutePath() + "/videotrim/cache";
    }
    return trimmedDir;
  }

  /**
   * Targets at or past the video's end are ignored. Otherwise the latest target is stored, and the
   * debouncer applies only the last one in a 100 ms burst. Requires initPlayer to have created the
   * debouncer.
   */
  private void debounceSeek(long msec) {
    if(msec >= totalDuration) {
      return;
    }

    seekTargetMs = msec;
    debouncer.debounce(1);
  }

  private void resetFlags() {
    isDragging  = false;
    isPositionPressed  = false;
  }

  /**
   * Seeks only while the user is dragging, has paused or is pressing the marker, and only once the
   * player is in STATE_READY; otherwise the stored target is dropped.
   */
  private void applySeek() {
    if(isDragging || isUserPaused || isPositionPressed) {
      if (player.getPlayer().getPlaybackState() == Player.STATE_READY) {
        player.seekTo(seekTargetMs);
      }
    }
  }

  private boolean getRestoreState() {
    return restoring;
  }

  public void setRestoreState(boolean fromRestore) {
    this.restoring = fromRestore;
  }

  private void setPlayPauseViewIcon(boolean isPlaying) {
    if (isPlaying) {
      playIcon.setVisibility(View.GONE);
    } else {
      playIcon.setVisibility(View.VISIBLE);
    }
  }

  //响应ACTION_UP
  void finishDrag() {
    isDragging = false;
    updateLabels();
    updateSelection();

    if (!isUserPaused) {
      if (!player.isPlaying()) {
        player.setStartOrPause(true);
        setPlayPauseViewIcon(true);
      }
      resumePlaybackIfNeeded();
    }
  }

  private void clearLabels() {
    leftShadow.setText("");
    rightShadow.setText("");
  }

  /**
   * The left label shows startMs only while the left handle sits at the far left of the bar, and
   * the right label shows endMs only at the far right. Under a minute the value is floored to
   * tenths, so 12345 ms shows "12.3s"; longer values use DateUtil.formatSeconds.
   */
  private void updateLabels() { //显示左右两端的时间
    if(rangeSeekBar.normalizedMinValue == 0.0) {
      if(startMs < 60000) {
        float sec = (float)startMs/1000;
        String timeStr = String.format("%.1fs", Math.floor(sec * 10.0) / 10.0);
        leftShadow.setText(timeStr);
      } else {
        String leftThumbsTime = DateUtil.formatSeconds(startMs/1000);
        leftShadow.setText(leftThumbsTime);
      }
    } else {
      leftShadow.setText("");
    }

    if(rangeSeekBar.normalizedMaxValue == 1.0) {
      if(endMs < 60000) {
        float sec = (float)endMs/1000;
        String timeStr = String.format("%.1fs", Math.floor(sec * 10.0) / 10.0);
        rightShadow.setText(timeStr);
      } else {
        String rightThumbsTime = DateUtil.formatSeconds(endMs / 1000);
        rightShadow.setText(rightThumbsTime);
      }
    } else {
      rightShadow.setText("");
    }

  }

  /**
   * Turns handle values, relative to the visible window, into absolute startMs and endMs by adding
   * scrollOffsetMs, keeping start at or above 0, end at or below the video length and the span at
   * or below maxDuration. Example: end 90000, offset 20000, min handle 5000, max 60000 gives 90000
   * - 25000 = 65000, over the limit, so start becomes 30000. canEdgeScroll is set only while the
   * span fits the window and the window is shorter than both maxDuration and the video.
   */
  void handleRangeChange(RangeSeekBarView bar, long minValue, long maxValue, int action, boolean isMin, RangeSeekBarView.Thumb pressedThumb, double rangeleft, double rangeright, float bias) {

    if(!isLeftEdgeScroll && !isRightEdgeScroll) {
      savedStartMs = startMs;
      savedEndMs = endMs;

      if(((endMs - startMs) <= windowDuration)
        && (windowDuration < maxDuration  && (windowDuration < totalDuration))) {
        canEdgeScroll = true;
      }

      if(pressedThumb == RangeSeekBarView.Thumb.MIN) {
        if(scrollOffsetMs + minValue <= 0) {
          startMs = 0;
          canEdgeScroll = false;
        } else {
          if (endMs - (scrollOffsetMs + minValue) >= maxDuration) { //拖拽左边时，不可超过选中框框的最大值
            canEdgeScroll = false;
            startMs = endMs - maxDuration;
          } else {
            startMs = scrollOffsetMs + minValue;
            endMs = scrollOffsetMs + maxValue;
          }
        }

        seekBaseMs = startMs;
      } else {
        if (scrollOffsetMs + maxValue >= totalDuration) {
          endMs = new Double(totalDuration).longValue();
          canEdgeScroll = false;
        } else {
          if(scrollOffsetMs + maxValue - startMs >= maxDuration) {
            canEdgeScroll = false;
            endMs = startMs + maxDuration;
          } else {
            startMs = scrollOffsetMs + minValue;
            endMs = scrollOffsetMs + maxValue;
          }
        }
      }
    } else { //拖拽边缘
      // During a left edge scroll the end is held at savedEndMs and only the start follows the
      // handle; the right edge scroll mirrors this with savedStartMs.
      if(isLeftEdgeScroll) {
          savedStartMs = startMs;
          endMs = savedEndMs;
          if(endMs > totalDuration) {
            endMs = new Double(totalDuration).longValue();
          }

          if(scrollOffsetMs + minValue <= 0) {
            startMs = 0;
            canEdgeScroll = false;
          } else {
            if (endMs - (scrollOffsetMs + minValue) >= maxDuration) {
              canEdgeScroll = false;
              startMs = endMs - maxDuration;
            } else {
              startMs = scrollOffsetMs + minValue;
            }
          }
          seekBaseMs = startMs;
      } else {
          startMs = savedStartMs;
          savedEndMs = endMs;

          if (scrollOffsetMs + maxValue >= totalDuration) {
            endMs = new Double(totalDuration).longValue();
            canEdgeScroll = false;
          } else {
            if(scrollOffsetMs + maxValue - startMs >= maxDuration) {
              canEdgeScroll = false;
              endMs = startMs + maxDuration;
            } else {
              endMs = scrollOffsetMs + maxValue;
            }
          }
      }
    }

    if (startMs < 0) {
      startMs = 0;
    }

    if (endMs > totalDuration) {
      endMs = new Double(totalDuration).longValue();
    }

    // Edge scrolling stops once the dragged handle reaches a hard limit: the video start for the
    // left handle, or the maximum span or video end for the right.
    if(pressedThumb == RangeSeekBarView.Thumb.MIN) {
      if(startMs <= 0) {
        canEdgeScroll = false;
      }
    } else {
      if(endMs - startMs >= maxDuration || endMs >= totalDuration) {
        canEdgeScroll = false;
      }
    }
  }

  private boolean isLeftEdgeScroll = false;
  private boolean isRightEdgeScroll = false;
  private boolean isEdgeScrolling = false;
  /**
   * Only acts on ACTION_MOVE while the strip is wider than the visible area and canEdgeScroll is
   * set. A left handle at the bar's left end pushed further left (negative bias) scrolls the list
   * left by at least EDGE_SCROLL_STEP px, or by the bias when that is larger; the first step uses
   * scrollBy and later ones smoothScrollBy. The right handle mirrors this. Each step narrows the
   * opposite shadow by the bias and hides it once its width would reach 0.
   */
  void applyEdgeScroll(RangeSeekBarView bar, long minValue, long maxValue, int action, boolean isMin, RangeSeekBarView.Thumb pressedThumb, double rangeleft, double rangeright, float bias) {
    boolean ishideLeft = false;
    boolean ishideRight = false;

    if (totalWidth > thumbAreaWidth) {
      if (canEdgeScroll) {
        if (action == MotionEvent.ACTION_MOVE) {
          int mvx = 0;
          if (pressedThumb == RangeSeekBarView.Thumb.MIN) {
            if (rangeleft == 0 && bias < 0) {
              isLeftEdgeScroll = true;
              isRightEdgeScroll = false;

              updateLabels();
              if(bias > (-1 * TrimVideoUtil.EDGE_SCROLL_STEP)) {
                mvx = -1 * TrimVideoUtil.EDGE_SCROLL_STEP;
              } else {
                mvx = (int)bias;
              }

              if (!isEdgeScrolling) {
                isEdgeScrolling = true;
                framesRecyclerView.scrollBy(mvx, 0);
              } else {
                if (action == MotionEvent.ACTION_UP) {
                  framesRecyclerView.scrollBy(mvx, 0);
                } else {
                  framesRecyclerView.smoothScrollBy(mvx, 0);
                }
              }

              if (rangeright == 1) {
                ViewGroup.LayoutParams lp = rightShadow.getLayoutParams();
                if (lp.width > 0) {
                  // bias is negative here, so adding it narrows the right shadow: 120 px with bias
                  // -30 becomes 90 px.
                  int rightsdwWidth = (int) (lp.width + bias);
                  if (rightsdwWidth > 0) {
                    lp.width = rightsdwWidth;
                    rightShadow.setLayoutParams(lp);
                  } else {
                    rightShadow.setVisibility(View.GONE);
                    ishideRight = true; //隐藏右边阴影
                  }
                }
              }
              savedEndMs = endMs;
              rangeSeekBar.offsetRightEdge((int)Math.abs(bias), ishideRight);
            }
          } else {
            if (rangeright == 1 && bias > 0) {
              isLeftEdgeScroll = false;
              isRightEdgeScroll = true;

              updateLabels();
              if(bias < TrimVideoUtil.EDGE_SCROLL_STEP) {
                mvx = TrimVideoUtil.EDGE_SCROLL_STEP;
              } else {
                mvx = (int)bias;
              }

              if (!isEdgeScrolling) {
                isEdgeScrolling = true;
                framesRecyclerView.scrollBy(mvx, 0);
              } else {
                if (action == MotionEvent.ACTION_UP) {
                  framesRecyclerView.scrollBy(mvx, 0);
                } else {
                  framesRecyclerView.smoothScrollBy(mvx, 0);
                }
              }

              if (rangeleft == 0) {
                ViewGroup.LayoutParams lp = leftShadow.getLayoutParams();
                int width = lp.width;
                if (width > 0) {
                  int leftsdwWidth = (int) (width - bias);
                  if (leftsdwWidth > 0) {
                    lp.width = leftsdwWidth;
                    leftShadow.setLayoutParams(lp);
                  } else {
                    leftShadow.setVisibility(View.GONE);
                    ishideLeft = true;
                  }
                }
              }

              savedStartMs = startMs;
              rangeSeekBar.offsetLeftEdge((int)(-1 * bias), ishideLeft);
            }
          }
        }
      }
    }
  }

  private void saveRange() {
    savedStartMs = startMs;
    savedEndMs = endMs;
  }

  private int lastScrollState = 0;
  boolean canEdgeScroll = false;
  /**
   * Works in two modes. While a rescale is in progress a handle may only move inward, with its
   * pixel bias converted to ms and at least 15000 ms kept; releasing it after a move starts
   * onRangeChanged. Otherwise handleRangeChange updates the range, the action is handled and edge
   * scrolling is tried. On release an unchanged range just finishes the drag, and a change where
   * the old or new span exceeds minDuration starts a rescale.
   */
  private final RangeSeekBarView.OnRangeSeekBarChangeListener rangeListener = new RangeSeekBarView.OnRangeSeekBarChangeListener() {
    @Override
    public void onRangeSeekBarValuesChanged(RangeSeekBarView bar, long minValue, long maxValue, int action,
                                            boolean isMin, RangeSeekBarView.Thumb pressedThumb,
                                            double rangeleft, double rangeright, float bias) {
    if(isRefreshing) {
      if (action == MotionEvent.ACTION_DOWN) {
        positionIcon.setVisibility(View.GONE);
        dragStartMs = startMs;
        dragEndMs = endMs;
      }

      if (action == MotionEvent.ACTION_MOVE) {
        if(pressedThumb == RangeSeekBarView.Thumb.MIN) {
          if(bias < 0) {
            return;
          }

          // Example: bias 30 px at 100 ms per px moves the start 3000 ms, from 10000 to 13000 in a
          // 10000..40000 range; a bias of 200 px would pass 40000 - 15000, so the start stops at
          // 25000.
          long val = new Double(bias * msPerPixel).longValue();
          if(dragStartMs + val > dragEndMs - 15000) {
            startMs = dragEndMs - 15000;
          } else {
            startMs = (long) (dragStartMs + val);
          }
        } else {
          if(bias > 0) {
            return;
          }
          bias = Math.abs(bias);
          long val = new Double(bias * msPerPixel).longValue();
          if (dragEndMs - val < (dragStartMs + 15000)) {
            endMs = dragStartMs + 15000;
          } else {
            endMs = dragEndMs - val;
          }
        }

        updateSelection();
      }

      if (action == MotionEvent.ACTION_UP) {
        if(bias != 0) {
          VideoTrimmerView.this.pressedThumb = pressedThumb;
          onRangeChanged();
        }
      }
    } else {
      if(action == MotionEvent.ACTION_DOWN) {
        dragStartMs = startMs;
        dragEndMs = endMs;
        canEdgeScroll = false;
      }

      handleRangeChange(bar, minValue, maxValue, action, isMin, pressedThumb, rangeleft, rangeright, bias);

      switch (action) {
        case MotionEvent.ACTION_DOWN:  //按下
          isDragging = false;
          scrollTargetPx = 0;

          player.setStartOrPause(false);
          cancelAnimation(true);

          positionIcon.setVisibility(View.GONE);
          clearLabels();
          break;
        case MotionEvent.ACTION_MOVE: //拖拽
          if(!isDragging) {
            shootTip.setGravity(Gravity.CENTER); //左右拖拽时,提示文字居中
            shootTip.setPadding(0, 0, 0, 0);
          }

          isDragging = true;
          pendingResume = true;

          // Seeks to whichever end is being dragged, so the video shows the frame at that handle.
          debounceSeek((int) (pressedThumb == RangeSeekBarView.Thumb.MIN ? startMs : endMs));
          rangeSeekBar.setStartEndTime(startMs, endMs);
          updateSelection();
          break;
        case MotionEvent.ACTION_UP:
          player.seekTo((int) startMs);

          rangeSeekBar.setStartEndTime(startMs, endMs);
          updateSelection();
          break;
      }

      applyEdgeScroll(bar, minValue, maxValue, action, isMin, pressedThumb, rangeleft, rangeright, bias); //拖拽时可能会进入边缘滑动
      //边缘滑动结束也响应action=MotionEvent.ACTION_UP
      if (action == MotionEvent.ACTION_UP) {
        if(isEdgeScrolling && isDragging) {
          saveRange();
          endEdgeScroll();
        }
      }

      if (action == MotionEvent.ACTION_UP) {
        if (isDragging) {
          shootTip.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
          shootTip.setPadding(UnitConverter.dpToPx(40), 0, 0, 0);

          if(dragStartMs == startMs && dragEndMs == endMs) { //选取范围没有变化
            finishDrag();
          } else {
            // Spans at or below minDuration on both sides of the change keep the current scale;
            // anything larger rescales so the new span fills the visible area.
            if((dragEndMs - dragStartMs) > minDuration || (endMs - startMs) > minDuration) {
              isRefreshing = true;
              saveRange();

              isDragging = false;
              VideoTrimmerView.this.pressedThumb = pressedThumb;
              refreshCount = 0;
              applyRefresh(0);
            } else {
              finishDrag();
            }
          }
        } else {
          finishDrag();
        }
      }
    }
    }
  };

  private boolean isRefreshing = false;

  private Handler durationHandler = new Handler();
  /**
   * Keeps the "selected" label steady while an edge scroll changes the span quickly. Every 50 ms
   * it moves the displayed length toward the real one by a fifth of the gap, but at least 100 ms:
   * from 20000 toward 30000 it shows 22000, then 23600. It jumps straight to the real length when
   * the target turns back past the displayed value, never shows more than the real span or
   * maxDuration, and stops re-posting when the edge scroll ends.
   */
  private Runnable durationRunnable = new Runnable() {
    @Override
    public void run() {
      long diff = endMs - startMs;
      if(diff == targetDuration) {
        isDurationStable = true;
      } else {
        isDurationStable = false;
      }

      if(!isEdgeScrolling) {
        displayDurationMs = endMs - startMs;
      } else {
        if(isDurationStable) {
          displayDurationMs = endMs - startMs;

          targetDuration = diff;
          displayDurationMs = diff;
        } else {
          if(targetDuration == 0) {
            targetDuration = diff;
            displayDurationMs = diff;
          } else {
            targetDuration = diff;
          }

          long step = Math.abs(targetDuration - displayDurationMs) / 5;
          if(step < 100) {
            step = 100;
          }

          // The target has reversed direction relative to the displayed value, so easing toward it
          // would run the wrong way; the real length is shown instead.
          if((displayDurationMs < prevTargetDuration) && (prevTargetDuration > targetDuration)) {
            displayDurationMs = endMs - startMs;
          } else if(displayDurationMs > prevTargetDuration && (prevTargetDuration < targetDuration)) {
            displayDurationMs = endMs - startMs;
          } else {
            if (displayDurationMs < targetDuration) {
              displayDurationMs = displayDurationMs + step;
              if (displayDurationMs > targetDuration) {
                displayDurationMs = targetDuration;
              }
            } else {
              displayDurationMs = displayDurationMs - step;
              if (displayDurationMs < targetDuration) {
                displayDurationMs = targetDuration;
              }
            }
          }
        }
      }

      prevTargetDuration = targetDuration;
      if(displayDurationMs > endMs - startMs) {
        displayDurationMs = endMs - startMs;
      }

      if(displayDurationMs > maxDuration) {
        displayDurationMs = maxDuration;
      }

      if(displayDurationMs < 60000) {
        float sec = (float) displayDurationMs/1000;
        String timeStr = String.format("已选取 %.1fs", Math.floor(sec * 10.0) / 10.0);
        shootTip.setText(timeStr);
      } else {
        long sec = displayDurationMs/1000;
        String timeStr = "已选取 " + TimeUtils.formatDuration(sec);
        shootTip.setText(timeStr);
      }

      if(isEdgeScrolling) {
        durationHandler.postDelayed(durationRunnable, 50);
      }
    }
  };

  private long displayDurationMs = 0; //显示的时长,逐步递减或递增至真实时长
  private long targetDuration = 0; //最后的真实时长;
  private long prevTargetDuration = 0; //前一个最后的真实时长;
  private boolean isDurationStable = false;
  /**
   * Clears all edge-scroll state and puts both shadows back to their starting widths (padding on
   * the left, rightShadowWidth on the right), visible, before the bar drops its edge offset.
   */
  private void endEdgeScroll() {
    canEdgeScroll = false;

    isEdgeScrolling = false;
    isLeftEdgeScroll = false;
    isRightEdgeScroll = false;

    ViewGroup.LayoutParams llp = leftShadow.getLayoutParams();
    llp.width = TrimVideoUtil.RECYCLER_VIEW_PADDING;
    leftShadow.setLayoutParams(llp);
    //show left shadow
    leftShadow.setVisibility(View.VISIBLE);

    ViewGroup.LayoutParams rlp = rightShadow.getLayoutParams();
    rlp.width = rightShadowWidth;
    rightShadow.setLayoutParams(rlp);
    //show right shadow
    rightShadow.setVisibility(View.VISIBLE);

    rangeSeekBar.resetEdgeOffset();
    rangeSeekBar.invalidate();
  }

  long savedStartMs = 0;
  long savedEndMs = 0;
  long dragStartMs = 0;
  long dragEndMs = 0;
  /**
   * Shows the selected length, handing it to durationRunnable during an edge scroll, then shows
   * the price for every video type except "card".
   */
  private void updateSelection() {
    long diff = endMs - startMs;

    if(isEdgeScrolling) {
      durationHandler.post(durationRunnable);
    } else {
      displayDurationMs = 0;
      targetDuration = 0;
      durationHandler.removeCallbacks(durationRunnable);

      if(diff < 60000) {
        float sec = (float)diff / 1000;
        String timeStr = String.format("已选取 %.1fs", Math.floor(sec * 10.0) / 10.0);
        shootTip.setText(timeStr);
      } else {
        long sec = diff / 1000;
        String timeStr = "已选取 " + TimeUtils.formatDuration(sec);
        shootTip.setText(timeStr);
      }
    }

    if (!"card".equals(activity.videoType)) {
      double price = priceFor(diff);
      if(price == 0) {
        priceTv.setText("");
      } else {
        String priceTxt = String.format("$%.2f优盾", price);
        priceTv.setText(priceTxt);
      }
    }
  }

  /**
   * Picks a price tier by selected length, for example 90000 ms is tier 2, then takes 10% off when
   * the stored "s" value is positive, otherwise 5% when "v" is positive: 2 becomes 1.8. In the
   * shortest tier any positive "v" or "s" makes the price 0, which leaves the label blank.
   */
  private double priceFor(long diff) { //按选取时长计算价格,再按本地保存的v/s等级打折
    double price;
    if(diff < 16000) {
      price = 0.1;
    } else if(diff < 61000) {
      price = 1;
    } else if(diff < 121000) {
      price = 2;
    } else if(diff < 181000) {
      price = 3;
    } else if(diff < 241000) {
      price = 4;
    } else if(diff < 301000) {
      price = 5;
    } else if(diff < 601000) {
      price = 10;
    } else {
      price = 10;
    }

    int v = LocalStorageUtils.getInt("v");
    int s = LocalStorageUtils.getInt("s");
    if ((v <= 0 && s <= 0) || price != 0.1) {
      if (s > 0) {
        price *= 0.9;
      } else if (v > 0) {
        price *= 0.95;
      }
    } else {
      price = 0.0;
    }
    return price;
  }

  /**
   * 拖拽改变选取范围后,重新计算缩略图
   */
  void onRangeChanged() {
    long shootDurationTemp = clampDuration(endMs, startMs);

    int newThumbsCount = (int) Math.ceil((totalDuration * 1.0 / (shootDurationTemp * 1.0f) * TrimVideoUtil.THUMBS_PER_WINDOW));

    boolean isNeedRefreshThumb = true;
    if( newThumbsCount == thumbsCount) {
      isNeedRefreshThumb = false; //不需要重新获取缩略图
    }
    prevThumbsCount = newThumbsCount;

    refreshCount++;

    int capturedRefreshCount =  refreshCount;
    isRefreshing = true;

    scrollHandler.removeCallbacks(scrollRunnable);

    if(isNeedRefreshThumb) {
      framesRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
      TrimVideoUtil.releaseFrames(); //取消掉上一个线程
      applyRefresh(capturedRefreshCount);
    } else {
      applyRefresh(capturedRefreshCount);
    }
  }

  /**
   * Clamps a span to minDuration..maxDuration and then to the video length: 8000 ms with a 15000
   * ms minimum becomes 15000.
   */
  private long clampDuration(long end, long start) {
    long shootDuration = end - start;

    if(shootDuration < minDuration) {
      shootDuration = minDuration;
    }

    if(shootDuration > maxDuration) {
      shootDuration = maxDuration;
    }

    if(shootDuration > totalDuration) {
      shootDuration = new Double(totalDuration).longValue();
    }
    return shootDuration;
  }

  /**
   * Runs only if no newer refresh has been requested since capturedRefreshCount was taken. The
   * window becomes the clamped span and the strip is rescaled. Autoscroll starts when the target
   * lies right of the leftmost position. Then either new thumbnails are queued with layoutListener
   * watching them, or scrollRunnable runs at once. isNeedRefreshThumb compares prevThumbsCount
   * with thumbsCount before applyRangeChange recomputes it.
   */
  private void applyRefresh(int capturedRefreshCount) {
    boolean isNeedRefreshThumb = true;
    if(refreshCount <= capturedRefreshCount) {

      if( prevThumbsCount == thumbsCount) {
        isNeedRefreshThumb = false;
      }

      windowDuration = clampDuration(endMs, startMs);
      applyRangeChange();

      spacesDecoration.update(TrimVideoUtil.RECYCLER_VIEW_PADDING + TrimVideoUtil.THUMB_MARGIN, thumbsCount);
      refreshCount = 0;

      isEmptyThumbs = false;
      lastItemCount = -1;
      scrollPosted = false;

      // Padding plus margin, negated, is the scrollX of the leftmost position, so any larger
      // target needs scrolling.
      if(scrollTargetPx > ((TrimVideoUtil.RECYCLER_VIEW_PADDING + TrimVideoUtil.THUMB_MARGIN) * -1)) {
        autoScrolling = true;
      }

      if(isNeedRefreshThumb) {
        framesRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        isLoadingThumbs = true;
        queueThumbs(context, videoUri, thumbsCount, 0, (long) totalDuration);
        prevThumbsCount = 0;
      } else {
        scrollHandler.postDelayed(scrollRunnable, 0);
      }
    }
  }

  private long prevThumbsCount = 0;
  /**
   * Rescales so the selected span fills the visible area. Example: a 20000 ms window over 600 px
   * gives msPerPixel 33.3 and pixelsPerMs 0.03. scrollTargetPx first holds startMs in ms and is
   * turned into pixels at the end: startMs 40000 gives 1200 minus padding plus margin. The bar is
   * reset to 0..windowDuration and the player seeks to the new start.
   */
  private void applyRangeChange() {
    scrollTargetPx = startMs;
    thumbsCount = (int) Math.ceil((totalDuration * 1.0 / (windowDuration * 1.0f) * TrimVideoUtil.THUMBS_PER_WINDOW));
    msPerPixel = windowDuration * 1.0f / thumbAreaWidth * 1.0f;
    pixelsPerMs = 1/msPerPixel;
    totalWidth = totalDuration * pixelsPerMs;
    lastThumbWidth = totalWidth - (TrimVideoUtil.thumbWidth * (thumbsCount - 1)) * 1.0; //最后一张缩略图以实际宽度为准

    if (rangeSeekBar != null) {
      rangeSeekBar.setRange(0L, windowDuration);

      // When the window was raised to minDuration and the selection is shorter, a left-handle drag
      // places the selection against the right end of the window and scrolls to endMs -
      // windowDuration; a right-handle drag places it against the left end.
      if(windowDuration <= minDuration
              && (endMs - startMs) < windowDuration) {
        if(pressedThumb == RangeSeekBarView.Thumb.MIN) {
          long leftpad = windowDuration - (endMs - startMs);
          rangeSeekBar.setNormalizedValues(leftpad * pixelsPerMs, 1.0);
          scrollTargetPx = endMs - windowDuration;
        } else {
          rangeSeekBar.setNormalizedValues(0.0, (endMs - startMs) * pixelsPerMs + (TrimVideoUtil.THUMB_MARGIN * 2));
        }
      } else {
        rangeSeekBar.setSelectedMinValue(0L);
        rangeSeekBar.setSelectedMaxValue(endMs - startMs);
      }

      rangeSeekBar.setStartEndTime(startMs, endMs);
      rangeSeekBar.invalidate();

      seekBaseMs = startMs;

      seekToStart();
    }

    loadCount++;
    scrollTargetPx = new Double(scrollTargetPx * pixelsPerMs).longValue() - (TrimVideoUtil.RECYCLER_VIEW_PADDING + TrimVideoUtil.THUMB_MARGIN);

    updateLabels();
    updateSelection();
  }

  double leftBoundPx = 0; //进度icon的左边px界限
  double rightBoundPx = 0; //进度icon的右边px界限
  private int progressPx = TrimVideoUtil.RECYCLER_VIEW_PADDING + TrimVideoUtil.THUMB_MARGIN;

  private Runnable progressRunnable = new Runnable() {
    @Override
    public void run() {
      playbackTick();
    }
  };

  private ValueAnimator progressAnimator;
  /**
   * Does something only when playRequested is set, and clears it, so repeated calls start the
   * marker once. It restarts the end-of-range tick and a fresh marker animation.
   */
  private void startPlayback() {
    pendingResume = false;

    if(playRequested) {
      playRequested = false;

      player.setStartOrPause(true);
      cancelAnimation(false);
      handler.removeCallbacks(this.progressRunnable);
      startPositionAnimation();
      handler.post(this.progressRunnable);
    }
  }

  private boolean pendingResume = false;
  private boolean playRequested = false;
  /**
   * Shows the marker and plays. After a cancelled or finished animation (pendingResume) the
   * animation restarts from the selection. Otherwise, on API 19 and above, a paused animator is
   * resumed, or a new one started if none exists.
   */
  private void resumePlaybackIfNeeded() {
    if(positionIcon.getVisibility() == View.GONE) {
      positionIcon.setVisibility(View.VISIBLE);
    }

    player.setStartOrPause(true);
    if (pendingResume) {
      pendingResume = false;
      playRequested = true;
      startPlayback();
    } else {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        if(progressAnimator != null) {
          progressAnimator.resume();
        } else {
          playRequested = true;
          startPlayback();
        }
      }
    }
  }

  private void updatePositionIcon() {
    if(!isUserPaused) {
      if (positionIcon.getVisibility() == View.GONE) {
        positionIcon.setVisibility(View.VISIBLE);
      }
    }

    double redStart = (TrimVideoUtil.RECYCLER_VIEW_PADDING + TrimVideoUtil.THUMB_MARGIN) + ((startMs - scrollOffsetMs) * pixelsPerMs);
    setPositionIconPos(new Double(redStart).intValue());
  }

  //第一个可见缩略图相对最左边的滑动距离
  private int currentScrollX() {
    LinearLayoutManager layoutManager = (LinearLayoutManager) framesRecyclerView.getLayoutManager();
    int position = layoutManager.findFirstVisibleItemPosition();
    View firstVisibleChildView = layoutManager.findViewByPosition(position);
    int scrollX;
    if (firstVisibleChildView == null) {
      scrollX = 0;
    } else {
      int itemWidth = firstVisibleChildView.getWidth();
      scrollX = position * itemWidth - firstVisibleChildView.getLeft();
    }
    return scrollX;
  }

  /**
   * Animates the marker's left margin in a straight line to the end of the selection over the
   * remaining video milliseconds, so it moves at playback speed. Example: start 10000, end 40000,
   * offset 0, padding plus margin 40, pixelsPerMs 0.02 animate 240 to 840 px over 30000 ms. If a
   * drag left the marker past the start, the player seeks there and the animation runs from the
   * current margin over endMs minus that position.
   */
  private void startPositionAnimation() {
    resetFlags();

    if (positionIcon.getVisibility() == View.GONE) {
      positionIcon.setVisibility(View.VISIBLE);
    }

    final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) positionIcon.getLayoutParams();

    leftBoundPx = (TrimVideoUtil.RECYCLER_VIEW_PADDING + TrimVideoUtil.THUMB_MARGIN) + (startMs - scrollOffsetMs) * pixelsPerMs;
    long duration;

    if(progressPx > leftBoundPx) {
      rightBoundPx = (TrimVideoUtil.RECYCLER_VIEW_PADDING + TrimVideoUtil.THUMB_MARGIN) + ((endMs - scrollOffsetMs) * pixelsPerMs);
      leftBoundPx = params.leftMargin;

      long pos = new Double((progressPx - TrimVideoUtil.RECYCLER_VIEW_PADDING - TrimVideoUtil.THUMB_MARGIN) * msPerPixel).longValue() + scrollOffsetMs;
      player.seekTo(pos);
      duration = new Double(endMs - pos).longValue();

      progressPx = (TrimVideoUtil.RECYCLER_VIEW_PADDING + TrimVideoUtil.THUMB_MARGIN);
    } else {
      rightBoundPx = (TrimVideoUtil.RECYCLER_VIEW_PADDING + TrimVideoUtil.THUMB_MARGIN) + ((endMs - scrollOffsetMs) * pixelsPerMs);
      duration = (endMs - scrollOffsetMs) - (startMs - scrollOffsetMs);
    }

    if(duration > 0) {
      progressAnimator =
              ValueAnimator.ofFloat((float) leftBoundPx, (float) rightBoundPx).setDuration(duration);
      progressAnimator.setInterpolator(new LinearInterpolator());

      progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
          params.leftMargin = new Float((Float) animation.getAnimatedValue()).intValue();
          positionIcon.setLayoutParams(params);
          // On reaching the end the animator is dropped and pendingResume set, so the next resume
          // starts a new animation and does not resume this one.
          if (((Float) animation.getAnimatedValue()).floatValue() == (float) rightBoundPx) {
            pendingResume = true;
            progressAnimator = null;
          }
        }
      });

      progressAnimator.start();
    }
  }

  void setPositionIconPos(int leftMargin) {
    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) positionIcon.getLayoutParams();
    params.leftMargin = leftMargin;
    positionIcon.setLayoutParams(params);
  }

  /**
   * With resume set, the next resumePlaybackIfNeeded starts a new animation from the selection and
   * does not resume the old animator.
   */
  private void cancelAnimation(boolean resume) {
    if(resume) {
      pendingResume = true;
    }
    handler.removeCallbacks(progressRunnable);
    if (progressAnimator != null) {
      positionIcon.clearAnimation();
      progressAnimator.cancel();
      progressAnimator = null;
    }
  }

  /**
   * Re-posts itself on the handler until playback reaches endMs or the video's end, then pauses,
   * seeks back to startMs and plays again so the selection loops; playRequested is set so the next
   * startPlayback call restarts the marker.
   */
  private void playbackTick() {
    long currentPosition = player.getCurrentPosition();

    if ( currentPosition < endMs && !(currentPosition >= totalDuration)) {
      handler.post(progressRunnable);
    } else {
      seekBaseMs = startMs;

      player.setStartOrPause(false);
      cancelAnimation(true);
      playRequested = true;
      player.seekTo(startMs);
      player.setStartOrPause(true);
    }
  }

  /**
   * One thumbnail request handed from queueThumbs to the worker thread; the worker compares id
   * with lastCmdId to skip a command it already ran.
   */
  private class ShootvideoCmd {
    public int id;
    public Context context;
    public Uri uri;
    public int totalThumbs;
    public long startPos;
    public long endPos;
  }

  /**
   * Above 0 while a rescale has been requested but not applied; scrollRunnable and layoutListener
   * return early during that time.
   */
  private int refreshCount = 0;
  private int scrollThreshold;
  private int lastScrollX = 0;
  private boolean isScrolling;
  private long scrollOffsetMs = 0;
  /**
   * Builds the full-screen, non-cancellable loading dialog on first use and reuses it afterwards.
   */
  private Dialog getDialog() {
    if (dialog == null) {
      //设置背景透明，去除默认背景
      dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
      //设置全屏
      dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
              WindowManager.LayoutParams.FLAG_FULLSCREEN);
      //设置内容
      dialog.setContentView(R.layout.loading);
      //设置点击外部不可取消
      dialog.setCancelable(false);
    }

    return dialog;
  }

  private Thread worker = null;
  private boolean stopWorker = false;
  int cmdCounter = 0;
  int lastCmdId = 0;
  int loadedThumbs = 0;
  boolean isExtracting = false;
  int lastThumbCount = 0;
  /**
   * Filled by queueThumbs on the UI thread and read and cleared by the worker; only its last
   * element is ever acted on.
   */
  List<ShootvideoCmd> commands = new ArrayList<ShootvideoCmd>();
  /**
   * Stops the progress tick and animation, then the player and the worker. Pending thumbnail tasks
   * are cancelled so none reach the adapter afterwards.
   */
  public void release() {
    cancelAnimation(false);
    player.onDestroy();
    stopWorker();

    BackgroundExecutor.cancelAll("shootvideothumb", true);
    UiThreadExecutor.cancelAll("shootvideothumb");

    if(dialog != null) {
      dialog.dismiss();
    }
  }
}
