/*
 * Plain mutable holder of crash data: descriptive texts, the stack, an extras map, the thread and
 * error, and process, build, time and tag fields, all public and unchecked.
 */
package com.ali.telescope.listener;

import java.util.Map;

public class CrashInfo {
    public String eventKind;
    public String title;
    public String summary;
    public String message;
    public String stack;
    public Map<String, String> extras;
    public Thread thread;
    public Throwable error;

    public String processName;
    public String buildId;
    public String time;
    public String tag;
}
