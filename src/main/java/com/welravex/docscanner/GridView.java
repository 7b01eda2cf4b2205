/*
 * Draws a rule-of-thirds grid: two horizontal and two vertical lines splitting gridRect into nine
 * equal cells in gridColor. setGrid stores the color and rectangle and invalidates only that area,
 * and onDraw builds the line endpoints from them. Until setGrid is called, the rectangle is empty
 * and the color is 0, which is transparent.
 */
package com.welravex.docscanner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class GridView extends View{

    Paint paint;
    int gridColor;
    Rect gridRect = new Rect();

    public GridView(Context context) {
        super(context);
        initPaint();
    }

    public GridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public GridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
    }

    public void setGrid(int color, Rect rect){
        int w = getWidth(),h = getHeight();
        this.gridColor = color;
        // The caller's Rect is kept by reference, so later changes to it affect the next draw.
        this.gridRect = rect;
        invalidate(rect);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        paint.setColor(gridColor);
        float pts[];
        // For a rect (0,0,300,600), the horizontal lines fall at y = 200 and 400 and the vertical
        // lines at x = 100 and 200.
        pts = new float[]{
                gridRect.left, gridRect.top+gridRect.height()/3.0f, gridRect.right, gridRect.top+gridRect.height()/3.0f,
                gridRect.left, gridRect.top+gridRect.height()*2.0f/3, gridRect.right, gridRect.top+gridRect.height()*2.0f/3,

                gridRect.left + gridRect.width()/3.0f, gridRect.top, gridRect.left + gridRect.width()/3.0f, gridRect.bottom,
                gridRect.left + gridRect.width()*2.0f/3.0f, gridRect.top, gridRect.left + gridRect.width()*2.0f/3.0f, gridRect.bottom,
        };
        canvas.drawLines(pts, paint);
    }
}
