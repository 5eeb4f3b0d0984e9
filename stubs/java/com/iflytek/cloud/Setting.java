/* Stand-in for iFlytek MSC's Setting (not served): the log switch only, kept for the stand-in's own messages. */
package com.iflytek.cloud;

public class Setting {
    static volatile boolean showLog;

    public static void setShowLog(boolean show) {
        showLog = show;
    }
}
