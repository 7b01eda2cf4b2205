// Stand-in for Alibaba's mobile analytics SDK (not served by any registry).
package com.alibaba.sdk.android.man;

public class MANServiceProvider {

    private static final MANService SERVICE = new MANService();

    public static MANService getService() {
        return SERVICE;
    }
}
