/*
 * Feeds the selection grid with video cells and keeps at most one video selected at a time.
 * selectedVideos and selectedViews are parallel lists that hold the chosen video and the icon view
 * showing its check, so a later click can reset that icon. A click on a cell's panel either turns
 * the same video off or moves the selection to the clicked video. It then reports hasSelection and
 * the clicked video to the callback. Binding draws the duration and thumbnail and restores the
 * check state on recycled cells.
 */
package com.video.android.features.select;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.video.android.butils.DateUtil;
import com.video.android.butils.DeviceUtil;
import com.video.android.butils.callback.SingleCallback;
import com.video.android.models.VideoInfo;
import com.video.android.utils.TrimVideoUtil;
import com.tellazo.cn.R;

import java.util.ArrayList;
import java.util.List;

public class VideoSelectAdapter extends RecyclerView.Adapter {
    /**
     * Grows only through addVideos and is never cleared.
     */
    private List<VideoInfo> videos = new ArrayList();
    /**
     * Holds zero or one entry, and only index 0 is read. selectedViews always has the same length.
     */
    private ArrayList<VideoInfo> selectedVideos = new ArrayList();
    private ArrayList<ImageView> selectedViews = new ArrayList();
    private boolean hasSelection = false;
    private Context context;
    private SingleCallback<Boolean, VideoInfo> selectCallback;

    class VideoViewHolder extends RecyclerView.ViewHolder {
        ImageView coverImage;
        TextView durationText;
        ImageView selectIcon;
        View selectPanel;
        View videoView;

        VideoViewHolder(View itemView) {
            super(itemView);
            videoView = itemView.findViewById(R.id.video_view);
            coverImage = itemView.findViewById(R.id.cover_image);
            durationText = itemView.findViewById(R.id.video_duration);
            selectPanel = itemView.findViewById(R.id.video_select_panel);
            selectIcon = itemView.findViewById(R.id.select);
            // The cover is made square at a quarter of the device width, matching the four-column
            // grid. For example, a width of 1080 px gives 270 px.
            int size = DeviceUtil.getDeviceWidth() / 4;
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) coverImage.getLayoutParams();
            params.width = size;
            params.height = size;
            coverImage.setLayoutParams(params);
            selectPanel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The position is read at click time, so it stays correct after items shift.
                    VideoInfo videoInfo = videos.get(getAdapterPosition());
                    if (selectedVideos.size() > 0) {
                        // Clicking the selected video again turns the selection off.
                        if (videoInfo.equals(selectedVideos.get(0))) {
                            selectIcon.setImageResource(R.drawable.icon_video_unselected);
                            clearSelection();
                            hasSelection = false;
                        } else {
                            // A different video was clicked, so the previous cell's icon is reset
                            // through the stored view before the lists are cleared.
                            selectedViews.get(0).setImageResource(R.drawable.icon_video_unselected);
                            clearSelection();
                            selectVideo(videoInfo);
                            selectIcon.setImageResource(R.drawable.icon_video_selected);
                            hasSelection = true;
                        }
                    } else {
                        clearSelection();
                        selectVideo(videoInfo);
                        selectIcon.setImageResource(R.drawable.icon_video_selected);
                        hasSelection = true;
                    }
                    // The callback is called without a null check, so setSelectCallback must run
                    // before the first click.
                    VideoSelectAdapter.this.selectCallback.onSingleCallback(Boolean.valueOf(hasSelection), VideoSelectAdapter.this.videos.get(getAdapterPosition()));
                }
            });
        }

        /**
         * Adds to both lists together, which keeps them parallel.
         */
        private void selectVideo(VideoInfo videoInfo) {
            VideoSelectAdapter.this.selectedVideos.add(videoInfo);
            VideoSelectAdapter.this.selectedViews.add(selectIcon);
        }
    }

    VideoSelectAdapter(Context context) {
        this.context = context;
    }

    @NonNull
    public VideoViewHolder createVideoViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new VideoViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.video_select_gridview_item, null));
    }

    public void bindVideoViewHolder(@NonNull VideoViewHolder holder, int position) {
        VideoInfo videoInfo = videos.get(position);
        // The duration is divided by 1000 and truncated before formatting. For example, 65400
        // becomes 65.
        holder.durationText.setText(DateUtil.convertSecondsToTime(videoInfo.getDuration() / 1000L));
        ImageLoader.getInstance().displayImage(TrimVideoUtil.toPlayableUrl(videoInfo.getPath()), holder.coverImage);
        // A recycled holder shows this item's own state; the selected item's icon is the one stored.
        boolean selected = selectedVideos.size() > 0 && videoInfo.equals(selectedVideos.get(0));
        holder.selectIcon.setImageResource(selected ? R.drawable.icon_video_selected : R.drawable.icon_video_unselected);
        if (selected) {
            selectedViews.set(0, holder.selectIcon);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // Delegates to the typed helper so binding code can work with VideoViewHolder directly.
        return createVideoViewHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        bindVideoViewHolder((VideoViewHolder) viewHolder, position);
    }

    @Override
    public int getItemCount() {
        return this.videos.size();
    }

    void addVideos(List<VideoInfo> videos) {
        this.videos.addAll(videos);
        notifyDataSetChanged();
    }

    void setSelectCallback(SingleCallback<Boolean, VideoInfo> callback) {
        this.selectCallback = callback;
    }

    /**
     * Empties both lists together, which keeps them parallel.
     */
    private void clearSelection() {
        selectedVideos.clear();
        selectedViews.clear();
    }
}
