/*
 * Tests that pin the byte layout of telescope record payloads and check a few small helpers. Each
 * payload is wrapped in a ByteBuffer and read back in ByteBuffer's default big-endian order, so
 * each read fixes one field's width and position. The remaining tests check that event codes
 * differ, which threads the handlers run on, SubEvent lookup and the default activity namer.
 */
package com.ali.telescope;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.ali.telescope.event.model.SubEvent;
import com.ali.telescope.internal.plugins.record.PluginRecord;
import com.ali.telescope.internal.plugins.record.TimedRecord;
import com.ali.telescope.internal.plugins.records.SerializableRecord;
import com.ali.telescope.internal.plugins.resourceleak.ResourceLeakIssue;
import com.ali.telescope.internal.report.ReportCodes;
import com.ali.telescope.internal.thread.ThreadHandlers;
import com.ali.telescope.plugin.control.ActivityNamer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RecordsTest {

    @Test
    public void pluginRecordPayloadHoldsHeaderThenPlaceholderStatsThenCounters() {
        // These fields are static, shared by every PluginRecord, and are set before the record is
        // built and its payload taken.
        PluginRecord.dataSize = 100;
        PluginRecord.extraSize = 20;
        PluginRecord.typeFlag = 3;
        PluginRecord.peakMemory = 4096;
        PluginRecord record = new PluginRecord(77L);

        ByteBuffer payload = ByteBuffer.wrap(record.getPayload());
        // Nine fields make 59 bytes in all: a long, a byte, two longs, a short and four longs.
        assertEquals(8 + 1 + 8 + 8 + 2 + 8 + 8 + 8 + 8, payload.remaining());
        // The first long is the sum of the two sizes, 100 + 20 = 120; dataSize alone follows after
        // the flag and peak memory.
        assertEquals(120, payload.getLong());
        assertEquals(3, payload.get());
        assertEquals(4096, payload.getLong());
        assertEquals(100, payload.getLong());
        // no stats snapshot: type, memory and frames are -1
        assertEquals(-1, payload.getShort());
        assertEquals(-1, payload.getLong());
        assertEquals(-1, payload.getLong());
        // page fault counts of this process, major then minor
        assertEquals(record.counters.majorCount, payload.getLong());
        assertEquals(record.counters.minorCount, payload.getLong());
        assertTrue(record.counters.minorCount > 0);
        // The constructor's argument becomes the stats base time.
        assertEquals(77L, record.stats.baseTime);
        assertEquals(ReportCodes.PLUGIN_RECORD, record.getCode());
    }

    @Test
    public void serializableRecordPayloadFollowsFieldOrder() {
        SerializableRecord record = new SerializableRecord();
        record.kind = 1;
        record.name = "ab";
        record.status = 2;
        record.level = 3;
        record.code = 0x12345;
        record.count = 4;
        record.extra = 0x1FFFF;

        ByteBuffer payload = ByteBuffer.wrap(record.getPayload());
        // 24 fixed bytes (shorts of 2 and ints of 4) plus the 2 bytes of "ab".
        assertEquals(24 + 2, payload.remaining());
        assertEquals(1, payload.getShort());
        // Strings are written as an int byte count followed by their bytes.
        assertEquals(2, payload.getInt());
        byte[] name = new byte[2];
        payload.get(name);
        assertArrayEquals("ab".getBytes(), name);
        // An unset message is written as an empty string with a zero length, and the field itself
        // reads as empty.
        assertEquals(0, payload.getInt());
        assertEquals("", record.message);
        assertEquals(2, payload.getShort());
        assertEquals(3, payload.getShort());
        // The code is written as an int holding only its low 16 bits, so 0x12345 comes back as
        // 0x2345.
        assertEquals(0x2345, payload.getInt());
        assertEquals(4, payload.getShort());
        assertEquals(-1, payload.getInt());

        // a prefix counts the bytes written, not the characters
        record.name = "页";
        payload = ByteBuffer.wrap(record.getPayload());
        // Skips the kind short to reach the name's prefix.
        payload.getShort();
        // The single character takes three bytes in UTF-8, so the prefix is 3.
        assertEquals(3, payload.getInt());
    }

    @Test
    public void eventsCarryDistinctCodes() {
        // Five codes from five sources go into a set, so any two that clash leave fewer than five.
        Set<Short> codes = new HashSet<>();
        codes.add(new TimedRecord(5L).getCode());
        ResourceLeakIssue leak = new ResourceLeakIssue(6L, new IllegalStateException("leak"));
        codes.add(leak.getCode());
        codes.add(new SerializableRecord().getCode());
        codes.add(ReportCodes.PLUGIN_RECORD);
        codes.add(ReportCodes.PAGE_LOAD);
        assertEquals(5, codes.size());
        assertEquals(5L, new TimedRecord(5L).getTimestamp());
        assertEquals("HA_RESOURCE_LEAK", leak.getLabel());
        assertNull(leak.getMessage());
    }

    @Test
    public void threadHandlersRunOnTheirOwnThreads() {
        // getMainLooperHandler runs on Android's main looper, whereas getMainThreadHandler does
        // not; the report handler shares the report thread's looper.
        assertSame(Looper.getMainLooper(), ThreadHandlers.getMainLooperHandler().getLooper());
        assertEquals("Telescope_Main_Thread", ThreadHandlers.getMainThreadLooper().getThread().getName());
        assertEquals("Telescope_Report_Thread", ThreadHandlers.getReportThreadLooper().getThread().getName());
        assertSame(ThreadHandlers.getReportThreadLooper(), ThreadHandlers.getReportThreadHandler().getLooper());
        assertNotSame(Looper.getMainLooper(), ThreadHandlers.getMainThreadHandler().getLooper());
    }

    @Test
    public void subEventAcceptsOnlyCodesOneAndTwo() {
        // fromCode returns the same instance for a code on each call, and codes other than 1 and 2
        // throw IllegalArgumentException.
        assertSame(SubEvent.fromCode(1), SubEvent.fromCode(1));
        assertNotEquals(SubEvent.fromCode(1).code, SubEvent.fromCode(2).code);
        try {
            SubEvent.fromCode(3);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void defaultActivityNamerGivesClassNameOrEmpty() {
        // The activity is only created, not set up; a null activity yields an empty name rather
        // than an exception.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        assertEquals("android.app.Activity", ActivityNamer.DEFAULT.getActivityName(activity));
        assertEquals("", ActivityNamer.DEFAULT.getActivityName(null));
    }
}
