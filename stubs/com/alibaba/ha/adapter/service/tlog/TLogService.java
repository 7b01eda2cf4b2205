// Stand-in for Alibaba's TLog service (not served by any registry): writes to android.util.Log.
package com.alibaba.ha.adapter.service.tlog;

import android.util.Log;

public class TLogService {

    /** Error messages, the only kind the app writes, pass every level. */
    public static void updateLogLevel(TLogLevel logLevel) {
        Log.i("TLogService", "log level " + logLevel);
    }

    public static void loge(String module, String tag, String message) {
        Log.e(module, tag + ": " + message);
    }

    public static void loge(String module, String tag, Throwable error) {
        Log.e(module, tag, error);
    }
}
