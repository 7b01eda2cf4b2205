package com.ali.telescope.internal.plugins.stats;

/**
 * A stats snapshot: frame count, peak memory and type flag at baseTime.
 */
public class StatsSnapshot {
    /**
     * When the values were taken; the other fields describe that moment.
     */
    public long baseTime;
    public long frameCount;
    public long peakMemory;
    public byte typeFlag;
}
