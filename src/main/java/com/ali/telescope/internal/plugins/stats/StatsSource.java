package com.ali.telescope.internal.plugins.stats;

public class StatsSource {

    /**
     * The latest stats snapshot; null, since no stats plugin is part of this fragment to collect
     * one.
     */
    public static StatsSnapshot current() {
        // Every call returns null here, so callers must handle null.
        return null;
    }
}
