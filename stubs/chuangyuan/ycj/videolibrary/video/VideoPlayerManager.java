// Stands in for the yjPlay player manager (library not served): the builder that binds an ExoUserPlayer to
// the VideoPlayerView with the given id in the activity.
package chuangyuan.ycj.videolibrary.video;

import android.app.Activity;
import android.view.View;

import chuangyuan.ycj.videolibrary.listener.VideoWindowListener;
import chuangyuan.ycj.videolibrary.widget.VideoPlayerView;
import chuangyuan.ycj.yjplay.data.DataSource;

public class VideoPlayerManager {
    private static final VideoPlayerManager INSTANCE = new VideoPlayerManager();
    public static VideoPlayerManager getInstance() {
        return INSTANCE;
    }

    /** Whether to warn before playing on mobile data; this stand-in does not check the network. */
    public void serEnableHintGPRS(boolean enable) {
    }

    public static class Builder {
        private final Activity activity;
        private final int viewId;
        private DataSource dataSource;
        private View.OnClickListener playClickListener;
        private VideoWindowListener windowListener;

        /** type: the original's player kind; this stand-in has one. */
        public Builder(Activity activity, int type, int viewId) {
            this.activity = activity;
            this.viewId = viewId;
        }

        public Builder setDataSource(DataSource dataSource) {
            this.dataSource = dataSource;
            return this;
        }

        /** This stand-in has no gestures. */
        public Builder setPlayerGestureOnTouch(boolean enable) {
            return this;
        }

        public Builder setOnPlayClickListener(View.OnClickListener listener) {
            playClickListener = listener;
            return this;
        }

        public Builder addOnWindowListener(VideoWindowListener listener) {
            windowListener = listener;
            return this;
        }

        public ExoUserPlayer create() {
            VideoPlayerView view = (VideoPlayerView) activity.findViewById(viewId);
            return new ExoUserPlayer(activity, view, dataSource, playClickListener, windowListener);
        }
    }
}
