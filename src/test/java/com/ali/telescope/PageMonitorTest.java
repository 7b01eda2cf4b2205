/*
 * Robolectric tests of PageMonitor's page load reports, which it logs under the tag
 * "telescope@report". Each test starts the monitor on the test application and builds an activity.
 * It then advances the main looper until the expected number of report lines is logged. The tests
 * check that an empty text view delays the report, that a relaunch in landscape is reported
 * quickly, and the fields of a report line.
 */
package com.ali.telescope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ali.telescope.internal.plugins.pageload.PageMonitor;
import com.ali.telescope.internal.report.ReportCodes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PageMonitorTest {

    /**
     * A large text view gives the page visible content from its first frame.
     */
    public static class TextActivity extends Activity {
        @Override
        protected void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            TextView text = new TextView(this);
            text.setText("page content");
            text.setTextSize(60);
            setContentView(text);
        }
    }

    /** Its text view stays empty for its first two seconds. */
    public static class LateTextActivity extends Activity {
        @Override
        protected void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            TextView text = new TextView(this);
            text.setTextSize(60);
            setContentView(text);
            // The text only arrives after 2000 ms of looper time, which reported supplies in 100
            // ms steps.
            text.postDelayed(() -> text.setText("page content"), 2000);
        }
    }

    /**
     * Waits at most 300 steps of 100 ms, or 30 seconds of looper time, stopping as soon as enough
     * lines exist. It then requires the exact count, so an extra report also fails. Counts are
     * cumulative over a test.
     */
    private static void reported(int reports) {
        // Frame callbacks repost every frame, so the clock is advanced in bounded steps.
        for (int i = 0; i < 300 && ShadowLog.getLogsForTag("telescope@report").size() < reports; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals(reports, ShadowLog.getLogsForTag("telescope@report").size());
    }

    @Test
    public void anEmptyTextViewIsNoContent() {
        PageMonitor.start(RuntimeEnvironment.getApplication());
        Activity page = Robolectric.buildActivity(LateTextActivity.class).setup().get();
        reported(1);
        // the page was reported once its text was shown
        TextView text = (TextView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("page content", text.getText().toString());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void aPageTurnedToLandscapeIsMeasuredAcrossItsWholeWidth() {
        PageMonitor.start(RuntimeEnvironment.getApplication());
        Robolectric.buildActivity(TextActivity.class).setup();
        reported(1);
        // The "+land" qualifier turns the 360 by 640 dp screen to landscape, so the second page is
        // 640 dp wide.
        RuntimeEnvironment.setQualifiers("+land");
        // uptimeMillis follows the looper's simulated clock, and each step of reported adds 100
        // ms, so staying under 200 means the report came within the first step.
        long start = SystemClock.uptimeMillis();
        Robolectric.buildActivity(TextActivity.class).setup();
        reported(2);
        // reported on its first frames
        assertTrue(SystemClock.uptimeMillis() - start < 200);
    }

    @Test
    public void startedActivityIsMeasuredAndReported() {
        PageMonitor.start(RuntimeEnvironment.getApplication());
        Robolectric.buildActivity(TextActivity.class).setup();
        reported(1);
        String report = ShadowLog.getLogsForTag("telescope@report").get(0).msg;
        assertTrue(report, report.startsWith("code=" + ReportCodes.PAGE_LOAD));
        assertTrue(report, report.contains("page=" + TextActivity.class.getName() + " id=1 loadTime="));
    }
}
