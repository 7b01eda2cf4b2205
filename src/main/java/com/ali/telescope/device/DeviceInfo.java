/*
 * Reports the device's API level and the screen's pixel width and height through one shared
 * instance. The sizes are read anew from the system display metrics on each call and are not
 * stored.
 */
package com.ali.telescope.device;

import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;

/**
 * The device's SDK level and screen size in pixels.
 */
public class DeviceInfo {

    /**
     * Created when the class loads; the class holds no state, so all callers can share it.
     */
    private static final DeviceInfo INSTANCE = new DeviceInfo();

    public static DeviceInfo getInstance() {
        return INSTANCE;
    }

    public int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public int getScreenWidth() {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return metrics.widthPixels;
    }

    public int getScreenHeight() {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return metrics.heightPixels;
    }
}
