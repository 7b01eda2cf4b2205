package com.welravex.docscanner.wxapi;

/**
 * Where WeChat Pay answers the app; the answer is handled as in WXEntryActivity.
 */
public class WXPayEntryActivity extends WXEntryActivity {
}
