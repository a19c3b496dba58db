/*
 * Reads the stored member id and clears the session keys from the default MMKV store. getMid turns
 * an empty stored id into null, so callers need to test only for null.
 */
package bll.service;

import android.util.Log;

import com.tencent.mmkv.MMKV;

import utils.LocalStorageUtils;

public class UserService {

    public static String getMid() {
        String res = LocalStorageUtils.getString("mid");
        if (res == null || res.isEmpty()) {
            res = null;
        }
        return res;
    }

    public static void clearSession() {
        try {
            // Exceptions from opening or editing the store are caught and logged rather than
            // passed to the caller.
            MMKV kv = MMKV.defaultMMKV();
            kv.remove("domain");
            kv.remove("mid");
            kv.remove("v");
            kv.remove("s");
            kv.remove("z");
            kv.remove("cookie");
        } catch (Exception ex) {
            Log.e("zelf", ex.getMessage());
        }
    }
}
