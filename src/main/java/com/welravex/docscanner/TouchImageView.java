package com.welravex.docscanner;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that fits its picture into the view and lets it be zoomed by pinching (up to four
 * times the fit) and moved by dragging. The listener gets the image matrix, which maps picture
 * pixels to view pixels, after every change, so an overlay can follow the picture.
 */
public class TouchImageView extends ImageView {
    private static final float MAX_ZOOM = 4f;

    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private float fitScale = 1f;
    private float lastX, lastY;
    private OnTouchImageViewListener listener;

    public interface OnTouchImageViewListener {
        void onMatrixChanged(Matrix matrix);
    }

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without MATRIX the view ignores setImageMatrix.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = currentScale();
                // The factor brings the resulting scale within fitScale..4×fitScale. With fit 0.5,
                // scale 1.8 and a pinch of 1.5, the target 2.7 is capped at 2.0, so the factor is
                // 2.0 / 1.8.
                float factor = Math.max(fitScale, Math.min(fitScale * MAX_ZOOM, scale * detector.getScaleFactor())) / scale;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
    }

    public void setOnTouchImageViewListener(OnTouchImageViewListener listener) {
        this.listener = listener;
        applyMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    /** Shows the whole picture, centred, as large as the view allows. */
    private void fitImage() {
        Drawable d = getDrawable();
        // Width is 0 before layout, so fitting waits for onSizeChanged.
        if (d == null || getWidth() == 0 || getHeight() == 0 || d.getIntrinsicWidth() <= 0) {
            return;
        }
        fitScale = Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
        // setScale drops any zoom and pan; applyMatrix then centres the picture.
        matrix.setScale(fitScale, fitScale);
        applyMatrix();
    }

    private float currentScale() {
        float[] v = new float[9];
        matrix.getValues(v);
        // Only uniform scales are ever applied, so the X scale stands for both axes.
        return v[Matrix.MSCALE_X];
    }

    /** Centres the picture on each side where it is smaller than the view, else keeps the view covered. */
    private void applyMatrix() {
        Drawable d = getDrawable();
        if (d == null) {
            return;
        }
        float[] v = new float[9];
        matrix.getValues(v);
        v[Matrix.MTRANS_X] = clamp(v[Matrix.MTRANS_X], getWidth(), d.getIntrinsicWidth() * v[Matrix.MSCALE_X]);
        v[Matrix.MTRANS_Y] = clamp(v[Matrix.MTRANS_Y], getHeight(), d.getIntrinsicHeight() * v[Matrix.MSCALE_Y]);
        matrix.setValues(v);
        setImageMatrix(matrix);
        if (listener != null) {
            // A copy, so later gestures do not change what the listener holds.
            listener.onMatrixChanged(new Matrix(matrix));
        }
    }

    private static float clamp(float trans, float viewSize, float imageSize) {
        // View 1000, picture 600 gives 200, centred. Picture 1500 keeps the translation between
        // -500 and 0, so no gap shows.
        return imageSize <= viewSize ? (viewSize - imageSize) / 2 : Math.min(0, Math.max(viewSize - imageSize, trans));
    }

    /** A zoomed picture takes horizontal drags until its edge is reached, before the pager does. */
    @Override
    public boolean canScrollHorizontally(int direction) {
        Drawable d = getDrawable();
        if (d == null) {
            return false;
        }
        float[] v = new float[9];
        matrix.getValues(v);
        float right = v[Matrix.MTRANS_X] + d.getIntrinsicWidth() * v[Matrix.MSCALE_X];
        // Half a pixel of slack absorbs float rounding, so a picture resting at its edge releases
        // the drag.
        return direction < 0 ? v[Matrix.MTRANS_X] < -0.5f : right > getWidth() + 0.5f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event, including those used for dragging.
        scaleDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        // Dragging pauses while a pinch is in progress so the two do not fight.
        if (action == MotionEvent.ACTION_MOVE && !scaleDetector.isInProgress()) {
            matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
            applyMatrix();
        }
        // After a finger lifts, drags continue from a finger that stays down.
        int index = action == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0 ? 1 : 0;
        // Set on every event, DOWN included, so the first MOVE measures from the touch point.
        lastX = event.getX(index);
        lastY = event.getY(index);
        // Consumes the event to keep receiving the rest of the gesture.
        return true;
    }
}
