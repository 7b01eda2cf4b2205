/*
 * A view that draws two corner brackets around a given rectangle in a given colour, for example as
 * a focus marker.
 */
package com.welravex.docscanner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class FocusView extends View {
    Paint paint;
    Rect bounds=new Rect();
    int color;

    private void initPaint(){
        paint=new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3.0f);
    }

    public FocusView(Context context) {
        super(context);
        initPaint();
    }

    public FocusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public FocusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }


    public void setFocus(int color,Rect region){
        this.color=color;
        // The rectangle is kept by reference, and only that region is invalidated.
        this.bounds=region;
        invalidate(region);
    }

    protected void onDraw(Canvas canvas){
        super.onDraw(canvas);
        paint.setColor(this.color);
        // Six segments form a left bracket and a right bracket, each reaching a quarter of the
        // width along the top and bottom. Example: for left 0 and right 100, they run to x=25 and
        // from x=75.
        canvas.drawLines(new float[]{
                bounds.left+bounds.width()/4,bounds.top,bounds.left,bounds.top,
                bounds.left,bounds.top,bounds.left,bounds.bottom,
                bounds.left,bounds.bottom,bounds.left+bounds.width()/4,bounds.bottom,
                bounds.right-bounds.width()/4,bounds.bottom,bounds.right,bounds.bottom,
                bounds.right,bounds.bottom,bounds.right,bounds.top,
                bounds.right,bounds.top,bounds.right-bounds.width()/4,bounds.top
        },paint);
    }
}
