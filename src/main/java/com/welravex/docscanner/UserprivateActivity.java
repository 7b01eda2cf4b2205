/*
 * Reuses the protocol text page, only swapping in another string.
 */
package com.welravex.docscanner;

/**
 * Shows the privacy policy.
 */
public class UserprivateActivity extends UserprotocolActivity {

    @Override
    protected int pageText() {
        return R.string.userprivate_text;
    }
}
