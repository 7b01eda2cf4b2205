package com.ali.telescope.device;

import android.content.Context;

public class ScreenUtils {

    /**
     * The system status bar height in pixels, 0 when the framework does not define one.
     */
    public static int getStatusBarHeight(Context context) {
        // A resource id is never 0, so 0 here means the name is unknown.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
