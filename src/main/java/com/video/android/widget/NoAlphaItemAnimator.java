/*
 * RecyclerView animator that ends add animations at once and turns off change animations; removes
 * and moves keep DefaultItemAnimator's behaviour.
 */
package com.video.android.widget;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Thumbnails appear and change in place, without the default fade.
 */
public class NoAlphaItemAnimator extends DefaultItemAnimator {
    public NoAlphaItemAnimator() {
        setSupportsChangeAnimations(false);
    }

    @Override
    public boolean animateAdd(RecyclerView.ViewHolder holder) {
        dispatchAddFinished(holder);
        return false;
    }
}
