package com.ali.telescope.internal.plugins.pageload;

/**
 * What was measured on one page; PageMonitor names the page, PageLoadTracker fills the rest.
 */
public class PageStat {
    public String pageName;
    public int pageId;
    public boolean isColdOpen;
    public long pageStartTime;
    public int pageLoadTime;
    public long totalDrawTime;
    public long maxDrawTime;
    /**
     * These counts are shorts, so each must stay within 32767.
     */
    public short layoutTimes;
    public short weightedViewCount;
    public short linearWeightCount;
    public short maxDepth;
    public short singleChildCount;
    public short firstRelativeDepth;
    public short maxRelativeDepth;
    public int childCount;
    public int visibleChildCount;
}
