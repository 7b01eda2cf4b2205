/*
 * Keeps an axis-aligned crop rectangle in image coordinates and lets a touch-driven view draw,
 * hit-test, resize and move it. Drawing and hit tests map the stored Bounds through the caller's
 * matrix into view space. setStartPoint maps touch points back into image space before storing
 * them. TopLeft and BottomRight are the committed corners: updateBounds reshapes Bounds against
 * them during a drag, and updateCorners writes both corners and Bounds once the new shape is kept.
 */
package com.welravex.docscanner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

public class CropOverlay implements CropShape {
	/**
	 * Image-space rectangle used for drawing and hit tests; the first constructor keeps the
	 * caller's Rect itself, so later resizes write into that same object.
	 */
	protected Rect Bounds ;
	private int index ;
	/**
	 * Committed corners; a resize anchors on the one opposite the dragged corner, and translate
	 * moves both before rebuilding Bounds from them.
	 */
	private PointF TopLeft ;
	private PointF BottomRight ;
	protected int colortype ;
	protected Paint fillPaint ;
	private Paint handlePaint ;
	private Context context ;

	public CropOverlay(Rect Bounds_,int type,int colortype,Context context_){
		Bounds = Bounds_ ;
		context = context_ ;
		index = type ;
		this.colortype = colortype ;
		TopLeft = new PointF() ;
		BottomRight = new PointF() ;
		TopLeft.set(Bounds.left,Bounds.top) ;
		BottomRight.set(Bounds.right,Bounds.bottom);
		
		fillPaint = new Paint();
		switch(colortype){
		case 1:
			fillPaint.setColor(Color.GREEN);
			break;
		case 2:
			fillPaint.setColor(Color.RED);
			break;
		case 3:
			fillPaint.setColor(Color.BLUE);
			break;
		default:
			break;
		}
		fillPaint.setStyle(Paint.Style.FILL);
		// Alpha is set after setColor because setColor replaces alpha too; 95 of 255 keeps the
		// image visible under the fill. Other colortype values keep the Paint's default color.
		fillPaint.setAlpha(95);

		handlePaint = new Paint() ;
		handlePaint.setStyle(Paint.Style.FILL) ;
		handlePaint.setColor(context_.getResources().getColor(R.color.colorAccent)) ;
	}
	

	public CropOverlay(int colortype,Context context_){
		// Starts with an empty Bounds and zero corners; setStartPoint places the first corner
		// later.
		Bounds = new Rect() ;
		context = context_ ;
		index = 0 ;
		TopLeft = new PointF() ;
		BottomRight = new PointF() ;
		
		this.colortype = colortype ;
		fillPaint = new Paint();
		switch(colortype){
		case 1:
			fillPaint.setColor(Color.GREEN);
			break;
		case 2:
			fillPaint.setColor(Color.RED);
			break;
		case 3:
			fillPaint.setColor(Color.BLUE);
			break;
		default:
			break;
		}
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setAlpha(95);

		handlePaint = new Paint() ;
		handlePaint.setStyle(Paint.Style.FILL) ;
		handlePaint.setColor(context_.getResources().getColor(R.color.colorAccent)) ;
	}
	
	@Override
	public int getColorType(){
		return colortype ;
	}
	
	@Override
	public void setStartPoint(PointF point,Matrix imageViewMatrix) {
		//point is viewpoint,need screenpoint2imgagePoint
		Matrix tempMatrix = new Matrix() ;
		// Inverting the view matrix turns the touch from view pixels into image coordinates, the
		// space in which Bounds and the corners are stored.
		imageViewMatrix.invert(tempMatrix) ;
		float[] pointvalues = new float[2] ;
		pointvalues[0] = point.x ;
		pointvalues[1] = point.y ;
		tempMatrix.mapPoints(pointvalues) ;
		TopLeft = new PointF(pointvalues[0],pointvalues[1]) ;
		// BottomRight sits one unit past TopLeft, so the corners start as a 1x1 box; Bounds is not
		// touched.
		BottomRight.x = TopLeft.x + 1 ;
		BottomRight.y = TopLeft.y + 1 ;
	}


	@Override
	public Rect getBounds() {
		// Returns a copy, so callers cannot change the stored rectangle through it.
		return new Rect(Bounds);
	}

	
	@Override
	public void drawFill(Canvas canvas, Matrix imageViewMatrix) {
		RectF updatedBounds = new RectF(Bounds) ;
		// A null matrix draws Bounds unchanged, treating image and view space as one.
		if (imageViewMatrix!=null)
			imageViewMatrix.mapRect(updatedBounds);
		canvas.drawRect(updatedBounds, fillPaint);
	}



	@Override
	public void drawHandles(Canvas canvas, Matrix imageViewMatrix) {	
		// Handles have a 24-pixel radius and are drawn at top-left, top-right, bottom-right and
		// bottom-left, the same order hitTestCorner numbers 0 to 3.
		RectF updatedBounds = new RectF(Bounds) ;
		if (imageViewMatrix!=null)
			imageViewMatrix.mapRect(updatedBounds);
		//draw four corner points
		canvas.drawCircle(updatedBounds.left, updatedBounds.top, 24.0F, handlePaint);
		canvas.drawCircle(updatedBounds.right, updatedBounds.top, 24.0F, handlePaint);
		canvas.drawCircle(updatedBounds.right, updatedBounds.bottom, 24.0F, handlePaint);
		canvas.drawCircle(updatedBounds.left, updatedBounds.bottom, 24.0F, handlePaint);
	}


	@Override
	public int hitTestCorner(float x, float y, Matrix canvasMatrix) {
		RectF updatedBounds = new RectF(Bounds) ;
		if (canvasMatrix!=null)
			canvasMatrix.mapRect(updatedBounds);
		
		PointF TopL = new PointF(updatedBounds.left,updatedBounds.top);
		PointF TopR = new PointF(updatedBounds.right,updatedBounds.top);
		PointF BottomR = new PointF(updatedBounds.right,updatedBounds.bottom);
		PointF BottomL = new PointF(updatedBounds.left,updatedBounds.bottom) ;
		
		double dis = 0 ;
		// Touch radius is 60 view pixels, wider than the handles: a corner at (100,100) and a
		// touch at (130,140) are 50 apart, which is a hit. Corners are tried in order, so on a
		// tiny rectangle the lower index wins.
		double MAXDIS = 60 ;
		dis = Math.sqrt((x - TopL.x)*(x - TopL.x) + (y-TopL.y)*(y-TopL.y) );
		if (dis < MAXDIS){
			return DocScannerUtil.packHitCode(2, 0) ;
		}
		
		dis = Math.sqrt((x - TopR.x)*(x - TopR.x) + (y-TopR.y)*(y-TopR.y) );
		if (dis < MAXDIS){
			return DocScannerUtil.packHitCode(2, 1) ;
		}

		dis = Math.sqrt((x - BottomR.x)*(x - BottomR.x) + (y - BottomR.y)*(y-BottomR.y) );
		if (dis < MAXDIS){
			return DocScannerUtil.packHitCode(2, 2) ;
		}
	
		dis = Math.sqrt((x - BottomL.x)*(x - BottomL.x) + (y-BottomL.y)*(y-BottomL.y) );
		if (dis < MAXDIS){
			return DocScannerUtil.packHitCode(2, 3) ;
		}

		return DocScannerUtil.packHitCode(0, 0) ;	
		
	}


	@Override
	public int hitTestInside(float x, float y, Matrix canvasMatrix) {
		RectF updatedBounds = new RectF(Bounds) ;
		if (canvasMatrix!=null)
			canvasMatrix.mapRect(updatedBounds);
		
		// Touch coordinates are truncated to whole pixels before the containment test.
		if (updatedBounds.contains((int)x,(int)y)){
			return DocScannerUtil.packHitCode(1, 0);
		}
		return DocScannerUtil.packHitCode(0, 0);
	}


	@Override
	public void updateBounds(PointF point,int cornerindex, Matrix canvasMatrix) {
		float left,top,right,bottom  ;
		
		float[] pointvalues = new float[2] ;
		pointvalues[0] = point.x ;
		pointvalues[1] = point.y ;
		// The matrix is applied as given here, not inverted, before the point is compared with the
		// image-space corners.
		canvasMatrix.mapPoints(pointvalues) ;
		
		// The corner opposite the dragged one stays fixed, and min/max keep left<=right and
		// top<=bottom when the drag crosses it. For example, anchor (100,80) and point (120,50)
		// give left 100, top 50, right 120 and bottom 80. Any index above 2 is treated as
		// bottom-left.
		if (cornerindex == 0){
			left = Math.min(BottomRight.x, pointvalues[0]) ;
			top = Math.min(BottomRight.y, pointvalues[1]) ;
			right = Math.max(BottomRight.x, pointvalues[0]) ;
			bottom = Math.max(BottomRight.y, pointvalues[1]) ;
		}else if (cornerindex == 1){
			left = Math.min(TopLeft.x, pointvalues[0]) ;
			top = Math.min(BottomRight.y, pointvalues[1]) ;
			right = Math.max(TopLeft.x, pointvalues[0]) ;
			bottom = Math.max(BottomRight.y, pointvalues[1]) ;			
		}else if (cornerindex == 2){
			left = Math.min(TopLeft.x, pointvalues[0]) ;
			top = Math.min(TopLeft.y, pointvalues[1]) ;
			right = Math.max(TopLeft.x, pointvalues[0]) ;
			bottom = Math.max(TopLeft.y, pointvalues[1]) ;			
		}else{
			left = Math.min(BottomRight.x, pointvalues[0]) ;
			top = Math.min(TopLeft.y, pointvalues[1]) ;
			right = Math.max(BottomRight.x, pointvalues[0]) ;
			bottom = Math.max(TopLeft.y, pointvalues[1]) ;			
		}
		
		// Only Bounds changes, so every call during one drag measures against the same anchor.
		Bounds.left = (int)left ;
		Bounds.top = (int)top ;
		Bounds.right = (int)right ;
		Bounds.bottom = (int)bottom ;
	}


	@Override
	public void updateCorners(PointF point, int cornerindex,Matrix canvasMatrix) {
		float left,top,right,bottom ;
		
		float[] pointvalues = new float[2] ;
		pointvalues[0] = point.x ;
		pointvalues[1] = point.y ;
		canvasMatrix.mapPoints(pointvalues) ;
		
			
		// Uses the same anchoring as updateBounds but also stores the result in the corners, which
		// makes it the anchor for the next resize.
		if (cornerindex == 0){
			left = Math.min(BottomRight.x, pointvalues[0]) ;
			top = Math.min(BottomRight.y, pointvalues[1]) ;
			right = Math.max(BottomRight.x, pointvalues[0]) ;
			bottom = Math.max(BottomRight.y, pointvalues[1]) ;
		}else if (cornerindex == 1){
			left = Math.min(TopLeft.x, pointvalues[0]) ;
			top = Math.min(BottomRight.y, pointvalues[1]) ;
			right = Math.max(TopLeft.x, pointvalues[0]) ;
			bottom = Math.max(BottomRight.y, pointvalues[1]) ;			
		}else if (cornerindex == 2){
			left = Math.min(TopLeft.x, pointvalues[0]) ;
			top = Math.min(TopLeft.y, pointvalues[1]) ;
			right = Math.max(TopLeft.x, pointvalues[0]) ;
			bottom = Math.max(TopLeft.y, pointvalues[1]) ;			
		}else{
			left = Math.min(BottomRight.x, pointvalues[0]) ;
			top = Math.min(TopLeft.y, pointvalues[1]) ;
			right = Math.max(BottomRight.x, pointvalues[0]) ;
			bottom = Math.max(TopLeft.y, pointvalues[1]) ;			
		}
		//update corners
		TopLeft.x = left ;
		TopLeft.y = top ;
		BottomRight.x = right ;
		BottomRight.y = bottom ;
		
		//update bounds
		Bounds.left = (int)left ;
		Bounds.top = (int)top ;
		Bounds.right = (int)right ;
		Bounds.bottom = (int)bottom ;
	}

	
	@Override
	public void translate(PointF point) {
		TopLeft.offset(point.x, point.y);
		BottomRight.offset(point.x, point.y);
		// The float corners keep fractional offsets; only Bounds is truncated to int, and it is
		// rebuilt from the corners on each call.
		Bounds.set((int)TopLeft.x, (int)TopLeft.y, (int)BottomRight.x, (int)BottomRight.y);
	}

}
