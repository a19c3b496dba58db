package utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.tellazo.cn.MainActivity;

import org.apache.cordova.PageBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionUtilTest {

    @Test
    public void requestsOnlyWhatIsMissingAndMainActivityHandsTheResultOn() {
        ActivityController<MainActivity> controller = PageBridge.start(null);
        MainActivity activity = controller.get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        final List<String[]> granted = new ArrayList<>();
        final List<String[]> denied = new ArrayList<>();
        PermissionUtil.Callback callback = new PermissionUtil.Callback() {
            @Override
            public void onPermissionDenied(String[] permissions) {
                denied.add(permissions);
            }

            @Override
            public void onPermissionGranted(String[] permissions) {
                granted.add(permissions);
            }
        };

        PermissionUtil.forContext(activity).addPermission(Manifest.permission.CAMERA)
                .addPermission(Manifest.permission.RECORD_AUDIO).setCallback(callback).request();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(1, denied.size());
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, denied.get(0));
        assertTrue(granted.isEmpty());

        // All granted: answered at once with the whole set, nothing requested.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        PermissionUtil.forContext(activity).addPermission(Manifest.permission.CAMERA)
                .addPermission(Manifest.permission.RECORD_AUDIO).setCallback(callback).request();
        assertEquals(1, granted.size());
        assertEquals(2, granted.get(0).length);
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
        controller.destroy();
    }
}
