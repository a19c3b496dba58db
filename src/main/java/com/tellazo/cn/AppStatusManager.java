/*
 * Holds one status integer in a lazily created singleton; it stays -1 until setStatus is called,
 * and BaseActivity treats -1 as a cue to restart.
 */
package com.tellazo.cn;

public class AppStatusManager {

    public int status = -1;
    public static AppStatusManager instance;

    private AppStatusManager() {

    }

    public static AppStatusManager getInstance() {
        if (instance == null) {
            instance = new AppStatusManager();
        }
        return instance;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

}
