/*
 * Error event that reports a resource leak: it keeps the timestamp and throwable given at
 * construction, always reports the RESOURCE_LEAK code and a fixed label, and supplies no message
 * or details.
 */
package com.ali.telescope.internal.plugins.resourceleak;

import com.ali.telescope.event.api.ErrorEvent;
import com.ali.telescope.internal.report.ReportCodes;

public class ResourceLeakIssue implements ErrorEvent {

    public long timestamp;

    public Throwable throwable;

    public ResourceLeakIssue(long timestamp, Throwable throwable) {
        this.timestamp = timestamp;
        this.throwable = throwable;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public short getCode() {
        return ReportCodes.RESOURCE_LEAK;
    }

    @Override
    public Throwable getThrowable() {
        return throwable;
    }

    @Override
    public String getLabel() {
        return "HA_RESOURCE_LEAK";
    }

    /**
     * Both message and details are null here, so consumers must allow for them being absent.
     */
    @Override
    public String getMessage() {
        return null;
    }

    @Override
    public String getDetails() {
        return null;
    }
}
