/*
 * Plays the video named by the "videoPath" extra in a cover view. Each time the screen starts, it
 * hides the status bar and the action bar and starts playback. The view is given a reference to
 * this activity. returnCoverPath and cancelAndFinish are the public ways out: the first returns
 * the chosen path under "path" with RESULT_OK, and the second releases the player before closing.
 */
package com.video.android.features.trim;

import android.app.ActionBar;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.databinding.DataBindingUtil;

import com.tellazo.cn.BaseActivity;
import com.tellazo.cn.R;
import com.tellazo.cn.databinding.ActivityCoverLayoutBinding;

public class VideoCoverActivity extends BaseActivity {

    private ActivityCoverLayoutBinding binding;
    public String videoPath = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_cover_layout);

        videoPath = getIntent().getStringExtra("videoPath");

        if (binding.coverView != null) {
            binding.coverView.setVideoCoverActivity(this);
            binding.coverView.setVideoUri(Uri.parse(videoPath));
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }


    @Override
    public void onPause()
    {
        super.onPause();
    }


    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        binding.coverView.release();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        // Playback starts on every onStart, including when the screen comes back from the
        // background.
        binding.coverView.start();
    }


    public void returnCoverPath(String path){
        Intent intent = new Intent();
        intent.putExtra("path", path);
        // The caller reads the result from the "path" extra.
        setResult(RESULT_OK, intent);
        finish();
    }

    public void cancelAndFinish(){
        binding.coverView.release();
        finish();
    }
}
