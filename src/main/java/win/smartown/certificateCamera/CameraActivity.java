/*
 * A capture screen with two states: an option bar over a live preview with a frame template, and a
 * result bar showing the cropped photo. takePhoto moves to the result state, cancel restores the
 * template and preview, and confirm writes the bitmap held in cropped to a JPEG and finishes with
 * its path. type, read once in onCreate, fixes both the frame's aspect ratio and its template
 * image.
 */
package win.smartown.certificateCamera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import win.smartown.android.library.certificateCamera.R;

/**
 * 证件拍摄界面。"type" 1 身份证正面，2 身份证背面，3 营业执照竖版，4 营业执照横版。
 * 拍摄后裁剪出框内的部分，确认后保存，以结果码20返回路径（用getImagePath(Intent)读取）。
 */
public class CameraActivity extends Activity implements View.OnClickListener {
    public final static int TYPE_IDCARD_FRONT = 1;
    public final static int TYPE_IDCARD_BACK = 2;
    public final static int TYPE_COMPANY_PORTRAIT = 3;
    public final static int TYPE_COMPANY_LANDSCAPE = 4;
    public final static int RESULT_CODE = 20;

    private CameraPreview cameraPreview;
    private View cropContainer;
    private ImageView cropView;
    private ImageView flashView;
    private View optionView;
    private View resultView;
    private int type;
    /**
     * Set by the picture callback and read by saveAndFinish; cancel clears it.
     */
    private Bitmap cropped;

    /**
     * 读取拍摄结果的图片路径
     */
    public static String getImagePath(Intent data) {
        return data.getStringExtra("result");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing or unknown type gives 0, which uses the ID card ratio and leaves the frame
        // without a template.
        type = getIntent().getIntExtra("type", 0);
        setContentView(R.layout.activity_camera_cert);
        cameraPreview = (CameraPreview) findViewById(R.id.camera_surface);
        cropContainer = findViewById(R.id.camera_crop_container);
        cropView = (ImageView) findViewById(R.id.camera_crop);
        flashView = (ImageView) findViewById(R.id.camera_flash);
        optionView = findViewById(R.id.camera_option);
        resultView = findViewById(R.id.camera_result);

        // 框宽为屏宽减去两侧各24dp，高按证件比例：身份证85.6x54mm，营业执照按A4
        float density = getResources().getDisplayMetrics().density;
        // Only the height is set from this width; the view's actual width comes from the layout,
        // so the ratio holds when the layout leaves the same 24dp on each side. Example: 1080 px
        // wide at density 3 gives 936 px, an ID card height of 590 and a portrait licence height
        // of 1323.
        int width = getResources().getDisplayMetrics().widthPixels - (int) (48 * density);
        float ratio;
        switch (type) {
            case TYPE_COMPANY_PORTRAIT:
                ratio = 297f / 210f;
                break;
            case TYPE_COMPANY_LANDSCAPE:
                ratio = 210f / 297f;
                break;
            default:
                ratio = 54f / 85.6f;
                break;
        }
        cropView.getLayoutParams().height = (int) (width * ratio);
        showFrame();

        cameraPreview.setOnClickListener(this);
        findViewById(R.id.camera_close).setOnClickListener(this);
        findViewById(R.id.camera_take).setOnClickListener(this);
        flashView.setOnClickListener(this);
        findViewById(R.id.camera_result_ok).setOnClickListener(this);
        findViewById(R.id.camera_result_cancel).setOnClickListener(this);
    }

    private void showFrame() {
        // Also called on cancel to swap the cropped photo back for the template; unknown types
        // change nothing.
        switch (type) {
            case TYPE_IDCARD_FRONT:
                cropView.setImageResource(R.mipmap.camera_idcard_front);
                break;
            case TYPE_IDCARD_BACK:
                cropView.setImageResource(R.mipmap.camera_idcard_back);
                break;
            case TYPE_COMPANY_PORTRAIT:
                cropView.setImageResource(R.mipmap.camera_company);
                break;
            case TYPE_COMPANY_LANDSCAPE:
                cropView.setImageResource(R.mipmap.camera_company_landscape);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.camera_surface) {
            cameraPreview.triggerAutoFocus();
        } else if (id == R.id.camera_close) {
            finish();
        } else if (id == R.id.camera_take) {
            takePhoto();
        } else if (id == R.id.camera_flash) {
            boolean on = cameraPreview.toggleFlash();
            flashView.setImageResource(on ? R.mipmap.camera_flash_on : R.mipmap.camera_flash_off);
        } else if (id == R.id.camera_result_ok) {
            saveAndFinish();
        } else if (id == R.id.camera_result_cancel) {
            // The preview view is enabled again so taps reach autofocus, and the preview is
            // restarted for the next shot.
            cropped = null;
            showFrame();
            resultView.setVisibility(View.GONE);
            optionView.setVisibility(View.VISIBLE);
            cameraPreview.setEnabled(true);
            cameraPreview.startPreview();
        }
    }

    private void takePhoto() {
        // Hiding the options and disabling the preview blocks a second shot and focus taps while
        // the capture runs; the preview stays disabled until cancel.
        optionView.setVisibility(View.GONE);
        cameraPreview.setEnabled(false);
        cameraPreview.takePicture(new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                // 框在预览中的位置按比例换算到照片上（预览铺满界面）
                float sx = (float) bitmap.getWidth() / cameraPreview.getWidth();
                float sy = (float) bitmap.getHeight() / cameraPreview.getHeight();
                // getLeft and getTop are relative to the parent, so the container's offset is
                // added to place the frame in the preview's coordinates.
                int left = cropContainer.getLeft() + cropView.getLeft();
                int top = cropContainer.getTop() + cropView.getTop();
                // Example: a 1080x1920 preview and a 2160x3840 photo give sx = sy = 2, so a frame
                // at (72, 600) sized 936x590 becomes the photo region at (144, 1200) sized
                // 1872x1180.
                cropped = Bitmap.createBitmap(bitmap, (int) (left * sx), (int) (top * sy),
                        (int) (cropView.getWidth() * sx), (int) (cropView.getHeight() * sy));
                cropView.setImageBitmap(cropped);
                resultView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void saveAndFinish() {
        File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                "certificate_" + type + "_" + System.currentTimeMillis() + ".jpg");
        // try-with-resources closes the stream before the path is returned, so the caller finds a
        // complete file.
        try (FileOutputStream out = new FileOutputStream(file)) {
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            // On failure the screen stays on the result, so the user can try again or cancel.
            Toast.makeText(this, "保存失败", Toast.LENGTH_SHORT).show();
            return;
        }
        // The result code is 20, not RESULT_OK, so callers must check for RESULT_CODE.
        setResult(RESULT_CODE, new Intent().putExtra("result", file.getAbsolutePath()));
        finish();
    }
}
