/*
 * Gives plugins access to host services: activity naming, event sending, enable and allow checks
 * by code, name and option, and event recording.
 */
package com.ali.telescope.plugin.control;

import com.ali.telescope.event.api.EventSender;
import com.ali.telescope.event.model.BaseEvent;

public interface PluginController {

    ActivityNamer getActivityNamer();

    void recordEvent(int label, String message);

    boolean checkEnabled(int code, String name, int option);

    void addEvent(BaseEvent event);

    EventSender getSender();

    boolean checkAllowed(int code, String name, int option);
}
