package com.welravex.docscanner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A hint layer over the camera preview; it shows what its layout gives it.
 */
public class CameraViewHint extends View {
    /**
     * Draws nothing itself; only its background and layout attributes show.
     */
    public CameraViewHint(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
