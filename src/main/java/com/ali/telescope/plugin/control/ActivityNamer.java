/*
 * Strategy for naming an Activity, with a shared default instance that names it by class.
 */
package com.ali.telescope.plugin.control;

import android.app.Activity;

/**
 * 获取Activity名字，默认实现返回activity.getClass().getName()，activity为空时返回空串
 */
public interface ActivityNamer {
    public static final ActivityNamer DEFAULT = new ActivityNamer() {
        @Override
        public String getActivityName(Activity activity) {
            if (activity == null) {
                return "";
            }
            // Uses the runtime class, so a subclass is reported by its own fully qualified name,
            // not the declared type.
            return activity.getClass().getName();
        }
    };

    public String getActivityName(Activity activity);
}
