package com.ali.telescope.plugin.control;

public class PluginChecker {

    /**
     * 判断模块名是否为"CrashReportPlugin"
     *
     * @param name 模块名
     * @return true是,false不是
     */
    public static boolean isCrashReportPlugin(String name) {
        // Case-sensitive exact match; a null name returns false rather than throwing.
        return "CrashReportPlugin".equals(name);
    }
}
