package com.ali.telescope.util;

import android.text.TextUtils;
import android.util.Log;

/**
 * Telescope's log: joins the message parts and writes them to the Android log under the tag.
 */
public class TelescopeLog {

    public static void i(String tag, String... msgs) {
        // Parts are joined with ", ", so ("a", "b") gives "a, b" and a null part appears as
        // "null".
        Log.i(tag, TextUtils.join(", ", msgs));
    }

    public static void e(String tag, String... msgs) {
        Log.e(tag, TextUtils.join(", ", msgs));
    }
}
