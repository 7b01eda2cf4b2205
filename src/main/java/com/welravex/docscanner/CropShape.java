/*
 * Contract for an on-screen crop shape: it keeps its bounds, draws a fill and corner handles
 * through a matrix, returns packed hit codes for corners or interior, and resizes or moves from
 * touch points.
 */
package com.welravex.docscanner;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;

public interface CropShape {

	public abstract void setStartPoint(PointF point, Matrix matrix);
	public abstract int getColorType() ;
	public abstract Rect getBounds() ;
	public abstract int hitTestCorner(float x, float y, Matrix matrix) ;
	public abstract int hitTestInside(float x, float y, Matrix matrix) ;
	public abstract void drawFill(Canvas canvas, Matrix matrix) ;
	public abstract void drawHandles(Canvas canvas, Matrix matrix) ;
	public abstract void updateCorners(PointF point, int corner, Matrix matrix);
	public abstract void updateBounds(PointF point,int corner, Matrix matrix) ;
	public abstract void translate(PointF point);

}
