// Stands in for the yjPlay player view (library not served), the view a layout gives the player's id
// (R.id.video_loader): ExoPlayer's PlayerView for the picture with an ExoControlView over it.
package chuangyuan.ycj.videolibrary.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.ui.PlayerView;

public class VideoPlayerView extends FrameLayout {
    private final PlayerView playerView;
    private final ExoControlView controlView;

    public VideoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        playerView = new PlayerView(context);
        playerView.setUseController(false);
        addView(playerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        controlView = new ExoControlView(context);
        addView(controlView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    public PlayerView getPlayerView() {
        return playerView;
    }

    public ExoControlView getPlaybackControlView() {
        return controlView;
    }
}
