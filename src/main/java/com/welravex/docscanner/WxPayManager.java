/*
 * Starts a WeChat Pay request: it creates and registers an API object, then on a new thread fills
 * a PayReq from the given order fields and sends it.
 */
package com.welravex.docscanner;

import android.content.Context;
import android.util.Log;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WxPayManager {

    private IWXAPI wxApi;

    public void startPay(final Context context, final String appId, final String partnerId, final String prepayId
            , final String nonceStr, final String timeStamp, final String packageValue, final String sign, final String extData) {

        // Each call makes a new API object and stores it in the field, replacing any earlier one.
        wxApi = WXAPIFactory.createWXAPI(context, null);
        wxApi.registerApp("YOUR_WECHAT_APP_ID");

        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {

                PayReq req = new PayReq();
                req.appId = appId;
                req.partnerId = partnerId;//微信商户号
                req.prepayId = prepayId;//预支付交易会话ID
                req.nonceStr = nonceStr;//随机字符串
                req.timeStamp = timeStamp;//时间戳
                req.packageValue = packageValue;
                req.sign = sign;
                req.extData = extData;//备注信息
                // Logs whether the request passes the SDK's own argument check; the request is
                // sent either way.
                Log.e("WxPay", "CheckArgs=" + req.checkArgs());
                wxApi.sendReq(req);
            }
        };
        // The request goes out on a separate thread, so startPay returns before it is sent and
        // reports no result.
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }
}
