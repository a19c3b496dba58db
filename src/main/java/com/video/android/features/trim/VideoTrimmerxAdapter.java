/*
 * Supplies thumbnail bitmaps to a RecyclerView using a single holder type. Every cell is
 * TrimVideoxUtil.thumbAreaWidth / thumbCount wide, using integer division, so 1000 / 7 gives 142
 * per cell and a strip 6 px short. On each bind the bitmap is scaled to that width and 50 dp tall.
 * Bitmaps arrive one at a time through addThumbnail and are dropped together by clearThumbnails.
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
import com.video.android.utils.TrimVideoxUtil;
import com.tellazo.cn.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 视频剪辑控件的每项item适配器
 */
public class VideoTrimmerxAdapter extends RecyclerView.Adapter {

    private Context context;
    private LayoutInflater inflater;
    private List<Bitmap> thumbnails = new ArrayList<>();

    public VideoTrimmerxAdapter(Context context) {
        this.context = context;
        inflater=LayoutInflater.from(context);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new TrimmerViewHolder(inflater.inflate(R.layout.video_thumb_item_layout,parent,false));
    }

    private final class TrimmerViewHolder extends RecyclerView.ViewHolder {

        ImageView thumbnail;

        TrimmerViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.thumb);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) thumbnail.getLayoutParams();
            // A thumbCount of 0 throws ArithmeticException here, so it must be set before the
            // first holder is created.
            layoutParams.width = TrimVideoxUtil.thumbAreaWidth / TrimVideoxUtil.thumbCount;
            thumbnail.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        TrimmerViewHolder h = (TrimmerViewHolder) holder;
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) h.thumbnail.getLayoutParams();
        int width = TrimVideoxUtil.thumbAreaWidth / TrimVideoxUtil.thumbCount;
        int height = UnitConverter.dpToPx(50);
        // A new scaled bitmap is made on every bind, including rebinds of the same position.
        Bitmap bitmap = Bitmap.createScaledBitmap(thumbnails.get(position), width, height, false);
        h.thumbnail.setImageBitmap(bitmap);
    }

    @Override
    public int getItemCount() {
        return thumbnails.size();
    }

    /**
     * Appending and notifying only the new position lets the strip fill in as frames are
     * extracted.
     */
    public void addThumbnail(Bitmap bitmap) {
        this.thumbnails.add(bitmap);
        notifyItemInserted(this.thumbnails.size() - 1);
    }

    /**
     * The size is read before clearing so the removal notice spans every old item.
     */
    public void clearThumbnails() {
        int count = this.thumbnails.size();
        this.thumbnails.clear();
        notifyItemRangeRemoved(0, count);
    }

}
