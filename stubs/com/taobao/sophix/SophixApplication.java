// Stand-in for Alibaba's Sophix hot-patch SDK (not served by any registry). The manifest names a
// stub application; this creates the application named by the stub's @SophixEntry class, attaches
// the same base context to it and forwards onCreate, so the real application starts.
package com.taobao.sophix;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;

import java.lang.reflect.Method;

public class SophixApplication extends Application {

    private Application realApplication;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        for (Class<?> declared : getClass().getDeclaredClasses()) {
            SophixEntry entry = declared.getAnnotation(SophixEntry.class);
            if (entry == null) {
                continue;
            }
            try {
                realApplication = entry.value().newInstance();
                Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
                attach.setAccessible(true);
                attach.invoke(realApplication, base);
            } catch (Exception e) {
                throw new IllegalStateException("cannot create " + entry.value(), e);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (realApplication != null) {
            realApplication.onCreate();
        }
    }
}
