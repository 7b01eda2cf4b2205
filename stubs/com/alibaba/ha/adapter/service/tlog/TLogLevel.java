// Stand-in for Alibaba's TLog levels (not served by any registry).
package com.alibaba.ha.adapter.service.tlog;

public enum TLogLevel {
    ERROR
}
