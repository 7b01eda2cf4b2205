package com.ali.telescope.internal.plugins.counter;

/**
 * Page fault counts of the process at baseTime.
 */
public class CounterSnapshot {
    /**
     * Wall-clock milliseconds from System.currentTimeMillis(); the counts are totals since the
     * process began.
     */
    public long baseTime;
    public long majorCount;
    public long minorCount;
}
