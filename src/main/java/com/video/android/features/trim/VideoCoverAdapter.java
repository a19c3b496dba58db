/*
 * Shows a list of frame bitmaps. Each thumbnail's width is scaled from a 60 dp height so the
 * bitmap keeps its aspect ratio. A tap hands the tapped position and the whole list to an optional
 * listener.
 */
package com.video.android.features.trim;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.video.android.butils.UnitConverter;
import com.tellazo.cn.R;

import java.util.ArrayList;
import java.util.List;

public class VideoCoverAdapter extends RecyclerView.Adapter {
    private List<Bitmap> bitmaps = new ArrayList();
    private Context context;
    private OnRecyclerItemClickListener itemClickListener;
    private LayoutInflater inflater;
    /**
     * Holders read this width when they are created. Each new cell therefore takes the width of
     * the most recently added bitmap, and cells already created keep the width they had.
     */
    private int thumbWidth = 0;
    private int frameWidth = 0;

    private final class TrimmerViewHolder extends RecyclerView.ViewHolder {
        ImageView thumb;

        TrimmerViewHolder(View itemView) {
            super(itemView);
            this.thumb = itemView.findViewById(R.id.thumb);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) this.thumb.getLayoutParams();
            params.width = VideoCoverAdapter.this.thumbWidth;
            this.thumb.setLayoutParams(params);
            itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // With no listener set, taps are ignored.
                    if (VideoCoverAdapter.this.itemClickListener != null) {
                        VideoCoverAdapter.this.itemClickListener.onItemClick(TrimmerViewHolder.this.getAdapterPosition(), VideoCoverAdapter.this.bitmaps);
                    }
                }
            });
        }
    }

    public VideoCoverAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new VideoCoverAdapter.TrimmerViewHolder(this.inflater.inflate(R.layout.video_thumb_item_cover_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((TrimmerViewHolder) holder).thumb.setImageBitmap(this.bitmaps.get(position));
    }

    @Override
    public int getItemCount() {
        return this.bitmaps.size();
    }

    public void setOnItemClickListener(OnRecyclerItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void addBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            // The width is the 60 dp height scaled by the bitmap's aspect ratio, using integer
            // division. For example, at 180 px for 60 dp, a 320x180 bitmap gives 180*320/180 =
            // 320.
            this.thumbWidth = (UnitConverter.dpToPx(60) * bitmap.getWidth()) / bitmap.getHeight();
            this.bitmaps.add(bitmap);
            // The new bitmap is always last, so only that one index is reported as inserted.
            notifyItemInserted(this.bitmaps.size() - 1);
        }
    }

    public void clearBitmaps() {
        // The count is taken before clear, because after clear the size is 0 and the removal range
        // would be empty.
        int count = this.bitmaps.size();
        this.bitmaps.clear();
        notifyItemRangeRemoved(0, count);
    }
}
