// Stand-in for Alibaba's mobile analytics SDK (not served by any registry). There is no analytics
// server here: each event and account change is written to the log.
package com.alibaba.sdk.android.man;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.Map;

public class MANService {

    private static final String TAG = "MANAnalytics";

    private final MANAnalytics analytics = new MANAnalytics();

    public MANAnalytics getMANAnalytics() {
        return analytics;
    }

    public static class MANAnalytics {
        private final MANTracker tracker = new MANTracker();
        private String appVersion;
        private boolean debug;

        public void turnOnDebug() {
            debug = true;
        }

        public void init(Application application, Context context) {
            Log.i(TAG, "init " + application.getPackageName() + (debug ? " (debug)" : ""));
        }

        public void setAppVersion(String version) {
            appVersion = version;
        }

        public MANTracker getDefaultTracker() {
            return tracker;
        }

        public void updateUserAccount(String userNick, String userId) {
            Log.i(TAG, "account nick=" + userNick + " id=" + userId + " version=" + appVersion);
        }

        public void userRegister(String userNick) {
            Log.i(TAG, "register nick=" + userNick + " version=" + appVersion);
        }
    }

    public static class MANTracker {
        public void send(Map<String, String> event) {
            Log.i(TAG, "event " + event);
        }
    }
}
