package com.welravex.docscanner;

import android.content.Context;
import android.util.Log;

import com.tencent.o.O.O0o.O0_2;
import com.tencent.o.O.oO0.O0o;
import com.tencent.o.O.oO0.l;

/**
 * Sends a WeChat Pay request on a new background thread, using the order fields from the server.
 */
public class WxPayManager {

    private O0o wxApi;

    public void startPay(final Context context, final String partnerId, final String prepayId
            , final String nonceStr, final String timeStamp, final String packageValue, final String sign, final String extData) {

        // A new API instance is created and registered with the app id on every call, and it
        // replaces wxApi.
        wxApi = l.O(context, null);
        wxApi.O("YOUR_WECHAT_APP_ID");

        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {

                O0_2 req = new O0_2();
                req.O0 = partnerId;//微信商户号
                req.o0 = prepayId;//预支付交易会话ID
                req.O0o = nonceStr;//随机字符串
                req.I_3 = timeStamp;//时间戳
                // packageValue, sign and the other fields must match the server-signed order
                // exactly, or the payment request is rejected.
                req.oO0 = packageValue;
                req.o0O = sign;
                req.i = extData;//备注信息
                // Logs the result of the request's own argument check. The request is sent
                // whatever that result is.
                Log.e("WxPay", "CheckArgs=" + req.o());
                wxApi.O(req);
            }
        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }
}
