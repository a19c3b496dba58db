/*
 * Pads only the two outer ends of a horizontal strip: the item at adapter position 0 gets space on
 * its left and the item at thumbCount - 1 gets space on its right, and update changes both for
 * later layouts.
 */
package com.video.android.widget;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Leaves space before the first and after the last of thumbCount items, so the strip lines up
 * with the range bar's handles.
 */
public class SpacesItemDecoration2 extends RecyclerView.ItemDecoration {
    private int space;
    private int thumbCount;

    public SpacesItemDecoration2(int space, int thumbCount) {
        this.space = space;
        this.thumbCount = thumbCount;
    }

    public void update(int space, int thumbCount) {
        this.space = space;
        this.thumbCount = thumbCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        outRect.left = position == 0 ? space : 0;
        // With thumbCount 1 the only item gets space on both sides.
        outRect.right = position == thumbCount - 1 ? space : 0;
    }
}
