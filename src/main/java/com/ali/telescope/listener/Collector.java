/*
 * Hook handed a Context and a CrashInfo to set itself up.
 */
package com.ali.telescope.listener;

import android.content.Context;

public interface Collector {
    void initialize(Context context, CrashInfo info);
}
