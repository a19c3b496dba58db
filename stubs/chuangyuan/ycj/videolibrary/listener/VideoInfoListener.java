// Stands in for the yjPlay player's playback listener (library not served).
package chuangyuan.ycj.videolibrary.listener;

import com.google.android.exoplayer2.ExoPlaybackException;

public interface VideoInfoListener {
    /** Playback reached READY for the first time after startPlayer. */
    void onPlayStart(long currPosition);

    void onLoadingChanged();

    void onPlayerError(ExoPlaybackException e);

    void onPlayEnd();

    /** Whether playback is wanted (play/pause). */
    void isPlaying(boolean playWhenReady);
}
