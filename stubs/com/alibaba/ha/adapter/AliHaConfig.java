// Stand-in for Alibaba's high-availability SDK (not served by any registry): its start settings.
package com.alibaba.ha.adapter;

import android.app.Application;
import android.content.Context;

public class AliHaConfig {
    public String appKey;
    public String appVersion;
    public String appSecret;
    public String channel;
    public String userNick;
    public Application application;
    public Context context;
    public boolean isAliyunos;
    public String rsaPublicKey;
}
