/*
 * Holds one plugin's name, its on/off flag and its free-form JSON parameters; the two-argument
 * constructor delegates to the full one and leaves params null.
 */
package com.ali.telescope.internal.core.config;

import org.json.JSONObject;

/**
 * 插件启动参数,支持任意格式的params配置
 */
public class PluginConfig {
    public String name;
    public boolean enabled;
    public JSONObject params;

    public PluginConfig(String pluginName, boolean enable, JSONObject pluginParams) {
        this.name = pluginName;
        this.enabled = enable;
        this.params = pluginParams;
    }

    public PluginConfig(String pluginName, boolean enabled) {
        this(pluginName, enabled, null);
    }
}
