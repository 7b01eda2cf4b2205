/*
 * Draws a bubble level: a fixed 280-pixel dial with a crosshair and a water icon that moves with
 * tilt values from SensorTiltListener.ValuesListener. onValues maps values[2] to the horizontal
 * offset and values[1] to the vertical offset. It accepts a new position only if the icon's center
 * stays inside the dial, then stores it in iconLeft and iconTop and invalidates. onDraw paints the
 * dial, the crosshair and the icon at those stored coordinates.
 */
package com.welravex.docscanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class GradienterView extends View implements SensorTiltListener.ValuesListener {

    Paint paint;
    Bitmap waterIcon;
    int iconLeft, iconTop;
    Rect dialRect;

    public GradienterView(Context context){
        super(context);
        init();
    }

    public GradienterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GradienterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    void init(){
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        paint.setAntiAlias(true);
        waterIcon =  BitmapFactory.decodeResource(getResources(), R.drawable.ic_water);
        // The dial has a fixed pixel size, independent of the measured view size; the icon starts
        // centered in it.
        dialRect = new Rect(0, 0, 280, 280);
        iconLeft = (int)((dialRect.width()-waterIcon.getWidth())/2.0f);
        iconTop = (int)((dialRect.height()-waterIcon.getHeight())/2.0f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The circle of radius 140 touches the edges of the 280-pixel square, so shifting by 10
        // keeps the 3-pixel stroke from being clipped. The shift is undone at the end.
        canvas.translate(10, 10);
        paint.setColor(Color.WHITE);
        float cx = dialRect.width()/2f;
        float cy = dialRect.height()/2f;
        canvas.drawCircle(cx, cy, 140, paint);
        paint.setColor(Color.CYAN);
        float sight[];
        // Two crosshair segments, each reaching 18 pixels on either side of the center.
        sight = new float[]{
                cx-8-10, cy, cx+8+10, cy,
                cx,cy-8-10, cx, cy+8+10
        };
        canvas.drawLines(sight, paint);
        canvas.drawBitmap(waterIcon, iconLeft, iconTop, null);
        canvas.translate(-10, -10);
    }

    // Moves the bubble with the tilt values; the level is hidden while it is nearly flat.
    @Override
    public void onValues(float[] values) {
        int centerLeft = (dialRect.width()-waterIcon.getWidth())/2;
        int centerTop = (dialRect.height()-waterIcon.getHeight())/2;
        float x = values[2];
        float y = values[1];
        if(Math.abs(x) < 2.0f && Math.abs(y) < 2.0f){
            setVisibility(GONE);
            return;
        }
        if(getVisibility()==GONE){
            setVisibility(VISIBLE);
        }
        int left, top;
        // Within ±25 the value maps linearly onto half the free travel; with a 40-pixel icon the
        // half travel is 120, so x = 12.5 gives left = 120 + 60 = 180. Beyond that range the icon
        // is pinned to one edge.
        if(Math.abs(x)<=25f){
            left = centerLeft+(int)((dialRect.width()-waterIcon.getWidth())/2.0f*x/25f);
        }else{
            left = x>25f?0:(dialRect.width()-waterIcon.getWidth());
        }

        if(Math.abs(y)<25){
            top = centerTop+(int)((dialRect.height()-waterIcon.getHeight())/2.0f*y/25f);
        }else{
            top = y>25f?(dialRect.height()-waterIcon.getHeight()):0;
        }

        // Rejected positions leave the icon where it was and skip the redraw. For example, both
        // offsets at their maximum put the center about 170 pixels out, against a limit of 120.
        boolean isInside = isInsideCircle(left, top);
        if(isInside){
            iconLeft = left;
            iconTop = top;
            invalidate();
        }
    }

    /**
     * Compares the distance between the icon and dial centers with the same half travel used in
     * onValues; strict less-than rejects positions exactly on the limit.
     */
    private boolean isInsideCircle(int left, int top) {
        int iconCenterX = (int)(left + waterIcon.getWidth()/2.0f);
        int iconCenterY = (int)(top + waterIcon.getHeight()/2.0f);
        int dialCenterX = dialRect.width()/2;
        int dialCenterY = dialRect.height()/2;
        double d = Math.sqrt((iconCenterX - dialCenterX)*(iconCenterX-dialCenterX)
                + (iconCenterY - dialCenterY)*(iconCenterY - dialCenterY));
        return d < (dialRect.width()-waterIcon.getWidth())/2.0f;
    }
}
