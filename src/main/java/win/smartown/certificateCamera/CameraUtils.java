/*
 * Opens the camera used by the certificate screen through the old Camera API.
 */
package win.smartown.certificateCamera;

import android.hardware.Camera;

public class CameraUtils {

    /**
     * 打开后置摄像头，没有或打开失败时返回null
     */
    public static Camera openCamera() {
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // The first back-facing camera by index wins; a front-only device or a failed open,
            // such as a camera already in use, gives null.
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    return Camera.open(i);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
