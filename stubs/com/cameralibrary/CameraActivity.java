// Stands in for the camera library's capture screen (a device; library not served). "拍照" (type 1, or any
// type but 2) writes a still (a drawn test card) and answers 101 with "path"; "录像" (type 2, or any type
// but 1) writes a placeholder clip file (plain bytes, no frames) and answers 102 with "path". Without the
// camera permission it answers 103.
package com.cameralibrary;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.cameralibrary.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CameraActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            setResult(103, new Intent());
            finish();
            return;
        }
        int type = getIntent().getIntExtra("type", 0);
        LinearLayout buttons = new LinearLayout(this);
        if (type != 2) {
            buttons.addView(button("拍照", false));
        }
        if (type != 1) {
            buttons.addView(button("录像", true));
        }
        setContentView(buttons);
    }

    private Button button(String text, final boolean video) {
        Button shoot = new Button(this);
        shoot.setText(text);
        shoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FileUtil.init();
                File out = new File(FileUtil.folder(), (video ? "VID_" : "IMG_") + System.currentTimeMillis()
                        + (video ? ".mp4" : ".jpg"));
                try (OutputStream os = new FileOutputStream(out)) {
                    if (video) {
                        os.write("camera stand-in clip".getBytes());
                    } else {
                        Bitmap still = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(still);
                        canvas.drawColor(Color.DKGRAY);
                        Paint paint = new Paint();
                        paint.setColor(Color.WHITE);
                        paint.setTextSize(32);
                        canvas.drawText(out.getName(), 20, 240, paint);
                        still.compress(Bitmap.CompressFormat.JPEG, 90, os);
                    }
                } catch (IOException e) {
                    setResult(103, new Intent());
                    finish();
                    return;
                }
                setResult(video ? 102 : 101, new Intent().putExtra("path", out.getAbsolutePath()));
                finish();
            }
        });
        return shoot;
    }
}
