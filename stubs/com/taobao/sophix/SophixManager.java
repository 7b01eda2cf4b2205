// Stand-in for Alibaba's Sophix hot-patch SDK (not served by any registry). There is no patch
// server here: it keeps its settings and tells the listener that no patch was loaded.
package com.taobao.sophix;

import android.app.Application;

import com.taobao.sophix.listener.PatchLoadStatusListener;

public class SophixManager {

    /** The code reported when no patch is found; the app treats it as an ordinary status. */
    public static final int CODE_NO_PATCH = 6;

    private static final SophixManager INSTANCE = new SophixManager();

    private Application context;
    private String appVersion;
    private String appId;
    private boolean debug;
    private boolean fullLog;
    private PatchLoadStatusListener listener;
    private boolean initialized;

    public static SophixManager getInstance() {
        return INSTANCE;
    }

    public SophixManager setContext(Application application) {
        context = application;
        return this;
    }

    public SophixManager setAppVersion(String version) {
        appVersion = version;
        return this;
    }

    public SophixManager setSecretMetaData(String id, String secret, String rsaSecret) {
        appId = id;
        return this;
    }

    public SophixManager setEnableDebug(boolean enable) {
        debug = enable;
        return this;
    }

    public SophixManager setEnableFullLog() {
        fullLog = true;
        return this;
    }

    public SophixManager setPatchLoadStatusStub(PatchLoadStatusListener statusListener) {
        listener = statusListener;
        return this;
    }

    public void initialize() {
        initialized = context != null;
    }

    public void queryAndLoadNewPatch() {
        if (listener != null) {
            listener.onLoad(0, CODE_NO_PATCH, "no patch for " + appId + " version " + appVersion
                    + (initialized ? "" : " (not initialized)"), 0);
        }
    }
}
