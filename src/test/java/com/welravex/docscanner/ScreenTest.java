package com.welravex.docscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.Callable;

/** Drives the app's screens: each screen's background work is awaited on the main looper. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {
    protected Context app;

    /**
     * Runs before each test, so every test starts with the application context and the library
     * loaded.
     */
    @Before
    public void loadLibrary() {
        app = RuntimeEnvironment.getApplication();
        OcreJniLib.loadOcreLib(app);
    }

    /**
     * Idles the main looper before each check so that posted results are handled first. With 500
     * tries and a 10 ms sleep after each failed one, the test fails only after at least 5 seconds.
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The SMS code the cloud service logged for the phone (there is no SMS here). */
    protected static String smsCode(String phone) {
        // Keeps the last matching line, so after a resend the newest code wins. The code is the
        // message's last six characters. The result is null when nothing was logged for the phone.
        String code = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CloudService")) {
            if (item.msg.startsWith("SMS to " + phone)) {
                code = item.msg.substring(item.msg.length() - 6);
            }
        }
        return code;
    }

    /** Starts the screen that the activity started last, as Android would. */
    protected static <T extends Activity> T follow(Activity from, Class<T> type) {
        // Takes the intent off the activity's queue of started intents, so each started screen can
        // be followed only once.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Hands a finished screen's result back to the screen that started it for a result. */
    protected static void returnResult(Activity parent, Activity child) {
        // Robolectric finds the request code by the child's intent, so this must be the intent the
        // parent started for a result.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    protected String registerAccount(String phone, String password) throws Exception {
        // The SMS is sent first so that smsCode finds a logged code to register with.
        OcreJniLib.sendsms(phone, "regist", app);
        return new JSONObject(OcreJniLib.regist(phone, password, smsCode(phone), app)).getString("token");
    }

    /** WeChat's answer to the app, as the WeChat app sends it through its SDK's channel. */
    protected <T extends Activity> T wechatAnswers(BaseResp resp, Class<T> entry) {
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = entry.getName();
        args.bundle = bundle;
        MMessageActV2.send(app, args);
        // The channel starts the entry screen from app, the application, so its intent is on the
        // application's queue.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(entry, intent).setup().get();
    }
}
