/*
 * Captures a timed snapshot and serializes it as a binary report event. The constructor pulls the
 * current stats snapshot and counter readings. When either source returns null, it substitutes a
 * placeholder object, so getPayload never dereferences null. Size, type flag and peak memory come
 * from static fields shared by all instances. Each payload therefore reflects whatever those
 * statics hold when it is serialized, not when the record was built.
 */
package com.ali.telescope.internal.plugins.record;

import com.ali.telescope.event.api.BinaryEvent;
import com.ali.telescope.internal.plugins.counter.CounterSnapshot;
import com.ali.telescope.internal.plugins.stats.StatsSnapshot;
import com.ali.telescope.internal.plugins.stats.StatsSource;
import com.ali.telescope.internal.report.ReportCodes;
import com.ali.telescope.util.ByteUtils;

/**
 * book数据结构体
 */
public class PluginRecord implements BinaryEvent {

    public static boolean enabled = false;
    public static long extraSize;
    public static long dataSize;

    public static byte typeFlag;

    public static long peakMemory;

    static long baseTime;

    private long createTime;

    //related plugins
    public CounterSnapshot counters;
    public StatsSnapshot stats;
    public static long frameCount;

    public PluginRecord(long realTime) {
        this.createTime = realTime;
        StatsSnapshot statsTemp = StatsSource.current();
        if (statsTemp != null) {
            this.stats = statsTemp;
        } else {
            // no snapshot available: placeholder values
            this.stats = new StatsSnapshot();
            // The placeholder keeps the real base time, while frame count, peak memory and type
            // flag are set to -1.
            stats.baseTime = realTime;
            stats.frameCount = -1;
            stats.peakMemory = -1;
            stats.typeFlag = -1;
        }

        CounterSnapshot countersTemp = com.ali.telescope.util.counter.CounterReader.readCounters();
        if (countersTemp != null) {
            this.counters = countersTemp;
        } else {
            this.counters = new CounterSnapshot();
            counters.baseTime = realTime;
            counters.majorCount = -1;
            counters.minorCount = -1;
        }
    }

    @Override
    public long getTimestamp() {
        return this.createTime;
    }

    @Override
    public short getCode() {
        return ReportCodes.PLUGIN_RECORD;
    }

    @Override
    public byte[] getPayload() {
        // The leading length is dataSize plus extraSize, e.g. 100 + 20 gives 120; the later length
        // field carries dataSize alone.
        byte[] bookLen = ByteUtils.toBytes(dataSize + extraSize);
        byte[] memory = ByteUtils.toBytes(peakMemory);
        byte[] len = ByteUtils.toBytes(dataSize);
        byte[] statsTypeFlag = ByteUtils.toBytes(stats.typeFlag);
        byte[] statsFrame = ByteUtils.toBytes(stats.frameCount);
        byte[] statsMemory = ByteUtils.toBytes(stats.peakMemory);
        byte[] counterMinor = ByteUtils.toBytes(counters.minorCount);
        byte[] counterMajor = ByteUtils.toBytes(counters.majorCount);
        // This concatenation order, not the order the arrays were built in, defines the wire
        // layout: stats peak memory precedes frame count, and the major count precedes the minor
        // count.
        return ByteUtils.concat(
                bookLen,
                new byte[]{typeFlag},
                memory,
                len,
                statsTypeFlag,
                statsMemory,
                statsFrame,
                counterMajor,
                counterMinor
        );
    }

}
