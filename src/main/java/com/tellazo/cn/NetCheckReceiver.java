/*
 * Relays connectivity changes to the running page: on a CONNECTIVITY_CHANGE broadcast it reads the
 * "noConnectivity" extra and passes it to MainActivity.handleMessage.
 */
package com.tellazo.cn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class NetCheckReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("NetCheckReceiver", "org/calbetor/net");
        if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
            Log.e("NetCheckReceiver", "ACTION:" + intent.getAction());
            // A missing extra defaults to false, so the broadcast is treated as connected.
            boolean isBreak = intent.getBooleanExtra("noConnectivity", false);
            Log.e("NetCheckReceiver","is break:"+isBreak);
            if (isBreak) {
                Log.d("NetCheckReceiver", "onTeceive:NOT connected, stopping Updaterservice");
                MainActivity.handleMessage(true);
            } else {
                Log.d("NetCheckReceiver", "onReceive: connected, starting UpdaaterService");
                MainActivity.handleMessage(false);
            }
        }
    }
}
