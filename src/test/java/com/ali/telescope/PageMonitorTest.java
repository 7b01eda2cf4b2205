package com.ali.telescope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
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

    @Test
    public void startedActivityIsMeasuredAndReported() {
        PageMonitor.start(RuntimeEnvironment.getApplication());
        Robolectric.buildActivity(TextActivity.class).setup();
        // Frame callbacks repost every frame, so the clock is advanced in bounded steps.
        for (int i = 0; i < 300 && ShadowLog.getLogsForTag("telescope@report").isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals(1, ShadowLog.getLogsForTag("telescope@report").size());
        String report = ShadowLog.getLogsForTag("telescope@report").get(0).msg;
        assertTrue(report, report.startsWith("code=" + ReportCodes.PAGE_LOAD));
        assertTrue(report, report.contains("page=" + TextActivity.class.getName() + " id=1 loadTime="));
    }
}
