/*
 * Full-screen screen that plays a video in a cover view and binds to a worker service when it
 * starts. Cover requests go to the service over a Messenger, with replyTo set to a local handler.
 * The handler passes a reply's "reply" path to whatever listener VideoCoverxView.coverListener
 * holds at that moment. onCoverReady returns that path with RESULT_OK unless back was pressed. The
 * back key and onFinish release the player and finish with an empty RESULT_OK intent. onDestroy
 * undoes the bind.
 */
package com.video.android.features.trim;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;

import androidx.databinding.DataBindingUtil;

import com.video.android.interfaces.CoverVideoListener;
import com.video.android.widget.VideoCoverxView;
import com.video.videotrimmer.utils.TrimVideoUtilsAd;
import com.tellazo.cn.BaseActivity;
import com.tellazo.cn.R;
import com.tellazo.cn.databinding.ActivityCoverxLayoutBinding;
import com.tellazo.cn.service.WorkerService;

public class VideoCoverxActivity extends BaseActivity implements CoverVideoListener {

    private ActivityCoverxLayoutBinding binding;
    /**
     * Non-null only while the service is connected.
     */
    Messenger serviceMessenger = null;
    public Dialog progressDialog = null;
    public String videoPath = null;
    /**
     * serviceBound turns true only once the connection arrives. bindRequested turns true as soon
     * as bindService accepts the bind, so the two differ in between.
     */
    boolean serviceBound;
    boolean bindRequested;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            serviceMessenger = new Messenger(iBinder);
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceMessenger = null;
            serviceBound = false;
        }
    };

    /**
     * The handler is created during construction on the main thread, so replies are handled on the
     * main looper.
     */
    private Messenger replyMessenger = new Messenger(new VideoCoverxActivity.ReceiverReplyMsgHandler());
    private int messageWhat = 1;
    private int unusedCounter = 0;
    private boolean backPressed = false;


    /**
     * If the connection has not arrived yet, the request is dropped and no reply will come.
     */
    public void sendCoverRequest(String originalFilePath,String destinationFilePath, long startMs){
        if(serviceBound){
            // Uses what code 1 with both args 0. The paths and start time travel in the Bundle.
            Message message = Message.obtain(null, 1, 0, 0);
            Bundle bundle = new Bundle();
            bundle.putString("videoPath", originalFilePath);
            bundle.putString("coverPath", destinationFilePath);
            bundle.putLong("startMs", startMs);
            message.setData(bundle);
            message.replyTo = replyMessenger;

            try {
                // A RemoteException is only printed, so the request is lost and no reply follows.
                serviceMessenger.send(message);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        // While the listener is null, the reply handler drops incoming covers.
        VideoCoverxView.coverListener = null; // set static to null first.
        binding = DataBindingUtil.setContentView(this, R.layout.activity_coverx_layout);
        videoPath = getIntent().getStringExtra("videoPath");
        if (binding.coverxView != null) {
            binding.coverxView.setOnCoverVideoListener(this);
            binding.coverxView.setVideoUri(Uri.parse(videoPath), false);
        }

        // Reset on each create, so a new instance can deliver covers again.
        backPressed = false;
        setupViews();

    }

    @Override
    public void onResume() {
        super.onResume();
        binding.coverxView.resumePlayback();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with resumePlayback in onResume.
        binding.coverxView.pausePlayback();
        binding.coverxView.setRestoreState(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // Clears the static listener on TrimVideoUtilsAd as well, so it no longer points at this
        // finished screen.
        TrimVideoUtilsAd.listener = null;
        binding.coverxView.release();
        // Unbinds whenever a bind was made, also before its connection arrived, and resets the
        // flags so later code does not unbind twice.
        if (bindRequested) {
            Log.d("coverx", "onClick-->unbindService");
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        binding.coverxView.start();
        // A new bind is started only when no connection is live.
        if (!serviceBound) {
            //Bind service
            Intent intent = new Intent( this, WorkerService.class);
            // bindService returns false when the service cannot be bound. bindRequested then stays
            // false, and onDestroy does not unbind.
            if (bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
                bindRequested = true;
            }
        }
    }

    private void setupViews(){
    }

    /**
     * Static, so it holds no reference to the activity and reaches the screen only through the
     * static listener.
     */
    private static class ReceiverReplyMsgHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 1:
                    String result = message.getData().getString("reply");
                    Log.i("coverx","receiver message from service:"+result);
                    // With no listener registered, the reply is logged and dropped.
                    if (VideoCoverxView.coverListener != null)
                        VideoCoverxView.coverListener.onCoverReady(result);
                    break;

                default:
                    super.handleMessage(message);
            }
        }
    }


    //implements callbacks of CoverVideoListener
    @Override
    public void onCoverReady(final String coverPath) {
        // Posting to the UI thread keeps the dialog and finish on that thread, whichever thread
        // delivers the cover.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // After back, onFinish has already set the result, so a late cover must not
                // replace it with a path.
                if (!backPressed) {
                    binding.coverxView.release();
                    Intent intent = new Intent() ;
                    intent.putExtra("path", coverPath);
                    setResult(RESULT_OK, intent);
                    // Full-screen mode is cleared before leaving so it does not linger on the
                    // screen underneath.
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    finish();
                }
            }
        });
    }

    @Override
    public void onFinish() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // stop player and release
                binding.coverxView.release();
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                Intent intent = new Intent() ;
                // The intent has no "path" extra, so a caller sees RESULT_OK without a cover.
                setResult(RESULT_OK, intent);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                finish();
            }
        });
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Set before onFinish so that a cover reply arriving later is ignored.
            backPressed = true;
            binding.coverxView.clearCache();
            onFinish();
            // Returning true consumes the key, so the default back handling does not run.
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
}
