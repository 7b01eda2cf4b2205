/*
 * Starts the app the way a launcher does and plays the user through the splash screen's privacy
 * dialog and permission prompts. launch() resolves whichever activity the manifest marks as the
 * launcher and builds it. allow() and refuse() answer that screen's latest permission request by
 * calling onRequestPermissionsResult directly and then idling the main looper. The tests judge the
 * outcome by started intents, toasts, finishing state and log lines under the SplashActivity tag.
 * Each answer applies to the most recent request, so answering twice in a row depends on the first
 * answer having made the screen ask again.
 */
package com.welravex.docscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * Starts the app as Android does: the manifest's application, then its launcher activity; a user
 * answers the privacy dialog and the permission requests. Prints each screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLaunchTest {

    /**
     * The Robolectric application, used both to resolve the launcher and to grant permissions.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns the screen it prints, so it can wrap a build call.
     */
    private static <T extends Activity> T reached(T screen) {
        System.out.println("screen reached: " + screen.getClass().getSimpleName());
        return screen;
    }

    private Activity launch() throws Exception {
        // setPackage limits the lookup to this app's own manifest; setClassName then makes the
        // intent explicit, naming the resolved activity as a launcher would.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
        main.setClassName(app, launcher.activityInfo.name);
        // Loads the launcher class by name; asSubclass throws ClassCastException if that class is
        // not an Activity.
        Class<? extends Activity> type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        return reached(Robolectric.buildActivity(type, main).setup().get());
    }

    /** The user allows what the screen asked for last. */
    private void allow(Activity screen) {
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        System.out.println("permissions allowed: " + Arrays.toString(request.requestedPermissions));
        // Updates the application's permission state as well, so that later permission checks by
        // the app see the grant and not just this callback.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user refuses what the screen asked for last, and Android is not to ask again. */
    private void refuse(Activity screen) {
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // Unlike allow, leaves the application's permission state untouched and only reports
        // denial to the screen.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void permissionsRefusedForGoodAreExplained() throws Exception {
        Activity splash = launch();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvagree).performClick();
        // The first request answered after agreeing to privacy is the read/write one, as the toast
        // shows.
        refuse(splash);
        assertEquals(app.getString(R.string.readwrite_permission_not_granted), ShadowToast.getTextOfLatestToast());

        // A fresh launch asks again; the first request is granted and the next one refused, which
        // brings the camera message.
        Activity again = launch();
        allow(again);
        refuse(again);
        assertEquals(app.getString(R.string.camera_permission_not_granted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startReachesTheCameraScreen() throws Exception {
        Activity splash = launch();
        assertTrue(splash instanceof SplashActivity);
        ShadowDialog.getLatestDialog().findViewById(R.id.tvagree).performClick();
        // Two grants: the first for the read/write request, the second for the camera request that
        // follows it.
        allow(splash);
        allow(splash);

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        reached(Robolectric.buildActivity(CameraActivity.class, next).setup().get());
        // X5 was initialised, and auto-login ran on its thread: a first start has no saved login.
        assertTrue(logged("onCoreInitFinished"));
        // The auto-login message is logged from another thread, which idling the main looper does
        // not wait for; up to 100 checks 20 ms apart give it about two seconds.
        for (int i = 0; i < 100 && !logged("autologin:err_nocache"); i++) {
            Thread.sleep(20);
        }
        assertTrue(logged("autologin:err_nocache"));
    }

    private static boolean logged(String message) {
        // Looks only at the SplashActivity tag and needs the whole message to match exactly.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SplashActivity")) {
            if (item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void decliningPrivacyClosesTheApp() throws Exception {
        Activity splash = launch();
        // Declining finishes the splash screen before it starts anything or asks for any
        // permission.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvnoagree).performClick();
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertNull(shadowOf(splash).getLastRequestedPermission());
    }
}
