/*
 * Draws a circular magnifier. A copy of an image view's bitmap becomes a shader, and each draw
 * scales it threefold and shifts it so a chosen source point appears at the circle's centre, with
 * a cyan cross on top. setImageView must run with a bitmap-backed image before any draw with the
 * magnifier enabled, because onDraw uses the shader without a null check. updateMagnifier only
 * stores state; the view paints it the next time it is drawn.
 */
package com.welravex.docscanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class MagnifyView extends View {
    private Paint magnifyPaint;
    private final Matrix matrix = new Matrix();
    /**
     * While false, onDraw paints nothing and the view stays transparent.
     */
    private boolean enabled;
    private PointF sourcePoint = new PointF();
    private PointF centerPoint = new PointF();
    private Paint crossPaint;

    public MagnifyView(Context context) {
        super(context);
        initPaints();
    }

    public MagnifyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public MagnifyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    private void initPaints() {
        magnifyPaint = new Paint();
        crossPaint = new Paint();
    }

    public void setImageView(ImageView imageView) {
        // The cast throws ClassCastException for drawables that are not BitmapDrawable. A null
        // drawable leaves any earlier shader in place.
        BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
        if(drawable != null) {
            Bitmap originalBitmap = drawable.getBitmap();
            // Copy the image with a 1px transparent border so the clamped edge stays transparent
            Bitmap lensBitmap = Bitmap.createBitmap(
                    originalBitmap.getWidth() + 2,
                    originalBitmap.getHeight() + 2,
                    originalBitmap.getConfig());
            Canvas lensCanvas = new Canvas(lensBitmap);
            lensCanvas.drawARGB(0, 0, 0, 0);
            lensCanvas.drawBitmap(originalBitmap, 1, 1, new Paint());

            // CLAMP repeats the edge pixel outward. Here that pixel is the transparent border, so
            // the area beyond the image draws as nothing instead of smeared edge colour.
            BitmapShader shader = new BitmapShader(lensBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            magnifyPaint.setShader(shader);
        }
    }

    public void updateMagnifier(boolean enabled, PointF sourcePoint, PointF centerPoint){
        this.enabled = enabled;
        this.sourcePoint = sourcePoint;
        this.centerPoint = centerPoint;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(enabled){
            // Scale a magnifier
            matrix.reset();
            // The matrix maps a lens pixel p to 3p plus the offset below. Example: with source x
            // 100 and centre x 300, the lens x is 101 and the offset is 300 - 303 = -3. That gives
            // 101*3 - 3 = 300, so the source pixel lands exactly at the circle's centre.
            matrix.postScale(3, 3);

            // Translate magnifier after scale; the lens image has a 1px border
            matrix.postTranslate(
                    centerPoint.x - (sourcePoint.x + 1)*3,
                    centerPoint.y - (sourcePoint.y + 1)*3
            );

            // Apply the matrix to the shader
            magnifyPaint.getShader().setLocalMatrix(matrix);

            // Draw magnifying circle
            canvas.drawCircle(centerPoint.x, centerPoint.y, 180, magnifyPaint);

            // Draw cross in center of a circle
            crossPaint.setColor(Color.CYAN);
            // Stroke width is 3 px, and each cross arm reaches 18 px on either side of the centre.
            crossPaint.setStrokeWidth(3);
            canvas.drawLine(
                    centerPoint.x - 18,
                    centerPoint.y,
                    centerPoint.x + 18,
                    centerPoint.y,
                    crossPaint
            );
            canvas.drawLine(
                    centerPoint.x,
                    centerPoint.y - 18,
                    centerPoint.x,
                    centerPoint.y + 18,
                    crossPaint
            );
        }
    }

    /**
     * Must match the 180 px radius hardcoded in onDraw. Changing one without the other makes
     * callers misjudge the lens size.
     */
    public int getMagnifyRadius() {
        return 180;
    }
}
