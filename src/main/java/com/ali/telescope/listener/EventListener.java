/*
 * Callback receiving one issue's timestamp, process name, code, loosely typed summary, message and
 * detail, and extras.
 */
package com.ali.telescope.listener;

import java.util.Map;

public interface EventListener {
    public void onListener(long timestamp, String processName, int issueCode, Object summary, Object message, Object detail, Map<String, String> extras);
}
