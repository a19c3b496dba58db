/*
 * Wraps LinearLayoutManager with two changes: a flag the owner flips to stop horizontal scrolling,
 * and a layout pass that logs an IndexOutOfBoundsException instead of letting it crash the app.
 */
package com.video.android.widget;

import android.content.Context;
import android.util.Log;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A LinearLayoutManager whose scrolling can be switched off (while the position icon is dragged)
 * and that survives the index errors RecyclerView throws when items change during a layout pass.
 */
public class RecyclerViewNoBugLinearLayoutManager extends LinearLayoutManager {
    private boolean scrollEnabled = true;

    public RecyclerViewNoBugLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public void setScrollEnabled(boolean scrollEnabled) {
        this.scrollEnabled = scrollEnabled;
    }

    @Override
    public boolean canScrollHorizontally() {
        // Only horizontal scrolling is gated; canScrollVertically is not overridden, so a vertical
        // list keeps scrolling when the flag is false.
        return scrollEnabled && super.canScrollHorizontally();
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Log.e("RecyclerViewNoBug", "layout while items changed", e);
        }
    }
}
