/*
 * Shows the device's videos in a four-column grid after asking for permission to read storage, and
 * closes the screen if that permission is denied. The adapter reports every selection change
 * through a callback. The callback stores the chosen path and switches the next-step button
 * between an enabled blue style and a disabled gray one. Back closes the screen, and next step
 * opens the trimming screen with the last stored path.
 */
package com.video.android.features.select;

import android.Manifest;
import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;

import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.GridLayoutManager;

import com.tbruyelle.rxpermissions2.RxPermissions;
import com.video.android.butils.callback.SimpleCallback;
import com.video.android.butils.callback.SingleCallback;
import com.video.android.features.trim.VideoTrimmerActivity;
import com.video.android.models.VideoInfo;
import com.video.android.utils.TrimVideoUtil;
import com.video.android.widget.SpacesItemDecoration;
import com.tellazo.cn.BaseActivity;
import com.tellazo.cn.R;
import com.tellazo.cn.databinding.VideoSelectLayoutBinding;

import io.reactivex.functions.Consumer;

import java.util.List;

public class VideoSelectActivity extends BaseActivity implements View.OnClickListener {
    private VideoSelectLayoutBinding layoutBinding;
    private VideoSelectAdapter adapter;
    private String selectedVideoPath;

    @SuppressLint("CheckResult")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        layoutBinding = DataBindingUtil.setContentView(this, R.layout.video_select_layout);

        // Four columns. SpacesItemDecoration(5) adds the gaps between the cells.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 4);
        layoutBinding.recyclerView.addItemDecoration(new SpacesItemDecoration(5));
        layoutBinding.recyclerView.setHasFixedSize(true);
        adapter = new VideoSelectAdapter(this);
        layoutBinding.recyclerView.setAdapter(adapter);
        layoutBinding.recyclerView.setLayoutManager(layoutManager);

        layoutBinding.shootButton.setOnClickListener(this);
        layoutBinding.backButton.setOnClickListener(this);
        layoutBinding.nextStepButton.setOnClickListener(this);
        layoutBinding.nextStepButton.setTextAppearance(this, R.style.gray_text_18_style);
        // The button starts disabled, so the trimmer cannot be opened while selectedVideoPath is
        // still null.
        layoutBinding.nextStepButton.setEnabled(false);

        adapter.setSelectCallback(new SingleCallback<Boolean, VideoInfo>() {
            @Override
            public void onSingleCallback(Boolean selected, VideoInfo videoInfo) {
                // The adapter passes the clicked video even when it is being deselected, so the
                // path is also updated on deselection. The button is disabled in that case, so the
                // stale path is not used.
                if (videoInfo != null) {
                    selectedVideoPath = videoInfo.getPath();
                }
                layoutBinding.nextStepButton.setEnabled(selected);
                layoutBinding.nextStepButton.setTextAppearance(VideoSelectActivity.this, (selected ? R.style.blue_text_18_style : R.style.gray_text_18_style));
            }
        });

        RxPermissions rxPermissions = new RxPermissions(this);
        final VideoSelectActivity activity = this;
        // The request emits one Boolean, which is true only if the permission was granted. The raw
        // Consumer receives it as an Object and casts it back.
        rxPermissions.request(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}).subscribe(new Consumer() {
            @Override
            public void accept(Object o) throws Exception {
                onPermissionResult(((Boolean) o).booleanValue());
            }

            public void onPermissionResult(boolean isPermissionGranted) throws Exception {
                if (isPermissionGranted) {
                    TrimVideoUtil.loadVideos(activity, new SimpleCallback() {
                        @Override
                        public void onResult(Object obj) {
                            // addVideos appends to the adapter's list and redraws the whole grid.
                            adapter.addVideos((List) obj);
                        }
                    });
                    return;
                }
                // The permission was refused, so the screen is closed instead of showing an empty
                // grid.
                finish();
            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // Buttons are told apart by view id. Clicks on the shoot button match neither branch and
        // do nothing here.
        if (view.getId() == layoutBinding.backButton.getId()) {
            finish();
        } else if (view.getId() == layoutBinding.nextStepButton.getId()) {
            VideoTrimmerActivity.start(this, selectedVideoPath);
        }
    }
}
