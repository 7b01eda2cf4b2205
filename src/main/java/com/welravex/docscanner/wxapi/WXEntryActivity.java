/*
 * Handles the intents WeChat sends back: onCreate and onNewIntent pass each one to the SDK, which
 * calls onReq or onResp on this activity. Every response ends in a broadcast limited to this
 * package, and then the activity finishes.
 */
package com.welravex.docscanner.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Where WeChat answers the app: a login answer is broadcast to LoginActivity with its authorization
 * code (null when the user refused), a payment answer to MemberActivity, which then queries the
 * order.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI wxApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        // handleIntent returns false when the intent carries nothing for the SDK; no callback will
        // then come to finish the activity, so it finishes here.
        if (!wxApi.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest intent.
        setIntent(intent);
        wxApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof SendAuth.Resp) {
            // Any error code, such as a refusal, sends a null code, so receivers must treat null
            // as no login.
            String code = resp.errCode == BaseResp.ErrCode.ERR_OK ? ((SendAuth.Resp) resp).code : null;
            // setPackage keeps the broadcast inside this app, and the permission limits delivery
            // to receivers that hold it.
            sendBroadcast(new Intent("com.welravex.docscanner.loginfinishnotify").setPackage(getPackageName())
                    .putExtra("reqloginresult", code), "com.welravex.docscanner.permission.NOTIFY");
        } else if (resp instanceof PayResp) {
            sendBroadcast(new Intent("com.welravex.docscanner.payfinishnotify").setPackage(getPackageName()),
                    "com.welravex.docscanner.permission.NOTIFY");
        }
        finish();
    }
}
