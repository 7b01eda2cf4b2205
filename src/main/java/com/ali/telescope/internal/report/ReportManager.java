package com.ali.telescope.internal.report;

import com.ali.telescope.event.api.Event;
import com.ali.telescope.event.api.EventSender;
import com.ali.telescope.util.TelescopeLog;

/**
 * Hands reported events on; here each event is written to the Telescope log.
 */
public class ReportManager {

    /**
     * One sender per manager; getReporter always returns this same one.
     */
    private final EventSender reporter = new EventSender() {
        @Override
        public void send(Event event) {
            // Only the code, timestamp and toString() are logged; the event's label is not.
            TelescopeLog.i("telescope@report", "code=" + event.getCode(), "time=" + event.getTimestamp(), event.toString());
        }
    };

    public EventSender getReporter() {
        return reporter;
    }
}
