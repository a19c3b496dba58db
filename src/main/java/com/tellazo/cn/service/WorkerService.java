/*
 * A bound service that clients reach through a `Messenger`. A message with `what` 1 carries
 * `videoPath`, `coverPath` and `startMs`. The service extracts one frame from the video at that
 * time into `coverPath` with `FFMpegUtil`. On success it replies to `msg.replyTo` with `what` 1
 * and the cover path under `"reply"`. Failure, cancel and progress send nothing back, so the only
 * reply a client ever gets is a success.
 */
package com.tellazo.cn.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.Nullable;

import com.video.VideoHandle.OnEditorListener;
import com.video.videotrimmer.utils.FFMpegUtil;

public class WorkerService extends Service {

    private String tag = "workerservice";
    /**
     * The no-argument `Handler` binds to the looper of the thread that builds the service, so
     * client messages are handled one at a time on that thread.
     */
    final Messenger messenger = new Messenger(new IncomingHandler());
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(tag,"Service is invoke onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        Log.i(tag, "onCreate invoke");
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(tag,"onStartCommand invoke");
        // Currently does nothing, since `prepare` is empty.
        prepare();
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 初始化
     */
    private void prepare(){
    }

    /**
     * service销毁回调
     */
    @Override
    public void onDestroy() {
        Log.i(tag,"onDestroy invoke");
        super.onDestroy();
    }

    class IncomingHandler extends Handler{

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:{
                    // 来自客户端的信息：截取视频帧作为封面，完成后回复封面路径
                    Log.i(tag, "thanks,Service had receiver message from client!");
                    // Kept final so the async success callback can reply. The client must set
                    // `replyTo` to get an answer.
                    final Messenger client = msg.replyTo;
                    Bundle data = msg.getData();
                    String videoPath = data.getString("videoPath");
                    final String coverPath = data.getString("coverPath");
                    // If `startMs` is missing, `Bundle.getLong` yields 0, so the first frame is
                    // taken.
                    long time = data.getLong("startMs");
                    FFMpegUtil.extractFrame(videoPath, coverPath, time, new OnEditorListener() {
                        @Override
                        public void onSuccess() {
                            // The reply reuses `what` 1, matching the request code.
                            Message reply = Message.obtain(null, 1);
                            Bundle bundle = new Bundle();
                            bundle.putString("reply", coverPath);
                            reply.setData(bundle);
                            try {
                                // Throws `RemoteException` if the client's messenger is gone; that
                                // is only printed.
                                client.send(reply);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onProgress(float percent) {

                        }

                        @Override
                        public void onFailure() {

                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                    break;
                }
                default:
                    // Any other `what` goes to the default `Handler` behaviour.
                    super.handleMessage(msg);
            }
        }
    }
}
