package com.ali.telescope.internal.report;

/**
 * The code each reported event carries; every kind of event has its own.
 */
public class ReportCodes {
    public static final short PLUGIN_RECORD = 1;
    public static final short TIMED_RECORD = 2;
    public static final short SERIALIZABLE_RECORD = 3;
    public static final short RESOURCE_LEAK = 4;
    /**
     * PageLoadEvent.getCode returns this value.
     */
    public static final short PAGE_LOAD = 5;
}
