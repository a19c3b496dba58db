// Stands in for the yjPlay player's control bar (library not served): ExoPlayer's PlayerControlView with the
// single-listener setter the callers use (exoplayer-ui 2.19.1 only has addVisibilityListener).
package chuangyuan.ycj.videolibrary.widget;

import android.content.Context;

import com.google.android.exoplayer2.ui.PlayerControlView;

public class ExoControlView extends PlayerControlView {
    private VisibilityListener listener;

    public ExoControlView(Context context) {
        super(context);
    }

    public void setVisibilityListener(VisibilityListener listener) {
        if (this.listener != null) {
            removeVisibilityListener(this.listener);
        }
        this.listener = listener;
        addVisibilityListener(listener);
    }
}
