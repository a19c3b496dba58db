/*
 * Supplies thumbnail bitmaps to a RecyclerView: addThumbnail appends frames one at a time and
 * clearThumbnails empties the list. Position 0 gets view type -1, and the position
 * VideoTrimmerView.thumbsCount - 1 gets type -2 with a FootViewHolder sized to lastThumbWidth
 * rounded up. All other cells use TrimVideoUtil.thumbWidth. Those static values in
 * VideoTrimmerView and TrimVideoUtil must be set before items are added, since types and widths
 * are read when holders are created and bound.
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
import com.video.android.utils.TrimVideoUtil;
import com.video.android.widget.VideoTrimmerView;
import com.tellazo.cn.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 视频剪辑控件的每项item适配器
 */
public class VideoTrimmerAdapter extends RecyclerView.Adapter {

    private Context context;
    private LayoutInflater inflater;
    private List<Bitmap> thumbnails = new ArrayList<>();

    public VideoTrimmerAdapter(Context context) {
        this.context = context;
        inflater=LayoutInflater.from(context);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Only -2 gets the footer holder; -1 and the default type share TrimmerViewHolder.
        if (viewType == -2) {
            return new FootViewHolder(inflater.inflate(R.layout.video_thumb_item_layout,parent,false));
        } else {
            return new TrimmerViewHolder(inflater.inflate(R.layout.video_thumb_item_layout,parent,false));
        }
    }

    private final class TrimmerViewHolder extends RecyclerView.ViewHolder {

        ImageView thumbnail;

        TrimmerViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.thumb);
            final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) thumbnail.getLayoutParams();
            layoutParams.width = TrimVideoUtil.thumbWidth;
            thumbnail.setLayoutParams(layoutParams);
        }
    }

    private final class FootViewHolder extends RecyclerView.ViewHolder {

        ImageView thumbnail;

        FootViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.thumb);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) thumbnail.getLayoutParams();
            // Rounded up so the last, partial cell never falls short, e.g. 37.2 becomes 38.
            layoutParams.width = new Double(Math.ceil(VideoTrimmerView.lastThumbWidth)).intValue();
            thumbnail.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The footer's bitmap is rescaled to the rounded width and 51.7 dp tall; other cells show
        // the bitmap unscaled in the fixed-width view.
        if (position == VideoTrimmerView.thumbsCount - 1&&
                holder instanceof FootViewHolder) {
            FootViewHolder h = (FootViewHolder) holder;
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) h.thumbnail.getLayoutParams();
            int width = new Double(Math.ceil(VideoTrimmerView.lastThumbWidth)).intValue();
            layoutParams.width = width;
            int height = UnitConverter.dpToPx(51.7f);
            Bitmap bitmap = Bitmap.createScaledBitmap(thumbnails.get(position), width, height, false);
            h.thumbnail.setImageBitmap(bitmap);
        } else {
            TrimmerViewHolder h = (TrimmerViewHolder) holder;
            h.thumbnail.setImageBitmap(thumbnails.get(position));
        }
    }

    @Override
    public int getItemCount() {
        return thumbnails.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is checked first, so when thumbsCount is 1 the only cell is not treated as
        // the footer.
        if (position == 0) {
            return -1;
        } else if (position == VideoTrimmerView.thumbsCount-1) {
            return -2;
        } else {
            return super.getItemViewType(position);
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void addThumbnail(Bitmap bitmap) {
        this.thumbnails.add(bitmap);
        // The new item is created with its own view type, so the last one gets its footer sizing.
        notifyItemInserted(this.thumbnails.size() - 1);
    }

    /**
     * The count is taken before clearing so the removal notice covers the old range; on an empty
     * list it notifies a zero-length range.
     */
    public void clearThumbnails() {
        int count = this.thumbnails.size();
        this.thumbnails.clear();
        notifyItemRangeRemoved(0, count);
    }

}
