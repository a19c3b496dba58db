/*
 * Activities built on this go to MainActivity in a fresh task and finish themselves while the
 * shared status is still -1.
 */
package com.tellazo.cn;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppStatusManager.getInstance().getStatus() == -1) {
            Intent intent = new Intent(this, com.tellazo.cn.MainActivity.class);
            // NEW_TASK with CLEAR_TASK drops the task's existing activities so MainActivity
            // becomes its root.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }

}
