// Stand-in for Alibaba's feedback SDK (not served by any registry): the kind of a feedback error.
package com.alibaba.sdk.android.feedback.util;

public enum ErrorCode {
}
