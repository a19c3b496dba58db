/*
 * Callback that receives the tapped thumbnail's position and the whole bitmap list.
 */
package com.video.android.features.trim;

import android.graphics.Bitmap;

import java.util.List;

public interface OnRecyclerItemClickListener {
    void onItemClick(int position, List<Bitmap> imageBitmaps);
}
