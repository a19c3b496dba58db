// Stands in for the yjPlay player (library not served): an ExoPlayer 2.19 player shown in a VideoPlayerView.
package chuangyuan.ycj.videolibrary.video;

import android.content.Context;
import android.net.Uri;
import android.view.View;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;

import java.util.ArrayList;
import java.util.List;

import chuangyuan.ycj.videolibrary.listener.VideoInfoListener;
import chuangyuan.ycj.videolibrary.listener.VideoWindowListener;
import chuangyuan.ycj.videolibrary.widget.VideoPlayerView;
import chuangyuan.ycj.yjplay.data.DataSource;

public class ExoUserPlayer {
    private final ExoPlayer player;
    private final VideoPlayerView view;
    private final DataSource dataSource;
    private final List<VideoInfoListener> infoListeners = new ArrayList<>();
    private boolean startPending;

    ExoUserPlayer(Context context, VideoPlayerView view, DataSource dataSource, View.OnClickListener playClickListener,
                  final VideoWindowListener windowListener) {
        this.view = view;
        this.dataSource = dataSource;
        player = new ExoPlayer.Builder(context).build();
        view.getPlayerView().setPlayer(player);
        view.getPlaybackControlView().setPlayer(player);
        view.setOnClickListener(playClickListener);
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_READY && startPending) {
                    startPending = false;
                    for (VideoInfoListener l : new ArrayList<>(infoListeners)) {
                        l.onPlayStart(player.getCurrentPosition());
                    }
                } else if (state == Player.STATE_ENDED) {
                    for (VideoInfoListener l : new ArrayList<>(infoListeners)) {
                        l.onPlayEnd();
                    }
                }
            }

            @Override
            public void onIsLoadingChanged(boolean isLoading) {
                for (VideoInfoListener l : new ArrayList<>(infoListeners)) {
                    l.onLoadingChanged();
                }
            }

            @Override
            public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
                for (VideoInfoListener l : new ArrayList<>(infoListeners)) {
                    l.isPlaying(playWhenReady);
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                for (VideoInfoListener l : new ArrayList<>(infoListeners)) {
                    l.onPlayerError((ExoPlaybackException) error);
                }
            }

            @Override
            public void onTimelineChanged(Timeline timeline, int reason) {
                if (windowListener != null) {
                    windowListener.onCurrentIndex(player.getCurrentMediaItemIndex(), timeline.getWindowCount());
                }
            }
        });
    }

    public void setPlayUri(Uri uri) {
        player.setMediaSource(new ProgressiveMediaSource.Factory(dataSource.getDataSourceFactory())
                .createMediaSource(MediaItem.fromUri(uri)));
    }

    /** Prepares (again after an error, from the start after the end) and plays. */
    public void startPlayer() {
        startPending = true;
        if (player.getPlaybackState() == Player.STATE_IDLE) {
            player.prepare();
        } else if (player.getPlaybackState() == Player.STATE_ENDED) {
            player.seekToDefaultPosition();
        }
        player.setPlayWhenReady(true);
    }

    public void setStartOrPause(boolean play) {
        player.setPlayWhenReady(play);
    }

    public boolean isPlaying() {
        return player.getPlayWhenReady();
    }

    public void seekTo(long positionMs) {
        player.seekTo(positionMs);
    }

    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    public ExoPlayer getPlayer() {
        return player;
    }

    public VideoPlayerView getVideoPlayerView() {
        return view;
    }

    public void addVideoInfoListener(VideoInfoListener listener) {
        infoListeners.add(listener);
    }

    /** The flag (shown in full screen) has no counterpart in this stand-in. */
    public void hideControllerView(boolean fullScreen) {
        view.getPlaybackControlView().hide();
    }

    public void showControllerView(boolean fullScreen) {
        view.getPlaybackControlView().show();
    }

    /** Whether the user may drag the time bar. */
    public void setSeekBarSeek(boolean enable) {
        view.getPlaybackControlView().findViewById(com.google.android.exoplayer2.ui.R.id.exo_progress).setEnabled(enable);
    }

    public void onPause() {
        player.setPlayWhenReady(false);
    }

    public void onDestroy() {
        player.release();
    }
}
