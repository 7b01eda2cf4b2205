/*
 * Carries one page's load time as a text event that the reporter reads. It gives the timestamp,
 * the shared PAGE_LOAD code and the page name as its label; toString adds the id and load time for
 * the log line.
 */
package com.ali.telescope.internal.plugins.pageload;

import com.ali.telescope.event.api.TextEvent;
import com.ali.telescope.internal.report.ReportCodes;

/**
 * The load time of one page, labelled with the page's name.
 */
public class PageLoadEvent implements TextEvent {
    public final long timestamp;
    public final String pageName;
    public final int pageId;
    /**
     * Kept exactly as handed in; this class neither computes nor checks it.
     */
    public final int pageLoadTime;

    public PageLoadEvent(long timestamp, String pageName, int pageId, int pageLoadTime) {
        this.timestamp = timestamp;
        this.pageName = pageName;
        this.pageId = pageId;
        this.pageLoadTime = pageLoadTime;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public short getCode() {
        return ReportCodes.PAGE_LOAD;
    }

    @Override
    public String getLabel() {
        return pageName;
    }

    @Override
    public String toString() {
        return "PageLoadEvent page=" + pageName + " id=" + pageId + " loadTime=" + pageLoadTime;
    }
}
