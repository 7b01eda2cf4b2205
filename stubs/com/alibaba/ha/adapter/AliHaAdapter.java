// Stand-in for Alibaba's high-availability SDK (not served by any registry). There is no report
// server here; the apm plugin starts the project's own telescope page monitor, which logs each
// page's load time.
package com.alibaba.ha.adapter;

import android.app.Application;
import android.util.Log;

import com.ali.telescope.internal.plugins.pageload.PageMonitor;

import java.util.EnumSet;
import java.util.Set;

public class AliHaAdapter {

    private static final AliHaAdapter INSTANCE = new AliHaAdapter();

    private final Set<Plugin> plugins = EnumSet.noneOf(Plugin.class);
    private boolean debug;

    public static AliHaAdapter getInstance() {
        return INSTANCE;
    }

    public void addPlugin(Plugin plugin) {
        plugins.add(plugin);
    }

    public void openDebug(boolean open) {
        debug = open;
    }

    public boolean start(AliHaConfig config) {
        if (plugins.contains(Plugin.apm)) {
            // Activities report to the running application, which may wrap config.application.
            PageMonitor.start((Application) config.context.getApplicationContext());
        }
        if (debug) {
            Log.i("AliHaAdapter", "started " + plugins + " for " + config.appVersion + " on " + config.channel);
        }
        return true;
    }
}
