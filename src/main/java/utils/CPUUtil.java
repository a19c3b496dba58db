/*
 * Tells 32-bit from 64-bit devices by the ABI list.
 */
package utils;

import android.content.Context;
import android.os.Build;

public class CPUUtil {
    // "64" when the device's primary ABI is a 64-bit one (arm64-v8a, x86_64), else "32".
    // Callers compare by identity, so only these literals are returned.
    public static String getCpuBits(Context context) {
        String[] abis = Build.SUPPORTED_ABIS;
        // Only the first, preferred ABI counts, so a 64-bit device that also runs 32-bit code
        // gives "64".
        if (abis != null && abis.length > 0 && abis[0].contains("64")) {
            return "64";
        }
        return "32";
    }
}
