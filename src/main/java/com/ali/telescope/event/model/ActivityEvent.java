/*
 * Wraps an Activity and an integer code as a type-1 event, built only through the static factory.
 */
package com.ali.telescope.event.model;

import android.app.Activity;

public class ActivityEvent extends BaseEvent {

    public int code;

    public Activity activity;

    private ActivityEvent(int code, Activity activity) {
        this.code = code;
        this.activity = activity;
        // Type 1 sets activity events apart from SubEvent (2) and EmptyEvent (3).
        this.type = 1;
    }

    public static ActivityEvent create(int event, Activity activity) {
        return new ActivityEvent(event, activity);
    }
}
