// Stand-in for Alibaba's high-availability SDK (not served by any registry): the plugins it can start.
package com.alibaba.ha.adapter;

public enum Plugin {
    tlog, apm, crashreporter
}
