/*
 * A ViewPager that can be locked. While canSlide is false, both touch hooks return false without
 * calling super, so drags neither steal touches from children nor turn pages.
 */
package com.welravex.docscanner;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping between pages can be turned off; setCurrentItem still turns pages.
 */
public class CameraViewPager extends ViewPager {
    private boolean canSlide = true;

    public CameraViewPager(Context context) {
        super(context);
    }

    public CameraViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCanSlide(boolean canSlide) {
        this.canSlide = canSlide;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // When locked, super never sees the gesture, so the children get the touches.
        return canSlide && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return canSlide && super.onTouchEvent(event);
    }
}
