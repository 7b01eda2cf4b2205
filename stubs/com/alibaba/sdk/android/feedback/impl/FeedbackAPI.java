// Stand-in for Alibaba's feedback SDK (not served by any registry). Its feedback pages and server
// are not here; it keeps the app's settings for them.
package com.alibaba.sdk.android.feedback.impl;

import android.app.Application;

import com.alibaba.sdk.android.feedback.util.FeedbackErrorCallback;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class FeedbackAPI {

    static final List<FeedbackErrorCallback> errorCallbacks = new ArrayList<FeedbackErrorCallback>();
    static final List<Callable<?>> leaveCallbacks = new ArrayList<Callable<?>>();
    static Application application;
    static JSONObject appExtInfo;
    static boolean translucent;
    static int backIcon;
    static float historyTextSize;
    static int titleBarHeight;

    public static void addErrorCallback(FeedbackErrorCallback callback) {
        errorCallbacks.add(callback);
    }

    public static void addLeaveCallback(Callable<?> callback) {
        leaveCallbacks.add(callback);
    }

    public static void init(Application app) {
        application = app;
    }

    public static void setAppExtInfo(JSONObject info) {
        appExtInfo = info;
    }

    public static void setTranslucent(boolean value) {
        translucent = value;
    }

    public static void setBackIcon(int resId) {
        backIcon = resId;
    }

    public static void setHistoryTextSize(float size) {
        historyTextSize = size;
    }

    public static void setTitleBarHeight(int height) {
        titleBarHeight = height;
    }
}
