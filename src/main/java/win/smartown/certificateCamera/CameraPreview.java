/*
 * Shows a live camera preview on a surface and lets the host take pictures, toggle the torch and
 * refocus. The camera's lifetime follows the surface: the holder callback registered by each
 * constructor opens and configures the camera in surfaceCreated and releases it in
 * surfaceDestroyed. In between, the camera field is the shared state. Every public action checks
 * that field for null and does nothing without a camera, which also covers a failed open or
 * configuration.
 */
package win.smartown.certificateCamera;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;

/**
 * 拍摄预览界面
 */

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private static String TAG = CameraPreview.class.getName();
    /**
     * Null before the surface exists, after it is destroyed, and after both configuration attempts
     * fail.
     */
    private Camera camera;

    public CameraPreview(Context context) {
        super(context);
        setupHolder();
    }

    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupHolder();
    }

    public CameraPreview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupHolder();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CameraPreview(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setupHolder();
    }

    /**
     * 配置Holder
     */
    private void setupHolder() {
        SurfaceHolder surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
        surfaceHolder.setKeepScreenOn(true);
        //设置Surface为经常刷新模式（默认SURFACE_TYPE_NORMIAL）
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        camera = CameraUtils.openCamera();
        if (camera != null) {
            try {
                camera.setPreviewDisplay(surfaceHolder);
                Camera.Parameters parameters = camera.getParameters();
                // In portrait, the image is turned 90 degrees both for the on-screen preview and,
                // through setRotation, for captured JPEG pictures. Landscape needs no turn.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    camera.setDisplayOrientation(90);
                    parameters.setRotation(90);
                } else {
                    camera.setDisplayOrientation(0);
                    parameters.setRotation(0);
                }
                // Preview and picture get the same chosen size. When no 16:9 size exists,
                // 1920x1080 is requested anyway.
                Camera.Size size = findBestSize(parameters.getSupportedPreviewSizes());
                if (size != null) {
                    parameters.setPreviewSize(size.width, size.height);
                    parameters.setPictureSize(size.width, size.height);
                } else {
                    parameters.setPreviewSize(1920, 1080);
                    parameters.setPictureSize(1920, 1080);
                }
                camera.setParameters(parameters);
                camera.startPreview();
                // Runs inside the try, so a focus failure also leads to the retry below.
                triggerAutoFocus();
            } catch (Exception e) {
                Log.d(TAG, "Error setting camera preview: " + e.getMessage());
                // This retry sets only the orientation and keeps the camera's default sizes. If it
                // also fails, the camera is released and becomes null, and later calls do nothing.
                try {
                    Camera.Parameters parameters = camera.getParameters();
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        camera.setDisplayOrientation(90);
                        parameters.setRotation(90);
                    } else {
                        camera.setDisplayOrientation(0);
                        parameters.setRotation(0);
                    }
                    camera.setParameters(parameters);
                    camera.startPreview();
                    triggerAutoFocus();
                } catch (Exception e1) {
                    e.printStackTrace();
                    camera.release();
                    camera = null;
                }
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        releaseCamera();
    }

    /**
     * 查找最适合的尺寸
     */
    private Camera.Size findBestSize(List<Camera.Size> list) {
        Camera.Size size = null;
        for (Camera.Size s : list) {
            // Both sides are exact integers divided in float, so any true 16:9 size yields exactly
            // the float of 16/9. For example, 1280x720 and 1920x1080 match, while 1440x1080 does
            // not.
            if (((float) s.width / s.height) == 16F / 9F) {
                if (size == null) {
                    size = s;
                } else {
                    // Keeps the widest match: for 1280x720 followed by 1920x1080 the result is
                    // 1920x1080, and a later size of equal width does not replace it. Returns null
                    // for an empty list or when no entry is 16:9.
                    if (s.width > size.width) {
                        size = s;
                    }
                }
            }
        }
        return size;
    }

    /**
     * 释放相机
     */
    private void releaseCamera() {
        if (camera != null) {
            // The preview is stopped before release, and the field is cleared so later actions and
            // a second release do nothing.
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * 触发自动对焦
     */
    public void triggerAutoFocus() {
        // A null callback starts focusing without reporting the result.
        if (camera != null)
            camera.autoFocus(null);
    }

    /**
     * 切换闪光灯，返回true闪光灯打开
     */
    public boolean toggleFlash() {
        // Stays false unless the torch is switched on here. A mode of off becomes torch and
        // returns true, while any other non-null mode becomes off and returns false.
        boolean result = false;
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            // A camera without a flash unit has no flash mode; it is left as it is.
            if (Camera.Parameters.FLASH_MODE_OFF.equals(parameters.getFlashMode())) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(parameters);
                result = true;
            } else if (parameters.getFlashMode() != null) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(parameters);
            }
        }
        return result;
    }

    /**
     * 拍摄
     *
     * @param callback 拍摄回调
     */
    public void takePicture(Camera.PictureCallback callback) {
        // Only the JPEG callback is passed, and the shutter and raw callbacks are null. The camera
        // stops its preview after a picture, and startPreview restarts it.
        if (camera != null)
            camera.takePicture(null, null, callback);
    }

    /**
     * 开始预览
     */
    public void startPreview() {
        if (camera != null)
            camera.startPreview();
    }
}
