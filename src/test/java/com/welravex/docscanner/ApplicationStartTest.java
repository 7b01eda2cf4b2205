/*
 * Checks what the manifest's application class does at start, before any screen is open: its type,
 * the start log lines of MainApplication and SophixStubApplication, and the flag that marks the
 * default preferences as applied. It then opens the bare PageActivity and advances the main looper
 * until exactly one report under the telescope@report tag names that activity.
 */
package com.welravex.docscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ApplicationStartTest {

    /**
     * A minimal screen with one large text view, giving the page report something to measure that
     * does not depend on the app's layouts.
     */
    public static class PageActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            TextView text = new TextView(this);
            text.setText("page");
            text.setTextSize(60);
            setContentView(text);
        }
    }

    /**
     * Matches a substring of the message, since the report line holds more than the page name.
     */
    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void manifestApplicationRunsMainApplicationAndMeasuresPages() {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof SophixStubApplication);
        assertTrue(logged("MainApplication", "start MainApplication"));
        // setDefaultValues marks R.xml.preferences as applied
        assertTrue(app.getSharedPreferences(PreferenceManager.KEY_HAS_SET_DEFAULT_VALUES, Context.MODE_PRIVATE)
                .getBoolean(PreferenceManager.KEY_HAS_SET_DEFAULT_VALUES, false));
        assertTrue(logged("SophixStubApplication", "PatchLoadStatus:no patch"));

        Robolectric.buildActivity(PageActivity.class).setup();
        // The paused main looper's clock moves 100 ms per step, for up to 300 steps (30 s of
        // looper time), and stops at the first report.
        for (int i = 0; i < 300 && ShadowLog.getLogsForTag("telescope@report").isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals(1, ShadowLog.getLogsForTag("telescope@report").size());
        assertTrue(logged("telescope@report", "page=" + PageActivity.class.getName()));
    }
}
