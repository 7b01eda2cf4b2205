/*
 * Draws and edits a table grid over a scanned page: horizontal and vertical guides, each a group
 * of straight segments in image pixels, come from a TableGridBuilder.TableCell and are drawn,
 * hit-tested and moved on the preview. Each drawing and hit-test method builds a matrix from the
 * caller's transform with its scale entries multiplied by the image-to-preview ratio, while the
 * editing methods map touch points with the transform and divide by that ratio. The mode,
 * activeGuide and activePoint fields are shared state: selectHandle, the add and select methods
 * set them, and drawHandles, hitTestCorner, moveActiveEdge, removeGuide and trimSegments act on
 * the guide and segment they pick. Dragging an inner guide keeps it between its nearest
 * overlapping neighbours and carries the crossing guides' ends along, while the first and last
 * guides also move the outer bounds.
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

import com.welravex.docscanner.TableGridBuilder.Segment;
import com.welravex.docscanner.TableGridBuilder.SegmentGroup;

import java.util.ArrayList;

/**
 * Guide coordinates stay in image pixels throughout; only the matrix built inside each method
 * brings them to the screen, so new drawing or hit-test code has to fold in scaleX and scaleY the
 * same way.
 */
public class TableGridOverlay implements CropShape {
    /**
     * Source of the initial bounds and of the guide groups copied into the two lists below.
     */
    private TableGridBuilder.TableCell tableCell;
    /**
     * The code treats this list as ordered top to bottom by the y of each group's first segment
     * start: index 0 acts as the top edge, the last index as the bottom edge, and
     * addHorizontalGuide inserts by that order.
     */
    private ArrayList<TableGridBuilder.SegmentGroup> horizontalGuides;
    /**
     * Treated as ordered left to right by the x of each group's first segment start, with index 0
     * as the left edge and the last index as the right edge.
     */
    private ArrayList<TableGridBuilder.SegmentGroup> verticalGuides;
    /**
     * Image-pixel rectangle of the grid; dragging the first or last guide writes its top, bottom,
     * left or right, and new guides span from its edges.
     */
    private Rect bounds;
    private Paint fillPaint;
    /**
     * Used for every guide line drawn in drawFill.
     */
    private Paint strokePaint;
    /**
     * Fills the radius-25 handle circles drawn in drawHandles.
     */
    private Paint handlePaint;
    /**
     * Anchor of a rubber-band drag; setStartPoint stores the caller's object here and
     * updateCorners rewrites it as the top-left corner.
     */
    private PointF startPoint;
    /**
     * Opposite corner of the rubber-band drag, written in place by setStartPoint and
     * updateCorners.
     */
    private PointF endPoint;
    /**
     * Image size in pixels; the last guides are clamped to one pixel inside it.
     */
    private int imageWidth;
    private int imageHeight;
    private int previewWidth;
    private int previewHeight;
    /**
     * Image-to-preview factors, multiplied into each matrix and divided out of mapped touch
     * points.
     */
    private float scaleX;
    private float scaleY;

    // 2/4/5 work on a horizontal guide, 3/6/7 on a vertical guide
    private int mode = -1;
    /**
     * Index into horizontalGuides in modes 2, 4 and 5 and into verticalGuides in modes 3, 6 and 7;
     * -1 means no guide, which drawHandles and hitTestCorner check before indexing.
     */
    private int activeGuide = -1;
    /**
     * Index of the segment within the active guide whose start or end the snap modes 4 to 7 move;
     * the add methods set it to -1.
     */
    private int activePoint = -1;

    /**
     * Takes the grid from tableCell and the two sizes that set the image-to-preview scale;
     * imageWidth and imageHeight must be nonzero, since float division by zero gives an infinite
     * or NaN scale that breaks every later mapping.
     */
    public TableGridOverlay(final Context context, TableGridBuilder.TableCell tableCell, int previewWidth, int previewHeight, int imageWidth, int imageHeight) {
        this.horizontalGuides = new ArrayList<>();
        this.verticalGuides = new ArrayList<>();
        this.tableCell = tableCell;
        this.previewHeight = previewHeight;
        this.previewWidth = previewWidth;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;

        // Casting before dividing keeps the fraction: a 540 preview for a 1080 image gives 0.5
        // here, where integer division would give 0.
        this.scaleX = (float)this.previewWidth / (float)this.imageWidth;
        this.scaleY = (float)this.previewHeight / (float)this.imageHeight;

        // A copy of tableCell's bounds is kept and changed in place by dragging and by moving
        // the outer guides.
        this.bounds = tableCell.getBounds();
        // The guide lists are new lists, but the SegmentGroup objects in them are shared with the
        // tableCell, so edits to segment points also change tableCell's lines.
        this.horizontalGuides.addAll(tableCell.getHorizontalLines());
        this.verticalGuides.addAll(tableCell.getVerticalLines());
        this.startPoint = new PointF();
        // endPoint is written field by field in setStartPoint and updateCorners, so it must
        // already exist before the first drag.
        this.endPoint = new PointF();

        this.fillPaint = new Paint();
        this.fillPaint.setColor(Color.BLUE);
        this.fillPaint.setStyle(Paint.Style.FILL);
        // Alpha 95 of 255 makes the fill about 37 percent opaque.
        this.fillPaint.setAlpha(95);

        this.strokePaint = new Paint();
        this.strokePaint.setColor(Color.BLUE);
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setStrokeWidth(6.0f);

        this.handlePaint = new Paint();
        // Resolves the accent colour from the app resources, which is why the constructor needs a
        // Context.
        this.handlePaint.setColor(context.getResources().getColor(R.color.colorAccent));
        this.handlePaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public Rect getBounds() {
        // Returns a new Rect, so callers cannot change the overlay's bounds by editing the result.
        return new Rect(bounds);
    }

    @Override
    public void drawFill(Canvas canvas, Matrix transform) {
        // Image-to-preview scale is folded into the caller's matrix; e.g. a 2000px wide image in a
        // 1000px preview gives scaleX 0.5, so vals[Matrix.MSCALE_X] of 2.0 becomes 1.0.
        float[] vals = new float[9];
        Matrix t = new Matrix();
        transform.getValues(vals);
        // Multiplying only the scale entries equals applying the image-to-preview scale before
        // transform when transform has no rotation or skew; its translation entries are kept as
        // they are.
        vals[Matrix.MSCALE_X] *= this.scaleX;
        vals[Matrix.MSCALE_Y] *= this.scaleY;
        t.setValues(vals);

        // Each segment of a guide is drawn on its own, so gaps cut by trimSegments stay empty on
        // screen.
        for(int i=0;i<this.horizontalGuides.size();i++) {
            ArrayList<TableGridBuilder.Segment> segments = this.horizontalGuides.get(i).getSegments();
            for(int j=0;j<segments.size();j++) {
                PointF start = segments.get(j).start;
                PointF end = segments.get(j).end;
                // Start and end share one array so a single mapPoints call maps both ends.
                float[] pts = {start.x, start.y, end.x, end.y};
                t.mapPoints(pts);
                canvas.drawLine(pts[0], pts[1], pts[2], pts[3], this.strokePaint);
            }
        }
        // Vertical guides are drawn the same way, after the horizontal ones, so they paint over
        // them where they cross.
        for(int i=0;i<this.verticalGuides.size();i++) {
            ArrayList<TableGridBuilder.Segment> segments = this.verticalGuides.get(i).getSegments();
            for(int j=0;j<segments.size();j++) {
                PointF start = segments.get(j).start;
                PointF end = segments.get(j).end;
                float[] pts = {start.x, start.y, end.x, end.y};
                t.mapPoints(pts);
                canvas.drawLine(pts[0], pts[1], pts[2], pts[3], this.strokePaint);
            }
        }
    }

    /**
     * Sets the state read by drawHandles, hitTestCorner, moveActiveEdge, removeGuide and
     * trimSegments; activeGuide must be a valid index into the list the mode names, and
     * activePoint a valid segment index, before the snap modes use them.
     */
    public void selectHandle(int mode, int activeGuide, int activePoint) {
        this.mode = mode;
        this.activeGuide = activeGuide;
        this.activePoint = activePoint;
    }

    @Override
    public void drawHandles(Canvas canvas, Matrix transform) {
        float[] vals = new float[9];
        Matrix t = new Matrix();
        transform.getValues(vals);
        vals[Matrix.MSCALE_X] *= this.scaleX;
        vals[Matrix.MSCALE_Y] *= this.scaleY;
        t.setValues(vals);

        // Handles are drawn only in the drag modes 2 and 3; in the snap modes 4 to 7 and with mode
        // -1 nothing is drawn.
        if(this.mode == 2) {
            //Check if we are editing a horizontal guide
            if(activeGuide>=0) {
                // One circle sits on each end of every segment of the active guide, so a trimmed
                // guide shows four handles or more.
                ArrayList<TableGridBuilder.Segment> segments = this.horizontalGuides.get(activeGuide).getSegments();
                for(int j=0;j<segments.size();j++) {
                    PointF start = segments.get(j).start;
                    PointF end = segments.get(j).end;
                    float[] pts = {start.x, start.y, end.x, end.y};
                    t.mapPoints(pts);
                    // The radius of 25 equals the half size of the squares hitTestCorner tests, so
                    // any touch inside a drawn circle falls in its hit square.
                    canvas.drawCircle(pts[0], pts[1], 25.0f, this.handlePaint);
                    canvas.drawCircle(pts[2], pts[3], 25.0f, this.handlePaint);
                }
            }
        } else if(this.mode == 3) {
            //Check if we are editing a vertical guide
            if(activeGuide>=0) {
                // Same handles for the active vertical guide.
                ArrayList<TableGridBuilder.Segment> segments = this.verticalGuides.get(activeGuide).getSegments();
                for(int j=0;j<segments.size();j++) {
                    PointF start = segments.get(j).start;
                    PointF end = segments.get(j).end;
                    float[] pts = {start.x, start.y, end.x, end.y};
                    t.mapPoints(pts);
                    canvas.drawCircle(pts[0], pts[1], 25.0f, this.handlePaint);
                    canvas.drawCircle(pts[2], pts[3], 25.0f, this.handlePaint);
                }
            }
        }
    }

    @Override
    public int hitTestCorner(float x, float y, Matrix transform) {
        float[] vals = new float[9];
        Matrix t = new Matrix();
        transform.getValues(vals);
        vals[Matrix.MSCALE_X] *= this.scaleX;
        vals[Matrix.MSCALE_Y] *= this.scaleY;
        t.setValues(vals);

        if(this.activeGuide>= 0) {
            // Snap modes 4 and 5 still act on a horizontal guide, so its handles stay hittable
            // while snapping.
            if(this.mode == 4 || this.mode == 5 || this.mode == 2) {
                ArrayList<TableGridBuilder.Segment> segments = this.horizontalGuides.get(this.activeGuide).getSegments();
                for(int j=0;j<segments.size();j++) {
                    PointF start = segments.get(j).start;
                    PointF end = segments.get(j).end;
                    float[] pts = {start.x, start.y, end.x, end.y};
                    t.mapPoints(pts);

                    // E.g. a start mapped to (300, 400) answers touches with x from 275 up to but
                    // not including 325 and y from 375 up to but not including 425, as
                    // RectF.contains includes left and top but not right and bottom.
                    RectF s = new RectF(pts[0]-25.0f, pts[1]-25.0f, pts[0]+25.0f, pts[1]+25.0f);
                    // Starts are tested before ends and segments in list order, so where two
                    // squares overlap the earlier handle wins.
                    if(s.contains(x, y)) {
                        return DocScannerUtil.packHitCode(13, DocScannerUtil.packTwelveBitPair(this.activeGuide, j));
                    } else {
                        RectF e = new RectF(pts[2]-25.0f, pts[3]-25.0f, pts[2]+25.0f, pts[3]+25.0f);
                        if(e.contains(x, y)) {
                            return DocScannerUtil.packHitCode(14, DocScannerUtil.packTwelveBitPair(this.activeGuide, j));
                        }
                    }
                }
            } else if(this.mode == 6 || this.mode == 7 || this.mode == 3) {
                ArrayList<TableGridBuilder.Segment> segments = this.verticalGuides.get(this.activeGuide).getSegments();
                for(int j=0;j<segments.size();j++) {
                    PointF start = segments.get(j).start;
                    PointF end = segments.get(j).end;
                    float[] pts = {start.x, start.y, end.x, end.y};
                    t.mapPoints(pts);

                    RectF s = new RectF(pts[0]-25.0f, pts[1]-25.0f, pts[0]+25.0f, pts[1]+25.0f);
                    if(s.contains(x, y)) {
                        return DocScannerUtil.packHitCode(15, DocScannerUtil.packTwelveBitPair(this.activeGuide, j));
                    } else {
                        RectF e = new RectF(pts[2]-25.0f, pts[3]-25.0f, pts[2]+25.0f, pts[3]+25.0f);
                        if(e.contains(x, y)) {
                            return DocScannerUtil.packHitCode(16, DocScannerUtil.packTwelveBitPair(this.activeGuide, j));
                        }
                    }
                }
            }
        }

        return DocScannerUtil.packHitCode(0, 0);
    }

    @Override
    public int hitTestInside(float x, float y, Matrix transform) {
        float[] vals = new float[9];
        Matrix t = new Matrix();
        transform.getValues(vals);
        vals[Matrix.MSCALE_X] *= this.scaleX;
        vals[Matrix.MSCALE_Y] *= this.scaleY;
        t.setValues(vals);

        for(int i=0;i<this.horizontalGuides.size();i++) {
            ArrayList<TableGridBuilder.Segment> segments = this.horizontalGuides.get(i).getSegments();
            for(int j=0;j<segments.size();j++) {
                PointF start = segments.get(j).start;
                PointF end = segments.get(j).end;
                float[] pts = {start.x, start.y, end.x, end.y};
                t.mapPoints(pts);
                // A horizontal segment is hit within 25 pixels above or below it, strictly between
                // its mapped ends, which needs start.x below end.x after mapping; e.g. a segment
                // mapped to (100, 200)–(500, 200) takes (300, 220) but not (100, 200).
                if(Math.abs(pts[1] - y) < 25.0f && x > pts[0] && x < pts[2]) {
                    // Only the guide index is packed; which segment was hit is not reported.
                    return DocScannerUtil.packHitCode(11, i);
                }
            }
        }

        for(int i=0;i<this.verticalGuides.size();i++) {
            ArrayList<TableGridBuilder.Segment> segments = this.verticalGuides.get(i).getSegments();
            for(int j=0;j<segments.size();j++) {
                PointF start = segments.get(j).start;
                PointF end = segments.get(j).end;
                float[] pts = {start.x, start.y, end.x, end.y};
                t.mapPoints(pts);
                // A vertical segment is hit within 25 pixels left or right, strictly between its
                // mapped ends, which needs start.y below end.y after mapping.
                if(Math.abs(pts[0] - x) < 25.0f && y > pts[1] && y < pts[3]) {
                    return DocScannerUtil.packHitCode(12, i);
                }
            }
        }

        //Test to see if the point is in the rectangle
        RectF r = new RectF(this.bounds);
        // mapRect turns r into the bounding box of the mapped rectangle.
        t.mapRect(r);
        // The int casts truncate toward zero before the test, e.g. a touch at 99.7 is tested as
        // 99.
        if(r.contains((int)x, (int)y)) {
            return DocScannerUtil.packHitCode(23, 0);
        }

        return DocScannerUtil.packHitCode(0, 0);
    }

    /**
     * Empty, so moving the grid as a whole has no effect.
     */
    @Override
    public void translate(PointF delta) {
    }

    @Override
    public void setStartPoint(PointF start, Matrix transform) {
        this.startPoint = start;
        this.endPoint.x = this.startPoint.x + 1.0f;
        this.endPoint.y = this.startPoint.y + 1.0f;
    }

    @Override
    public void updateBounds(PointF point, int handle, Matrix transform) {
        float left = Math.min(this.startPoint.x, point.x);
        float top = Math.min(this.startPoint.y, point.y);
        float right = Math.max(this.startPoint.x, point.x);
        float bottom = Math.max(this.startPoint.y, point.y);
        this.bounds.left = (int) left;
        this.bounds.top = (int) top;
        this.bounds.right = (int) right;
        this.bounds.bottom = (int) bottom;
    }

    @Override
    public void updateCorners(PointF point, int handle, Matrix transform) {
        float left = Math.min(this.startPoint.x, point.x);
        float top = Math.min(this.startPoint.y, point.y);
        float right = Math.max(this.startPoint.x, point.x);
        float bottom = Math.max(this.startPoint.y, point.y);
        this.startPoint.x = left;
        this.startPoint.y = top;
        this.endPoint.x = right;
        this.endPoint.y = bottom;
        this.bounds.left = (int) left;
        this.bounds.top = (int) top;
        this.bounds.right = (int) right;
        this.bounds.bottom = (int) bottom;
    }

    /**
     * From vertical mode 3 this switches to horizontal mode 2 with guide 0 active; in mode 2 it
     * drags the active guide by delta; in any other mode it does nothing. The zero touch point
     * suffices because mode 2 of moveActiveEdge reads only delta.
     */
    public void selectHorizontalGuide(PointF delta, Matrix transform) {
        if(this.mode == 3) {
            this.mode = 2;
            this.activeGuide = 0;
        } else if(this.mode == 2) {
            moveActiveEdge(delta, new PointF(0.0f, 0.0f), transform);
        }
    }

    /**
     * Mirror of selectHorizontalGuide: from mode 2 it switches to vertical mode 3 with guide 0
     * active, and in mode 3 it drags the active vertical guide by delta.
     */
    public void selectVerticalGuide(PointF delta, Matrix transform) {
        if(this.mode == 2) {
            this.mode = 3;
            this.activeGuide = 0;
        } else if(this.mode == 3) {
            moveActiveEdge(delta, new PointF(0.0f, 0.0f), transform);
        }
    }

    /**
     * delta is the movement in image pixels used by modes 2 and 3; touchPoint is a screen point
     * used by the snap modes 4 to 7 after mapping back to image pixels.
     */
    public void moveActiveEdge(PointF delta, PointF touchPoint, Matrix transform) {
        float[] pts = {touchPoint.x, touchPoint.y};
        transform.mapPoints(pts);

        // E.g. a mapped x of 600 with scaleX 0.5 gives image x 1200.
        PointF position = new PointF(pts[0] / this.scaleX, pts[1] / this.scaleY);

        if(this.mode == 2) {
            //Drag a horizontal guide up or down
            TableGridBuilder.SegmentGroup curr = this.horizontalGuides.get(this.activeGuide);
            // The old y is read before the move so the crossing vertical guides can find the ends
            // that sat on it; segment 0's start stands for the whole guide.
            float oldPosition = curr.getSegments().get(0).start.y;
            // Guide 0 reads guide 1 as its lower limit, so at least two horizontal guides must
            // exist here.
            if(this.activeGuide == 0) {
                //the first guide is the top of the bounds
                PointF nextStart = this.horizontalGuides.get(this.activeGuide+1).getSegments().get(0).start;
                PointF start = curr.getSegments().get(0).start;
                PointF end = curr.getSegments().get(0).end;
                // Only segment 0 moves for the first and last guides, so any further segments of
                // an outer guide stay where they were.
                start.offset(0.0f, delta.y);
                end.offset(0.0f, delta.y);

                // Clamped to at least 1 and to one pixel above the next guide; e.g. with the next
                // guide at 300, a drag to 320 lands at 299. The second clamp runs last, so it wins
                // if both limits apply.
                if(start.y <= 1.0f) {
                    start.y = 1.0f;
                    end.y = start.y;
                }
                if(start.y >= nextStart.y-1.0f) {
                    start.y = nextStart.y-1.0f;
                    end.y = start.y;
                }

                // The top of the bounds follows the guide, truncated to int.
                this.bounds.top = (int)start.y;
            } else if(this.activeGuide == this.horizontalGuides.size()-1) {
                //the last guide is the bottom of the bounds
                PointF prevStart = this.horizontalGuides.get(this.activeGuide-1).getSegments().get(0).start;
                PointF start = curr.getSegments().get(0).start;
                PointF end = curr.getSegments().get(0).end;
                start.offset(0.0f, delta.y);
                end.offset(0.0f, delta.y);

                if(start.y <= prevStart.y+1.0f) {
                    start.y = prevStart.y+1.0f;
                    end.y = start.y;
                }
                // E.g. a 2000-pixel-high image keeps the bottom guide at 1999 at most.
                if(start.y >= this.imageHeight-1) {
                    start.y = imageHeight-1;
                    end.y = start.y;
                }

                this.bounds.bottom = (int)start.y;
            } else {
                int numSegments = curr.getSegments().size();

                // Searches upward for the nearest guide with a segment that overlaps the x span
                // from this guide's first start to its last end, so a guide cut away over that
                // span is skipped; if none overlaps, prev stays -1 and the get below throws
                // IndexOutOfBoundsException.
                int prev = -1;
                for(int i=this.activeGuide-1;i >= 0;i--) {
                    // overlapsX needs an overlap of positive length, so a guide that only touches
                    // the span at one x does not count.
                    if(this.overlapsX(curr.getSegments().get(0).start.x, curr.getSegments().get(numSegments-1).end.x, this.horizontalGuides.get(i))) {
                        prev = i;
                        break;
                    }
                }
                PointF prevStart = this.horizontalGuides.get(prev).getSegments().get(0).start;

                int next = -1;
                // Same search downward for the nearest overlapping guide below; next stays -1 if
                // none is found.
                for(int i=this.activeGuide+1;i<this.horizontalGuides.size();i++) {
                    if(this.overlapsX(curr.getSegments().get(0).start.x, curr.getSegments().get(numSegments-1).end.x, this.horizontalGuides.get(i))) {
                        next = i;
                        break;
                    }
                }

                PointF nextStart = this.horizontalGuides.get(next).getSegments().get(0).start;
                //Keep the guide between its neighbours above and below
                for(int i=0;i<curr.getSegments().size();i++) {
                    PointF start = curr.getSegments().get(i).start;
                    PointF end = curr.getSegments().get(i).end;
                    start.offset(0.0f, delta.y);
                    end.offset(0.0f, delta.y);

                    if(start.y <= prevStart.y + 1.0f) {
                        start.y = prevStart.y + 1.0f;
                        end.y = start.y;
                    }
                    if(start.y >= nextStart.y - 1.0f) {
                        start.y = nextStart.y - 1.0f;
                        end.y = start.y;
                    }
                }
            }

            //Move the vertical guide ends that touched the old position
            for(int i=0;i<this.verticalGuides.size();i++) {
                ArrayList<TableGridBuilder.Segment> segments = this.verticalGuides.get(i).getSegments();
                for(int j=0;j<segments.size();j++) {
                    // Each crossing guide has at most one end moved, the first within one pixel of
                    // the old position. The new value is where clamping put the guide.
                    if(Math.abs(segments.get(j).start.y - oldPosition) < 1.0f) {
                        // E.g. a guide at y 250 dragged by 80 with its next guide at 300 ends at
                        // 299, and vertical ends that were within a pixel of 250 are set to 299.
                        segments.get(j).start.y = curr.getSegments().get(0).start.y;
                        break;
                    } else if(Math.abs(segments.get(j).end.y - oldPosition) < 1.0f) {
                        segments.get(j).end.y = curr.getSegments().get(0).start.y;
                        break;
                    }
                }
            }
        } else if(this.mode == 3) {
            //Drag a vertical guide left or right
            TableGridBuilder.SegmentGroup curr = this.verticalGuides.get(this.activeGuide);
            // The old x is read before the move, for the same end matching on horizontal guides as
            // in mode 2.
            float oldPosition = curr.getSegments().get(0).start.x;
            // Guide 0 reads guide 1 as its right limit, so at least two vertical guides must exist
            // here.
            if(this.activeGuide == 0) {
                //the first guide is the left side of the bounds
                PointF nextStart = this.verticalGuides.get(this.activeGuide+1).getSegments().get(0).start;
                PointF start = curr.getSegments().get(0).start;
                PointF end = curr.getSegments().get(0).end;
                start.offset(delta.x, 0.0f);
                end.offset(delta.x, 0.0f);

                // Clamped to at least 1 and to one pixel left of the next guide, the second clamp
                // winning if both apply.
                if(start.x <= 1.0f) {
                    start.x = 1.0f;
                    end.x = start.x;
                }
                if(start.x >= nextStart.x-1.0f) {
                    start.x = nextStart.x-1.0f;
                    end.x = start.x;
                }

                // The left of the bounds follows the guide, truncated to int.
                this.bounds.left = (int)start.x;
            } else if(this.activeGuide == this.verticalGuides.size()-1) {
                //the last guide is the right side of the bounds
                PointF prevStart = this.verticalGuides.get(this.activeGuide-1).getSegments().get(0).start;
                PointF start = curr.getSegments().get(0).start;
                PointF end = curr.getSegments().get(0).end;
                start.offset(delta.x, 0.0f);
                end.offset(delta.x, 0.0f);

                if(start.x <= prevStart.x+1.0f) {
                    start.x = prevStart.x+1.0f;
                    end.x = start.x;
                }
                // E.g. a 1500-pixel-wide image keeps the right guide at 1499 at most.
                if(start.x >= this.imageWidth-1) {
                    start.x = imageWidth-1;
                    end.x = start.x;
                }

                this.bounds.right = (int)start.x;
            } else {
                int numSegments = curr.getSegments().size();

                // Searches left for the nearest guide with a segment overlapping the y span from
                // this guide's first start to its last end; if none does, prev stays -1 and the
                // get below throws IndexOutOfBoundsException.
                int prev = -1;
                for(int i=this.activeGuide-1;i >= 0;i--) {
                    if(this.overlapsY(curr.getSegments().get(0).start.y, curr.getSegments().get(numSegments-1).end.y, this.verticalGuides.get(i))) {
                        prev = i;
                        break;
                    }
                }
                PointF prevStart = this.verticalGuides.get(prev).getSegments().get(0).start;

                int next = -1;
                for(int i=this.activeGuide+1;i<this.verticalGuides.size();i++) {
                    if(this.overlapsY(curr.getSegments().get(0).start.y, curr.getSegments().get(numSegments-1).end.y, this.verticalGuides.get(i))) {
                        next = i;
                        break;
                    }
                }

                PointF nextStart = this.verticalGuides.get(next).getSegments().get(0).start;
                //Keep the guide between its neighbours to the left and right
                for(int i=0;i<curr.getSegments().size();i++) {
                    PointF start = curr.getSegments().get(i).start;
                    PointF end = curr.getSegments().get(i).end;
                    start.offset(delta.x, 0.0f);
                    end.offset(delta.x, 0.0f);

                    if(start.x <= prevStart.x + 1.0f) {
                        start.x = prevStart.x + 1.0f;
                        end.x = start.x;
                    }
                    if(end.x >= nextStart.x - 1.0f) {
                        start.x = nextStart.x - 1.0f;
                        end.x = start.x;
                    }
                }
            }

            //Move the horizontal guide ends that touched the old position
            for(int i=0;i<this.horizontalGuides.size();i++) {
                ArrayList<TableGridBuilder.Segment> segments = this.horizontalGuides.get(i).getSegments();
                for(int j=0;j<segments.size();j++) {
                    if(Math.abs(segments.get(j).start.x - oldPosition) < 1.0f) {
                        segments.get(j).start.x = curr.getSegments().get(0).start.x;
                        break;
                    } else if(Math.abs(segments.get(j).end.x - oldPosition) < 1.0f) {
                        segments.get(j).end.x = curr.getSegments().get(0).start.x;
                        break;
                    }
                }
            }
        } else if(this.mode == 4) {
            //Snap the segment start to the nearest vertical guide
            SegmentGroup curr = this.horizontalGuides.get(this.activeGuide);
            PointF start = curr.getSegments().get(this.activePoint).start;

            // Defaults to guide 0, so a touch left of the first guide, right of the last, or
            // exactly on a guide's x snaps the start to the leftmost guide.
            int nearest = 0;
            for(int i=0;i<this.verticalGuides.size()-1;i++) {
                if(position.x > this.verticalGuides.get(i).getSegments().get(0).start.x &&
                        position.x < this.verticalGuides.get(i+1).getSegments().get(0).start.x) {
                    // When the right neighbour sits exactly at the end x of the guide's segment 0,
                    // the start goes to the left neighbour, so it cannot land on that end.
                    if(this.verticalGuides.get(i+1).getSegments().get(0).start.x == curr.getSegments().get(0).end.x) {
                        nearest = i;
                    } else {
                        // Otherwise the closer guide wins and a tie goes right; e.g. guides at 100
                        // and 300 with the touch at 180 give 80 < 120, so the start moves to x
                        // 100.
                        if(position.x - this.verticalGuides.get(i).getSegments().get(0).start.x < this.verticalGuides.get(i+1).getSegments().get(0).start.x - position.x) {
                            nearest = i;
                        } else {
                            nearest = i+1;
                        }
                    }
                    break;
                }
            }
            // Only x changes; the start keeps its y on the guide.
            start.x = this.verticalGuides.get(nearest).getSegments().get(0).start.x;
        } else if(this.mode == 5) {
            //Snap the segment end to the nearest vertical guide
            SegmentGroup curr = this.horizontalGuides.get(this.activeGuide);
            PointF end = curr.getSegments().get(this.activePoint).end;

            // Defaults to the last guide, so a touch outside every gap or exactly on a guide sends
            // the end to the rightmost guide.
            int nearest = this.verticalGuides.size()-1;
            for(int i=0;i<this.verticalGuides.size()-1;i++) {
                if(position.x > this.verticalGuides.get(i).getSegments().get(0).start.x &&
                        position.x < this.verticalGuides.get(i+1).getSegments().get(0).start.x) {
                    // When the left neighbour sits exactly at the start x of the guide's segment
                    // 0, the end goes to the right neighbour, so it cannot land on that start.
                    if(this.verticalGuides.get(i).getSegments().get(0).start.x == curr.getSegments().get(0).start.x) {
                        nearest = i+1;
                    } else {
                        if(position.x - this.verticalGuides.get(i).getSegments().get(0).start.x < this.verticalGuides.get(i+1).getSegments().get(0).start.x - position.x) {
                            nearest = i;
                        } else {
                            nearest = i+1;
                        }
                    }
                    break;
                }
            }
            end.x = this.verticalGuides.get(nearest).getSegments().get(0).end.x;
        } else if(this.mode == 6) {
            //Snap the segment start to the nearest horizontal guide
            SegmentGroup curr = this.verticalGuides.get(this.activeGuide);
            PointF start = curr.getSegments().get(this.activePoint).start;

            // Defaults to guide 0, so a touch outside every gap or exactly on a guide sends the
            // start to the top guide.
            int nearest = 0;
            for(int i=0;i<this.horizontalGuides.size()-1;i++) {
                if(position.y > this.horizontalGuides.get(i).getSegments().get(0).start.y &&
                        position.y < this.horizontalGuides.get(i+1).getSegments().get(0).start.y) {
                    // When the lower neighbour sits exactly at the end y of the guide's segment 0,
                    // the start goes to the upper neighbour; otherwise the closer guide wins and a
                    // tie goes down.
                    if(this.horizontalGuides.get(i+1).getSegments().get(0).start.y == curr.getSegments().get(0).end.y) {
                        nearest = i;
                    } else {
                        if(position.y - this.horizontalGuides.get(i).getSegments().get(0).start.y < this.horizontalGuides.get(i+1).getSegments().get(0).start.y - position.y) {
                            nearest = i;
                        } else {
                            nearest = i+1;
                        }
                    }
                    break;
                }
            }
            // Only y changes; the start keeps its x on the guide.
            start.y = this.horizontalGuides.get(nearest).getSegments().get(0).start.y;
        } else if(this.mode == 7) {
            //Snap the segment end to the nearest horizontal guide
            SegmentGroup curr = this.verticalGuides.get(this.activeGuide);
            PointF end = curr.getSegments().get(this.activePoint).end;

            // Defaults to the last guide, so a touch outside every gap or exactly on a guide sends
            // the end to the bottom guide.
            int nearest = this.horizontalGuides.size()-1;
            for(int i=0;i<this.horizontalGuides.size()-1;i++) {
                if(position.y > this.horizontalGuides.get(i).getSegments().get(0).start.y &&
                        position.y < this.horizontalGuides.get(i+1).getSegments().get(0).start.y) {
                    // When the upper neighbour sits exactly at the start y of the guide's segment
                    // 0, the end goes to the lower neighbour, so it cannot land on that start.
                    if(this.horizontalGuides.get(i).getSegments().get(0).start.y == curr.getSegments().get(0).start.y) {
                        nearest = i+1;
                    } else {
                        if(position.y - this.horizontalGuides.get(i).getSegments().get(0).start.y < this.horizontalGuides.get(i+1).getSegments().get(0).start.y - position.y) {
                            nearest = i;
                        } else {
                            nearest = i+1;
                        }
                    }
                    break;
                }
            }
            end.y = this.horizontalGuides.get(nearest).getSegments().get(0).start.y;
        }
    }

    /**
     * Inserts a one-segment guide across the full bounds width at the touch's image y, placed
     * after the guide just above it, then makes it the active guide in drag mode 2.
     */
    public void addHorizontalGuide(PointF touchPoint, Matrix transform) {
        float[] pts = {touchPoint.x, touchPoint.y};
        transform.mapPoints(pts);
        pts[0] /= this.scaleX;
        pts[1] /= this.scaleY;

        // prev stays 0 unless the y lies strictly between two guides, so a touch above the top,
        // below the bottom, or exactly on a guide inserts at index 1; e.g. guides at 50, 400 and
        // 900 with y 600 match at i 1 and put the new guide at index 2.
        int prev = 0;
        for(int i=0;i<this.horizontalGuides.size()-1;i++) {
            if(pts[1] > this.horizontalGuides.get(i).getSegments().get(0).start.y
             && pts[1] < this.horizontalGuides.get(i+1).getSegments().get(0).start.y) {
                prev = i;
                break;
            }
        }

        TableGridBuilder.SegmentGroup newGuide = new TableGridBuilder.SegmentGroup();
        TableGridBuilder.Segment segment = new TableGridBuilder.Segment();
        // The int bounds are widened to float; the new segment runs from bounds.left to
        // bounds.right at the touch y.
        segment.start = new PointF(this.bounds.left, pts[1]);
        segment.end = new PointF(this.bounds.right, pts[1]);
        newGuide.getSegments().add(segment);
        // Inserting at prev plus one keeps the list ordered by y whenever the touch fell between
        // two guides.
        this.horizontalGuides.add(prev+1, newGuide);

        //Set the guide as the current mode and set the active guide as this guide
        this.selectHandle(2, prev+1, -1);
    }

    /**
     * Mirror of addHorizontalGuide: inserts a one-segment vertical guide spanning the bounds
     * height at the touch's image x, then activates it in mode 3.
     */
    public void addVerticalGuide(PointF touchPoint, Matrix transform) {
        float[] pts = {touchPoint.x, touchPoint.y};
        transform.mapPoints(pts);
        pts[0] /= this.scaleX;
        pts[1] /= this.scaleY;

        // prev stays 0 unless the x lies strictly between two guides, so such touches insert at
        // index 1.
        int prev = 0;
        for(int i=0;i<this.verticalGuides.size()-1;i++) {
            if(pts[0] > this.verticalGuides.get(i).getSegments().get(0).start.x
                    && pts[0] < this.verticalGuides.get(i+1).getSegments().get(0).start.x) {
                prev = i;
                break;
            }
        }

        TableGridBuilder.SegmentGroup newGuide = new TableGridBuilder.SegmentGroup();
        TableGridBuilder.Segment segment = new TableGridBuilder.Segment();
        segment.start = new PointF(pts[0], this.bounds.top);
        segment.end = new PointF(pts[0], this.bounds.bottom);
        newGuide.getSegments().add(segment);
        this.verticalGuides.add(prev+1, newGuide);

        //Set the guide as the current mode and set the active guide as this guide
        this.selectHandle(3, prev+1, -1);
    }

    /**
     * Removes the active guide only when it is an inner one of the list the mode picks; the first
     * and last stay because moveActiveEdge treats them as the bounds edges. mode and activeGuide
     * keep their values, so the same index then names the guide that followed.
     */
    public void removeGuide() {
        if((this.mode == 2 || this.mode == 4 || this.mode == 5)
                && this.activeGuide > 0 && this.activeGuide < this.horizontalGuides.size()-1) {
            this.horizontalGuides.remove(this.activeGuide);
        }

        if((this.mode == 3 || this.mode == 6 || this.mode == 7)
                && this.activeGuide > 0 && this.activeGuide < this.verticalGuides.size()-1) {
            this.verticalGuides.remove(this.activeGuide);
        }
    }

    /**
     * Returns true exactly when removeGuide would remove a guide in the current state.
     */
    boolean canRemoveGuide() {
        if((this.mode == 2 || this.mode == 4 || this.mode == 5)
        && this.activeGuide > 0 && this.activeGuide < this.horizontalGuides.size()-1) {
            return true;
        } else if((this.mode == 3 || this.mode == 6 || this.mode == 7)
                && this.activeGuide > 0 && this.activeGuide < this.verticalGuides.size()-1) {
            return true;
        }

        return false;
    }

    /**
     * Fraction of the span x0 to x1 covered by segment s, taking s.start.x as its left end;
     * negative when they are apart. E.g. 100 to 200 with a segment from 150 to 400 gives (200 -
     * 150) / 100 = 0.5. If x0 equals x1 the division gives NaN or an infinity, and NaN fails every
     * comparison below.
     */
    float overlapRatioX(float x0, float x1, Segment s) {
        float overlapEnd = Math.min(x1, s.end.x);
        float overlapStart = Math.max(x0, s.start.x);
        return (overlapEnd-overlapStart)/(x1-x0);
    }
    /**
     * Same fraction along y, taking s.start.y as the segment's top.
     */
    float overlapRatioY(float y0, float y1, Segment s) {
        float overlapEnd = Math.min(y1, s.end.y);
        float overlapStart = Math.max(y0, s.start.y);
        return (overlapEnd-overlapStart)/(y1-y0);
    }

    /**
     * True as soon as one segment shares a span of positive length with x0 to x1; a segment that
     * only touches an end gives ratio 0 and does not count.
     */
    boolean overlapsX(float x0, float x1, SegmentGroup group) {
        boolean overlaps = false;
        ArrayList<Segment> segments = group.getSegments();
        for(int i=0;i<segments.size();i++) {
            float ratio = overlapRatioX(x0, x1, segments.get(i));
            if(ratio > 0) {
                overlaps = true;
                break;
            }
        }

        return overlaps;
    }

    /**
     * True when one single segment covers more than half of x0 to x1; coverage split across
     * segments is not added up, so two segments covering 40 percent each give false.
     */
    boolean overlapsXMajority(float x0, float x1, SegmentGroup group) {
        boolean overlaps = false;
        ArrayList<Segment> segments = group.getSegments();
        for(int i=0;i<segments.size();i++) {
            float ratio = overlapRatioX(x0, x1, segments.get(i));
            if(ratio > 0.5d) {
                overlaps = true;
                break;
            }
        }

        return overlaps;
    }

    /**
     * Same test along y, with any positive overlap counting.
     */
    boolean overlapsY(float y0, float y1, SegmentGroup group) {
        boolean overlaps = false;
        ArrayList<Segment> segments = group.getSegments();
        for(int i=0;i<segments.size();i++) {
            float ratio = overlapRatioY(y0, y1, segments.get(i));
            if(ratio > 0) {
                overlaps = true;
                break;
            }
        }

        return overlaps;
    }

    /**
     * Same majority test along y as overlapsXMajority.
     */
    boolean overlapsYMajority(float y0, float y1, SegmentGroup group) {
        boolean overlaps = false;
        ArrayList<Segment> segments = group.getSegments();
        for(int i=0;i<segments.size();i++) {
            float ratio = overlapRatioY(y0, y1, segments.get(i));
            if(ratio > 0.5d) {
                overlaps = true;
                break;
            }
        }

        return overlaps;
    }

    /**
     * Cuts a gap into the active guide at the touch: it finds the guides on either side of the
     * active one under the touch, then the nearest crossing guides on each side of the touch that
     * bound both adjoining cells, and when each side agrees it removes the piece of the active
     * guide between those two crossing guides.
     */
    public void trimSegments(PointF touchPoint, Matrix transform) {
        float[] pts = new float[2];
        pts[0] = touchPoint.x;
        pts[1] = touchPoint.y;
        transform.mapPoints(pts);
        pts[0] /= this.scaleX;
        pts[1] /= this.scaleY;

        // Only inner horizontal guides are trimmed, and only in the modes that act on horizontal
        // guides.
        if((this.mode == 2 || this.mode == 4 || this.mode == 5)
                && this.activeGuide > 0 && this.activeGuide < this.horizontalGuides.size()-1) {
            SegmentGroup curr = this.horizontalGuides.get(this.activeGuide);

            //Find intervals overlapping this one and above
            int prevl = -1;
            // Finds the nearest guide above with one segment covering more than half of a 20-pixel
            // window centred on the touch x; e.g. a touch at x 500 gives 490 to 510 and needs more
            // than 10 pixels of it on one segment.
            for(int i=this.activeGuide-1;i >=0;i--) {
                SegmentGroup guide = this.horizontalGuides.get(i);
                if(overlapsXMajority(pts[0]-10f, pts[0]+10f, guide)) {
                    prevl = i;
                    break;
                }
            }

            //Find intervals overlapping this one and below
            int nextl = -1;
            // Same search below the active guide; prevl or nextl stays -1 when no guide qualifies,
            // which leaves the matching left and right indices unset.
            for(int i=this.activeGuide+1;i < this.horizontalGuides.size();i++) {
                SegmentGroup guide = this.horizontalGuides.get(i);
                if(overlapsXMajority(pts[0]-10f, pts[0]+10f, guide)) {
                    nextl = i;
                    break;
                }
            }

            //Find intervals to left of point and to the right of point overlapping
            //the ones above and below
            int leftn = -1;
            int leftp = -1;
            int rightn = -1;
            int rightp = -1;
            // One pass scans the vertical guides from both ends: osg runs right to left, so the
            // first fit left of the touch is the nearest one, and sg runs left to right for the
            // nearest fit on the right. Each index is set once, by the first guide that fits.
            for(int i=0;i<this.verticalGuides.size();i++) {
                SegmentGroup sg = this.verticalGuides.get(i);
                SegmentGroup osg = this.verticalGuides.get(this.verticalGuides.size() - i - 1);

                if(osg.getSegments().get(0).start.x < pts[0]) {
                    // leftn and rightn need more than half of the span from the guide above down
                    // to the active guide, the cell above; leftp and rightp need the span from the
                    // active guide down to the guide below, the cell below.
                    if(leftn < 0 && prevl>=0 && overlapsYMajority(this.horizontalGuides.get(prevl).getSegments().get(0).start.y, curr.getSegments().get(0).start.y, osg)) {
                        leftn = this.verticalGuides.size()-i-1;
                    }
                    if(leftp < 0 && nextl>=0 && overlapsYMajority(curr.getSegments().get(0).start.y, this.horizontalGuides.get(nextl).getSegments().get(0).start.y, osg)) {
                        leftp = this.verticalGuides.size()-i-1;
                    }
                }

                if(sg.getSegments().get(0).start.x > pts[0]) {
                    if(rightn < 0 && prevl>=0 && overlapsYMajority(this.horizontalGuides.get(prevl).getSegments().get(0).start.y, curr.getSegments().get(0).start.y, sg)) {
                        rightn = i;
                    }
                    if(rightp < 0 && nextl>=0 && overlapsYMajority(curr.getSegments().get(0).start.y, this.horizontalGuides.get(nextl).getSegments().get(0).start.y, sg)) {
                        rightp = i;
                    }
                }

                // Stops early once all four indices are found.
                if(leftn >= 0 && leftp >= 0 && rightn >= 0 && rightp >= 0) {
                    break;
                }
            }

            // Trims only when one vertical guide bounds both cells on the left and one bounds both
            // on the right; e.g. leftn 1 and leftp 1 with rightn 3 and rightp 3 trims between
            // guides 1 and 3, while leftp 2 leaves the guide unchanged.
            if(leftn >=0 && rightn >= 0 && leftn == leftp && rightn == rightp) {
                float xleft = 0;
                xleft = this.verticalGuides.get(leftn).getSegments().get(0).start.x;

                float xright = this.verticalGuides.get(rightn).getSegments().get(0).start.x;

                ArrayList<Segment> segments = curr.getSegments();
                ArrayList<Segment> newSegments = new ArrayList<Segment>();
                for (int i = 0; i < segments.size(); i++) {
                    Segment segment = segments.get(i);
                    // Only a segment that reaches across both xleft and xright is split and its
                    // middle dropped; e.g. a segment from 0 to 1000 with xleft 300 and xright 600
                    // becomes 0 to 300 and 600 to 1000. Other segments are kept as they are.
                    if (segment.start.x <= xleft && segment.end.x >= xright) {
                        // Pieces of one pixel or less are not kept; e.g. a segment starting at
                        // 299.5 with xleft 300 keeps no left piece.
                        if (xleft - segment.start.x > 1.0f) {
                            Segment left = new Segment();
                            left.start = new PointF(segment.start.x, segment.start.y);
                            left.end = new PointF(xleft, segment.start.y);
                            newSegments.add(left);
                        }
                        if (segment.end.x - xright > 1.0f) {
                            Segment right = new Segment();
                            right.start = new PointF(xright, segment.end.y);
                            right.end = new PointF(segment.end.x, segment.end.y);
                            newSegments.add(right);
                        }
                    } else {
                        newSegments.add(segment);
                    }
                }
                // The new list is fully built before the group's segments are cleared, since the
                // loop above reads the old segments.
                curr.getSegments().clear();
                curr.getSegments().addAll(newSegments);
            }
        }

        //trim vertical line
        if(this.mode == 3 || this.mode == 6 || this.mode == 7) {
            SegmentGroup curr = this.verticalGuides.get(this.activeGuide);

            //Find intervals overlapping this one to the left
            int prevl = -1;
            // Finds the nearest guide to the left with one segment covering more than half of a
            // 20-pixel window centred on the touch y.
            for (int i = this.activeGuide - 1; i >= 0; i--) {
                SegmentGroup guide = this.verticalGuides.get(i);
                if (overlapsYMajority(pts[1] - 10f, pts[1] + 10f, guide)) {
                    prevl = i;
                    break;
                }
            }

            //Find intervals overlapping this one to the right
            int nextl = -1;
            for (int i = this.activeGuide + 1; i < this.verticalGuides.size(); i++) {
                SegmentGroup guide = this.verticalGuides.get(i);
                if (overlapsYMajority(pts[1] - 10f, pts[1] + 10f, guide)) {
                    nextl = i;
                    break;
                }
            }

            //Find intervals above and below the point overlapping
            //the ones to the left and right
            int leftn = -1;
            int leftp = -1;
            int rightn = -1;
            int rightp = -1;
            // osg runs from the last horizontal guide upward, so its first fit above the touch is
            // the nearest; sg runs downward for the nearest fit below.
            for (int i = 0; i < this.horizontalGuides.size(); i++) {
                SegmentGroup sg = this.horizontalGuides.get(i);
                SegmentGroup osg = this.horizontalGuides.get(this.horizontalGuides.size()-1-i);

                if(osg.getSegments().get(0).start.y < pts[1]) {
                    // The first check needs the cell between the left neighbour and the active
                    // guide, the second the cell between the active guide and the right neighbour.
                    if (leftn < 0 && prevl >= 0 && overlapsXMajority(this.verticalGuides.get(prevl).getSegments().get(0).start.x, curr.getSegments().get(0).start.x, osg)) {
                        leftn = this.horizontalGuides.size()-1-i;
                    }
                    if (leftp < 0 && nextl >= 0 && overlapsXMajority(curr.getSegments().get(0).start.x, this.verticalGuides.get(nextl).getSegments().get(0).start.x, osg)) {
                        leftp = this.horizontalGuides.size()-1-i;
                    }
                }

                if(sg.getSegments().get(0).start.y > pts[1]) {
                    if (rightn < 0 && prevl >= 0 && overlapsXMajority(this.verticalGuides.get(prevl).getSegments().get(0).start.x, curr.getSegments().get(0).start.x, sg)) {
                        rightn = i;
                    }
                    if (rightp < 0 && nextl >= 0 && overlapsXMajority(curr.getSegments().get(0).start.x, this.verticalGuides.get(nextl).getSegments().get(0).start.x, sg)) {
                        rightp = i;
                    }
                }

                if(leftn >= 0 && leftp >= 0 && rightn >= 0 && rightp >= 0) {
                    break;
                }
            }

            // Trims only when one horizontal guide bounds both cells above the touch and one
            // bounds both below it.
            if (leftn >= 0 && rightn >= 0 && leftn == leftp && rightn == rightp) {
                float ytop = 0;
                ytop = this.horizontalGuides.get(leftn).getSegments().get(0).start.y;

                float ybottom = this.horizontalGuides.get(rightn).getSegments().get(0).start.y;

                ArrayList<Segment> segments = curr.getSegments();
                ArrayList<Segment> newSegments = new ArrayList<Segment>();
                for (int i = 0; i < segments.size(); i++) {
                    Segment segment = segments.get(i);
                    // E.g. a segment from y 0 to 800 with ytop 200 and ybottom 500 becomes 0 to
                    // 200 and 500 to 800; pieces of one pixel or less are dropped.
                    if (segment.start.y <= ytop && segment.end.y >= ybottom) {
                        if (ytop - segment.start.y > 1.0f) {
                            Segment top = new Segment();
                            top.start = new PointF(segment.start.x, segment.start.y);
                            top.end = new PointF(segment.end.x, ytop);
                            newSegments.add(top);
                        }
                        if (segment.end.y - ybottom > 1.0f) {
                            Segment bottom = new Segment();
                            bottom.start = new PointF(segment.start.x, ybottom);
                            bottom.end = new PointF(segment.end.x, segment.end.y);
                            newSegments.add(bottom);
                        }
                    } else {
                        newSegments.add(segment);
                    }
                }

                // As above, the group's segments are replaced only after the new list is complete.
                curr.getSegments().clear();
                curr.getSegments().addAll(newSegments);
            }
        }
    }

    /**
     * Returns the live list, not a copy, so changes made through it change the overlay's grid.
     */
    public ArrayList<TableGridBuilder.SegmentGroup> getHorizontalGuides() {
        return horizontalGuides;
    }

    /**
     * Also the live list, as for the horizontal guides.
     */
    public ArrayList<TableGridBuilder.SegmentGroup> getVerticalGuides() {
        return verticalGuides;
    }

    @Override
    public int getColorType() {
        return 3;
    }

    /**
     * Empty, so move events sent here change nothing.
     */
    public void onMove(PointF move) {
    }

    /**
     * Empty, so release events sent here change nothing.
     */
    public void onUp(PointF end) {
    }
}
