/*
 * Loads the native zelfbspatch library when the class initializes and exposes its patch function.
 */
package com.tellazo.cn;

public class PatchManager {
    static {
        System.loadLibrary("zelfbspatch");
    }
    public native static int patch(String oldapkpath, String newapkpath, String patchpath);
}
