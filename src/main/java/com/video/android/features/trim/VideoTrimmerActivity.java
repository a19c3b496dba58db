/*
 * Hosts the video trimming screen. start launches it for a result with the video path as an extra,
 * and onCreate hands that path to trimmerView and registers the activity as its trim listener. The
 * lifecycle callbacks drive the view's player: initPlayer on start, pause and restore marking on
 * pause, resume on resume, and release on destroy. The view reports back through onTrimStatus,
 * onProgress, onTrimmed, onFinish and onError, which show a spinner or progress dialog and finally
 * set the result and finish. The fields dialog, dialogType, progress and cancelled are shared by
 * these callbacks, and cancelled, set by the back key, stops a late onTrimmed from returning a
 * path.
 */
package com.video.android.features.trim;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.FragmentActivity;

import cn.bingoogolapple.progressbar.BGAProgressBar;

import com.video.android.interfaces.TrimVideoListener;
import com.video.videotrimmer.utils.TrimVideoUtilsAd;
import com.tellazo.cn.BaseActivity;
import com.tellazo.cn.R;
import com.tellazo.cn.databinding.ActivityTrimmerLayoutBinding;
import com.tellazo.cn.view.FullScreenDialog;

import java.io.File;

import utils.Debouncer;
import utils.LocalStorageUtils;

public class VideoTrimmerActivity extends BaseActivity implements TrimVideoListener {
    public FullScreenDialog dialog = null;
    private ActivityTrimmerLayoutBinding binding;
    public String currentPath = null;
    public String videoType = null;
    /**
     * 1 selects the spinner layout and any other value the progress layout; prepareDialog throws
     * away the current dialog whenever a different type is requested.
     */
    private int dialogType = 1;// = 1 旋转  = 2 进度
    private Debouncer<Integer> debouncer;
    /**
     * Last value reported by onProgress, read by the debounced refresh and when a progress dialog
     * is built.
     */
    private int progress = 0;
    /**
     * Multiplied by 1000 and prefixed to the returned path; it stays 0 unless set from outside.
     */
    public long startSeconds = 0;

    // 标记是否取消裁剪操作
    private boolean cancelled = false;

    /**
     * Does nothing for a null or empty path; otherwise the caller later receives the "path" extra
     * in onActivityResult for request code 1.
     */
    public static void start(FragmentActivity context, String video) {
        if (!TextUtils.isEmpty(video)) {
            Bundle bl = new Bundle();
            bl.putString("video-file-path", video);
            Intent main = new Intent(context, VideoTrimmerActivity.class);
            main.putExtras(bl);
            context.startActivityForResult(main, 1);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        binding = DataBindingUtil.setContentView(this, R.layout.activity_trimmer_layout);

        // With no extras the view is given an empty path.
        Bundle i = getIntent().getExtras();
        String path = "";
        videoType = LocalStorageUtils.getString("videotype");
        if (i != null) {
            path = i.getString("video-file-path");
        }
        if (binding.trimmerView != null) {
            currentPath = path;
            binding.trimmerView.setOnTrimVideoListener(this);
            binding.trimmerView.setVideo(Uri.parse(path), false);
        }
        // Reset so a cancel from an earlier instance cannot suppress this session's result.
        cancelled = false;
        // Clears old cached .mp4 files before trimming starts.
        deleteOldVideos();
    }

    @Override
    public void onResume() {
        super.onResume();
        binding.trimmerView.resumeIfRestoring();
    }

    @Override
    public void onPause() {
        super.onPause();
        binding.trimmerView.pauseIfPlaying();
        // Marks the view so resumeIfRestoring in onResume picks playback back up.
        binding.trimmerView.setRestoreState(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.dialog != null) {
            this.dialog.dismiss();
        }
        // Drops the static listener so the utility no longer holds a callback into this finished
        // activity.
        TrimVideoUtilsAd.listener = null;
        binding.trimmerView.release();
    }

    @Override
    protected void onStart() {
        super.onStart();
        binding.trimmerView.initPlayer();
    }

    /**
     * When the requested type differs from the current one, the old dialog is dismissed and
     * discarded, then a new one is built; the same type reuses the existing dialog. For example,
     * onTrimStatus(1) then onTrimStatus(2) swaps the spinner for a progress bar.
     */
    private Dialog prepareDialog(int dialogType) {
        if (this.dialogType != dialogType) {
            this.dialogType = dialogType;
            if (dialog != null) {
                dialog.dismiss();
                this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                dialog = null;
            }
        }

        if (dialog == null) {
            dialog = new FullScreenDialog(this);
            dialog.setCanceledOnTouchOutside(false);

            if (this.dialogType == 1) {
                View dialogView = LayoutInflater.from(this).inflate(R.layout.loading, null);
                dialog.setContentView(dialogView);
            } else {
                View dialogView = LayoutInflater.from(this).inflate(R.layout.progress, null);
                dialog.setContentView(dialogView);
            }
            // Back on the dialog marks the trim cancelled and finishes; returning false leaves the
            // key unconsumed.
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        cancelled = true;
                        onFinish();
                    }
                    return false;
                }
            });

            dialog.setCancelable(false);
            // Seeds a newly built progress dialog with the last reported value so it does not
            // start from zero mid-trim.
            if (this.dialogType == 2 && progress > 0) {
                BGAProgressBar progressBar = dialog.findViewById(R.id.jxprogressbar);
                progressBar.setProgress(progress, true);
            }
        }
        dialog.getWindow().setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT);
        return dialog;
    }

    /**
     * Applied after show so the shown window is stretched to full size and kept fullscreen.
     */
    private void adjustDialogWindow(final FullScreenDialog dia) {
        Window wHandle = dia.getWindow();
        wHandle.getWindowManager();
        WindowManager.LayoutParams lp = dia.getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.FILL_PARENT;
        lp.height = WindowManager.LayoutParams.FILL_PARENT;
        dia.getWindow().setAttributes(lp);
        dia.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Ignored while the spinner is shown. The debouncer is created once with a 100 ms delay, and
     * the value 1 is only a trigger, since the consumer reads the progress field.
     */
    void updateProgress(int progress) {
        // 去抖，避免频繁刷新
        if (this.dialogType != 1) {
            if (debouncer == null) {
                debouncer = new Debouncer<Integer>(this).setDelay(100)
                        .setConsumer(new Debouncer.Consumer<Integer>() {
                            @Override
                            public void accept(Integer value) {
                                refreshDialogProgress();
                            }
                        });
            }

            this.progress = progress;
            debouncer.debounce(1);
        }
    }

    /**
     * Hops to the UI thread, then posts to the bar itself so the update runs after any pending
     * layout.
     */
    private void refreshDialogProgress() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final BGAProgressBar progressBar = dialog.findViewById(R.id.jxprogressbar);
                progressBar.post(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setProgress(progress, true);
                    }
                });
            }
        });
    }

    /**
     * The type decides which dialog is shown; the call may come off the UI thread, so the work is
     * posted there.
     */
    @Override
    public void onTrimStatus(final int type) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                prepareDialog(type).show();
                adjustDialogWindow(dialog);
            }
        });
    }

    /**
     * Dismisses the dialog first and returns early if cancelled. Otherwise both branches return
     * "startSeconds*1000_lastpath", e.g. startSeconds 3 and "a.mp4" give "3000_a.mp4" (0 gives
     * "0_a.mp4"); isClip additionally records lastpath in currentPath.
     */
    @Override
    public void onTrimmed(String lastpath, boolean failed, boolean isClip, boolean watermark) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dialog != null) {
                    dialog.dismiss();
                }

                if (cancelled) {
                    return;
                }

                binding.trimmerView.release();

                String path;
                if (isClip) {
                    currentPath = lastpath;
                    path = (startSeconds * 1000) + "_" + lastpath;
                    Intent intent = new Intent();
                    intent.putExtra("path", path);
                    VideoTrimmerActivity.this.setResult(Activity.RESULT_OK, intent);
                    // Fullscreen is cleared before finishing so the caller's window is not left
                    // fullscreen.
                    VideoTrimmerActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    VideoTrimmerActivity.this.finish();
                } else {
                    path = (startSeconds * 1000) + "_" + lastpath;
                    Intent intent = new Intent();
                    intent.putExtra("path", path);
                    VideoTrimmerActivity.this.setResult(Activity.RESULT_OK, intent);
                    VideoTrimmerActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    VideoTrimmerActivity.this.finish();
                }

            }
        });
    }

    /**
     * Returns RESULT_OK with no extras, so callers tell a finish from a trim by the missing "path"
     * extra.
     */
    @Override
    public void onFinish() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                binding.trimmerView.release();
                if (dialog != null) {
                    dialog.dismiss();
                }
                Intent intent = new Intent();
                VideoTrimmerActivity.this.setResult(Activity.RESULT_OK, intent);
                VideoTrimmerActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                VideoTrimmerActivity.this.finish();
            }
        });
    }

    /**
     * Errors end the screen just like a normal finish, with no message shown.
     */
    @Override
    public void onError(String message) {
        onFinish();
    }

    @Override
    public void onProgress(int progress) {
        updateProgress(progress);
    }

    /**
     * Back is consumed: it marks cancelled, resets the trim and finishes. Any other key goes to
     * the default handling.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean ret = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 标记取消，停止处理
            cancelled = true;
            binding.trimmerView.resetTrim();
            onFinish();
        } else {
            ret = super.onKeyUp(keyCode, event);
        }
        return ret;
    }

    private String getCachePath() {
        return Environment.getExternalStorageDirectory().getPath()+ "/zelf/cache";
    }

    private void deleteOldVideos() {
        String dir = getCachePath();
        if (!TextUtils.isEmpty(dir)) {
            File file = new File(dir);
            if (file.exists()) {
                File[] files = file.listFiles();
                // listFiles returns null when the directory cannot be read
                if (files != null) {
                    for (File f : files) {
                        // Deletes names containing ".mp4" but not "last", e.g. "clip.mp4" is
                        // removed and "last_clip.mp4" kept.
                        if (f.getName().indexOf("last") <= -1 && f.getName().indexOf(".mp4") > -1) {
                            f.delete();
                        }
                    }
                }
            }
        }
    }
}
