// Stand-in for the Xiaomi app store's update SDK (not served by any registry). There is no update
// server here, so no update is ever offered.
package com.xiaomi.market.sdk;

import android.content.Context;
import android.util.Log;

public class XiaomiUpdateAgent {

    private static boolean onlyWifi;
    private static boolean autoPopup;

    public static void setCheckUpdateOnlyWifi(boolean wifiOnly) {
        onlyWifi = wifiOnly;
    }

    public static void setUpdateAutoPopup(boolean popup) {
        autoPopup = popup;
    }

    /**
     * Only logs; the Xiaomi SDK asks its store for a newer version.
     */
    public static void update(Context context) {
        Log.i("XiaomiUpdateAgent", "no update for " + context.getPackageName()
                + " (wifi only " + onlyWifi + ", popup " + autoPopup + ")");
    }
}
