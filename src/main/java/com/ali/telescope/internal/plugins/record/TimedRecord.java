/*
 * Represents a timed trigger as an event that carries only the timestamp given at construction and
 * the fixed TIMED_RECORD report code.
 */
package com.ali.telescope.internal.plugins.record;

import com.ali.telescope.event.api.Event;
import com.ali.telescope.internal.report.ReportCodes;

/**
 * book定时策略
 */
public class TimedRecord implements Event {
    private long timestamp;

    public TimedRecord(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public long getTimestamp() {
        return this.timestamp;
    }

    @Override
    public short getCode() {
        return ReportCodes.TIMED_RECORD;
    }
}
