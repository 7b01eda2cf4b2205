/*
 * Draws every page title of the attached pager as text in a horizontal strip that slides with the
 * swipe. setViewPager reads the current page and registers a listener that stores the page and
 * scroll fraction and requests a redraw. onDraw places each title by its distance from that
 * fractional position.
 */
package com.welravex.docscanner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows the pager's page titles in a row that follows the pager, the current one centred and
 * highlighted. It adds its listener to the pager, so the pager's other listeners stay.
 */
public class TitlePageIndicator extends View {
    private ViewPager viewPager;
    /**
     * Together with pageOffset this is the fractional scroll position; for example, page 2
     * scrolled a quarter of the way gives 2.25.
     */
    private int currentPage;
    private float pageOffset;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TitlePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        // 16 sp is converted to pixels with scaledDensity, so the size follows the user's font
        // scale.
        paint.setTextSize(16 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        currentPage = viewPager.getCurrentItem();
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                currentPage = position;
                pageOffset = positionOffset;
                invalidate();
            }

            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                pageOffset = 0;
                invalidate();
            }
        });
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until setViewPager has been called and the pager has an adapter.
        if (viewPager == null || viewPager.getAdapter() == null) {
            return;
        }
        // each title a third of the width from the next
        float step = getWidth() / 3f;
        float y = (getHeight() - paint.ascent() - paint.descent()) / 2f;
        for (int i = 0; i < viewPager.getAdapter().getCount(); i++) {
            // The nearest page is highlighted: at position 2.6, round gives page 3.
            paint.setColor(i == Math.round(currentPage + pageOffset) ? Color.YELLOW : Color.WHITE);
            // Example: a width of 300 gives a step of 100, so at position 2.25 page 3 is drawn at
            // 150 + 0.75 times 100 = 225.
            canvas.drawText(viewPager.getAdapter().getPageTitle(i).toString(),
                    getWidth() / 2f + (i - currentPage - pageOffset) * step, y, paint);
        }
    }
}
