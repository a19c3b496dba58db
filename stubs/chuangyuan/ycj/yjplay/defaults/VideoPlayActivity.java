// Stands in for the yjPlay player's default full-screen activity (library not served): plays "video_path"
// (a remote or local video) with the player stand-in.
package chuangyuan.ycj.yjplay.defaults;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import chuangyuan.ycj.videolibrary.video.ExoUserPlayer;
import chuangyuan.ycj.videolibrary.video.VideoPlayerManager;
import chuangyuan.ycj.videolibrary.widget.VideoPlayerView;
import chuangyuan.ycj.yjplay.data.DataSource;

public class VideoPlayActivity extends Activity {
    private ExoUserPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VideoPlayerView view = new VideoPlayerView(this, null);
        view.setId(View.generateViewId());
        setContentView(view);
        player = new VideoPlayerManager.Builder(this, 1, view.getId()).setDataSource(new DataSource(this)).create();
        player.setPlayUri(Uri.parse(getIntent().getStringExtra("video_path")));
        player.startPlayer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        player.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        player.onDestroy();
    }
}
