// Stand-in for Alibaba's feedback SDK (not served by any registry).
package com.alibaba.sdk.android.feedback.util;

import android.content.Context;

public interface FeedbackErrorCallback {
    void onError(Context context, String errorMessage, ErrorCode errorCode);
}
