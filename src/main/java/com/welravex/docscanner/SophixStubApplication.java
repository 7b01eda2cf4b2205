/*
 * Starts the app as a stub application for the Sophix hot-patch library, which later hands control
 * to MainApplication. During attachBaseContext it may first block until the second dex file is
 * optimized, then installs MultiDex, then configures and starts the Sophix patch manager. The
 * dexopt wait happens only below API 21 and only in a process whose name lacks ":mini". The wait
 * launches LoadResActivity in a new task and polls isDexStale, which compares the SHA1-Digest of
 * classes2.dex from the APK manifest with a value kept in shared preferences named after the
 * version name. The helpers log their own exceptions and fall back to null, a default version or a
 * stale result.
 */
package com.welravex.docscanner;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.annotation.Keep;
import android.support.multidex.MultiDex;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.ha.adapter.service.tlog.TLogService;
import com.taobao.sophix.SophixApplication;
import com.taobao.sophix.SophixEntry;
import com.taobao.sophix.SophixManager;
import com.taobao.sophix.listener.PatchLoadStatusListener;

import java.util.jar.Attributes;
import java.util.jar.JarFile;

public class SophixStubApplication extends SophixApplication {

    /**
     * Tag used by the instance logging; the static getCurProcessName repeats the same text
     * literally.
     */
    private final String logTag = "SophixStubApplication";

    @SophixEntry(MainApplication.class)
    @Keep
    static class RealApplicationStub {

    }
    @Override
    protected void attachBaseContext(Context base) {
        // The superclass call comes first so the base context is attached before
        // getPackageManager, getSharedPreferences or startActivity are used below.
        super.attachBaseContext(base);
        Log.i(logTag, "start SophixStubApplication");
        // Blocking is limited to API levels below 21, to processes whose name lacks ":mini", and
        // to cases where isDexStale finds no matching digest.
        if(!quickStart()){
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && isDexStale(base)) {
                waitForDexopt(this);
            }
        }
        // MultiDex.install runs only after any wait has ended, either because the digests matched
        // or because the wait timed out; initSophix follows it.
        MultiDex.install(this);
        initSophix();
    }

    private void initSophix(){
        // Fallback version passed to Sophix when the package lookup throws.
        String appVersion="1.0.0";
        try{
            appVersion=getPackageManager().getPackageInfo(getPackageName(),0).versionName;
        }catch (Exception e){
            TLogService.loge("docscanner",logTag,e);
        }
        SophixManager.getInstance().setContext(this)
                .setAppVersion(appVersion)
                .setSecretMetaData("YOUR_APP_ID", "YOUR_APP_SECRET", "YOUR_RSA_SECRET")
                .setEnableDebug(true)//调试模式
                .setEnableFullLog()//全量日志
                .setPatchLoadStatusStub(new PatchLoadStatusListener() {
                    @Override
                    public void onLoad(final int mode, final int code, final String info, final int handlerCode) {
                        // Code 1 (patch loaded) and code 12 (patch preloaded, restart needed) get
                        // their own messages; any other code logs the info text.
                        switch(code)
                        {
                            case 1:
                                Log.i(logTag,"sophix load patch success!");
                                break;
                            case 12:
                                Log.i(logTag,"sophix preload patch success. restart app to make effect.");break;
                            default:
                                Log.i(logTag,"PatchLoadStatus:"+info);
                        }
                    }
                }).initialize();

    }

    /**
     * for mini.
     */
    public boolean quickStart() {
        String processName = getCurProcessName(this);
        Log.i(logTag,"quickStart:"+processName);
        if (processName.contains(":mini")) {
            return true;
        }
        return false;
    }


    /**
     * dalvik模式，且5.0以下，判断apk文件的dex2.dex是否已经dexopt了
     */
    private boolean isDexStale(Context context) {
        String dex2Sha1String = getDex2Sha1Digest(context);
        // Starts as stale, so a preference lookup that keeps throwing makes waitForDexopt poll
        // until its timeout.
        boolean dexStale = true;
        try {
            // The preferences file is named after the version name, so a digest saved under an
            // earlier version is not read after an upgrade; MODE_MULTI_PROCESS makes this process
            // reload values written by another process.
            SharedPreferences sp = context.getSharedPreferences(getPackageManager().getPackageInfo(getPackageName(),0).versionName, Context.MODE_MULTI_PROCESS);
            String savedSha1String = sp.getString(KEY_DEX2_SHA1, "");
            dexStale = !TextUtils.equals(dex2Sha1String, savedSha1String);
        }catch (Exception e){
            TLogService.loge("docscanner",logTag,e);
        }
        return dexStale;

    }


    /**
     * 获取dex2.dex文件的SHA1-Digest信息,这里其实是从apk中的MF文件获取的
     */
    private String getDex2Sha1Digest(Context context) {
        String sourceDir = context.getApplicationInfo().sourceDir;
        try (JarFile jarFile = new JarFile(sourceDir)) {
            // Takes the digest from the manifest entry for classes2.dex instead of hashing the
            // file; a missing manifest or entry throws inside the try and yields null.
            Attributes dex2Attributes = jarFile.getManifest().getEntries().get("classes2.dex");
            return dex2Attributes.getValue("SHA1-Digest");
        } catch (Exception e) {
            TLogService.loge("docscanner",logTag,e);
            return null;
        }
    }

    /**
     * Matches this process's pid against the running app processes; returns null when no entry
     * matches or the lookup throws.
     */
    public static String getCurProcessName(Context context) {
        try {
            int pid = android.os.Process.myPid();
            ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses()) {
                if (appProcess.pid == pid) {
                    return appProcess.processName;
                }
            }
        } catch (Exception e) {
            TLogService.loge("docscanner","SophixStubApplication",e);
        }
        return null;
    }

    // Shows LoadResActivity and waits until dex2 is optimized or the wait times out
    public void waitForDexopt(SophixStubApplication base)
    {
        Intent intent = new Intent();
        ComponentName component = new ComponentName("com.welravex.docscanner", LoadResActivity.class.getName());
        intent.setComponent(component);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Started before polling begins; FLAG_ACTIVITY_NEW_TASK is needed because the start comes
        // from an Application context rather than an activity.
        base.startActivity(intent);
        long startWait = System.currentTimeMillis();
        // Wait limit of 10,000 ms, doubled to 20,000 ms below API 12.
        long waitTime = 10 * 1000;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
            waitTime = waitTime * 2;
        }

        // Re-reads the manifest and preferences on each pass, about every 200 ms, and returns
        // either when the digests match or when the elapsed time reaches the limit, without
        // telling the caller which; an interrupt is only logged and polling continues.
        while (isDexStale(base)) {
            try {
                long nowWait = System.currentTimeMillis() - startWait;
                if (nowWait >= waitTime) {
                    return;
                }
                Thread.sleep(200);
            } catch (InterruptedException e) {
                TLogService.loge("docscanner",logTag,e);
            }
        }
    }


    public static final String KEY_DEX2_SHA1 = "dex2-SHA1-Digest";
}
