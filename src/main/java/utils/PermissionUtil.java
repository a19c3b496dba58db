/*
 * Runtime-permission helper keyed by the requesting Activity or Fragment. forContext returns a
 * pending item for that context, reusing one if present. The caller adds permissions and a
 * callback, and request() asks the system only for those not yet granted. The host activity must
 * forward its onRequestPermissionsResult here. That method matches the item by activity and
 * request code, removes it from the shared static list and reports denied or granted permissions.
 */
package utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Build;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * 权限请求工具
 *
 */

public class PermissionUtil {

    /**
     * Static list shared by all contexts; an item leaves it only when a matching result arrives,
     * so items whose request ended early stay and are reused by the next forContext on that
     * context.
     */
    private static List<PermissionItem> pendingItems = new ArrayList<>();

    /**
     * 请求上下文
     */
    public static  <T extends Object> PermissionItem forContext(T context) {
        if (context == null) {
            throw new NullPointerException("context is null");
        }

        // android.app.Fragment is the framework class, so a support-library or androidx Fragment
        // is rejected here.
        if (!(context instanceof Activity || context instanceof Fragment)) {
            throw new IllegalArgumentException("context must be Activity or Fragment");
        }

        // On reuse, permissions added earlier on the same context are still in the set, and
        // setCallback replaces the earlier callback.
        PermissionItem item = findItem(context);

        if (item == null) {
            item = createItem(context);
        }

        return item;
    }

    /**
     * 创建一个权限项
     * @return 返回权限项对象
     */
    private static <T extends Object> PermissionItem<T> createItem(T context) {

        PermissionItem<T> item = new PermissionItem<>();
        item.contextRef = new WeakReference<>(context);
        pendingItems.add(item);

        return item;

    }

    /**
     * 查找权限项
     * @return 返回权限项对象
     */
    private static <T extends Object> PermissionItem<T> findItem(T context) {

        // Matched by identity; entries whose context has been collected are skipped but not
        // removed.
        for (PermissionItem item : pendingItems) {
            if (item.contextRef.get() != null) {
                if (item.contextRef.get() == context) {
                    return item;
                }
            }
        }

        return null;
    }

    /**
     * 请求回调
     */
    public interface Callback {
        void onPermissionDenied(String[] permissions);
        void onPermissionGranted(String[] permissions);
    }

    public static final class PermissionItem<T extends Object> {
        private WeakReference<T> contextRef;
        private Set<String> permissions = new HashSet<>();
        private Callback callback;
        /**
         * Fixed for the item's lifetime, in the range 100 to 199; the result handler compares
         * against it to ignore results of other requests from the same activity.
         */
        private int requestCode = new Random().nextInt(100) + 100;

        /**
         * 添加申请的权限
         */
        public PermissionItem<T> addPermission(String permission) {
            permissions.add(permission);
            return this;
        }

        /**
         * 设置回调
         */
        public PermissionItem<T> setCallback(Callback callback) {
            this.callback = callback;
            return this;
        }

        /*
         * 申请权限
         */
        public void request() {
            // With nothing to ask for, success is reported at once with an empty array.
            if (permissions.size() == 0) {
                if (callback != null) {
                    callback.onPermissionGranted(new String[0]);
                }
                return;
            }

            // Context已经释放，不发起权限申请
            if (contextRef.get() == null) {
                return;
            }

            // 筛选出尚未授予的权限
            Set<String> request = new HashSet<>();
            // Only missing permissions are requested; for example, asking for camera and storage
            // while camera is already held sends just storage to the system.
            for (String permission : permissions) {
                if (checkPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    request.add(permission);
                }
            }

            if (request.size() == 0) {
                if (callback != null) {
                    // When everything is already held, the callback gets the full requested set,
                    // not an empty array.
                    callback.onPermissionGranted(permissions.toArray(new String[permissions.size()]));
                }
                return;
            }

            // 仅 Android M 及以上可动态申请权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestSystemPermissions(request.toArray(new String[request.size()]), requestCode);
            } else {
                // Below API 23 a missing permission cannot be requested at runtime, so it is
                // reported as denied at once.
                if (callback != null) {
                    callback.onPermissionDenied(request.toArray(new String[request.size()]));
                }
            }
        }

        @TargetApi(Build.VERSION_CODES.M)
        private void requestSystemPermissions(String[] permissions, int requestCode) {

            // 这里不检查权限
            T realContext = contextRef.get();
            if (realContext instanceof Activity) {
                ((Activity) realContext).requestPermissions(permissions, requestCode);
            } else if (realContext instanceof Fragment) {
                ((Fragment) realContext).requestPermissions(permissions, requestCode);
            }
        }

        private int checkPermission(String permission) {

            // The context is read again from the weak reference; a collected context falls through
            // to DENIED below.
            T realContext = contextRef.get();

            if (realContext instanceof Activity) {
                return ((Activity) realContext).checkCallingOrSelfPermission(permission);
            } else if (realContext instanceof Fragment) {
                // The fragment must be attached to an activity here, since the check goes through
                // getActivity().
                return ((Fragment) realContext).getActivity().checkCallingOrSelfPermission(permission);
            }

            // Any other context counts as not granted, so the permission is put in the request.
            return PackageManager.PERMISSION_DENIED;
        }
    }

    /**
     * Lookup is by identity with the given activity, so only items created with that Activity as
     * context are answered here.
     */
    public static void onRequestPermissionsResult(Activity activity, int requestCode,
                                                  String[] permissions, int[] grantResults) {
        PermissionItem item = findItem(activity);
        // A mismatched code means the result belongs to another request, so the item stays
        // pending.
        if (item == null || requestCode != item.requestCode) {
            return;
        }

        // The item is removed before the callback runs, so a callback that calls forContext again
        // gets a fresh item.
        pendingItems.remove(item);

        // 查询哪些权限没有申请成功
        Set<String> denied = new HashSet<>();
        // grantResults is index-aligned with permissions, entry for entry.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
            }
        }

        if (item.callback != null) {
            if (denied.size() != 0) {
                item.callback.onPermissionDenied(denied.toArray(new String[denied.size()]));
            } else {
                // On success the item's whole set is reported, including permissions that were
                // already held and never sent to the system.
                item.callback.onPermissionGranted((String[]) item.permissions.toArray(new String[item.permissions.size()]));
            }
        }
    }

}
