// Stands in for blankj's ALog logger (not served): the called members, writing through android.util.Log.
package com.blankj;

import android.app.Application;
import android.util.Log;

public final class ALog {
    public static final int V = Log.VERBOSE;
    private static final Config CONFIG = new Config();

    public static Config init(Application app) {
        return CONFIG;
    }

    public static void d(Object... contents) {
        log(Log.DEBUG, CONFIG.globalTag, contents);
    }

    public static void i(Object... contents) {
        log(Log.INFO, CONFIG.globalTag, contents);
    }

    public static void dTag(String tag, Object... contents) {
        log(Log.DEBUG, tag, contents);
    }

    public static void log(int type, String tag, Object... contents) {
        if (!CONFIG.logSwitch || !CONFIG.consoleSwitch || type < CONFIG.consoleFilter) return;
        StringBuilder sb = new StringBuilder();
        for (Object o : contents) sb.append(o);
        Log.println(type, tag == null ? "ALog" : tag, sb.toString());
    }

    public static class Config {
        private boolean logSwitch = true;
        private boolean consoleSwitch = true;
        private String globalTag;
        private int consoleFilter = V;

        public Config setLogSwitch(boolean on) { logSwitch = on; return this; }
        public Config setConsoleSwitch(boolean on) { consoleSwitch = on; return this; }
        public Config setGlobalTag(String tag) { globalTag = tag; return this; }
        public Config setLogHeadSwitch(boolean on) { return this; }
        /**
         * Ignored in this stub, which never writes a log file, unlike blankj's ALog, which also
         * writes logs to files under the set dir when this switch is on.
         */
        public Config setLog2FileSwitch(boolean on) { return this; }
        public Config setDir(String dir) { return this; }
        public Config setFilePrefix(String prefix) { return this; }
        public Config setBorderSwitch(boolean on) { return this; }
        public Config setSingleTagSwitch(boolean on) { return this; }
        public Config setConsoleFilter(int type) { consoleFilter = type; return this; }
        public Config setFileFilter(int type) { return this; }
        public Config setStackDeep(int deep) { return this; }
        public Config setStackOffset(int offset) { return this; }

        @Override
        public String toString() {
            return "logSwitch: " + logSwitch + ", consoleSwitch: " + consoleSwitch
                    + ", globalTag: " + globalTag + ", consoleFilter: " + consoleFilter;
        }
    }
}
