/*
 * An overlay view for adjusting a four-cornered crop region: it draws the quadrilateral with eight
 * round handles and lets the user drag a corner or an edge midpoint. setCropPoint fills the shared
 * points array, the inner touch listener edits that array in place and calls invalidate, and
 * onDraw renders it and passes the dragging flag, the selected handle and the magnifier position
 * to the MagnifyView. getCropPoints reads the corners back in the same order setCropPoint took
 * them. A drag is applied only if the four corners stay convex, and after each accepted change the
 * affected midpoints are recomputed from their corners.
 */
package com.welravex.docscanner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CropView extends View {
    private MagnifyView magnifier;
    // Even indices hold the corners, odd indices the midpoints of the edges between them.
    private PointF[] points;
    /**
     * Shared by every draw: onDraw resets its alpha each time, and ACTION_UP leaves its colour
     * cyan or yellow until the next release.
     */
    private Paint paint;
    /**
     * Holds the same PointF object as the dragged slot in points, so the magnifier sees the
     * handle's current position.
     */
    private PointF selectedPoint;
    private PointF magnifyPosition;
    /**
     * True from ACTION_DOWN on a handle until ACTION_UP or ACTION_CANCEL, and passed to the
     * magnifier on each draw.
     */
    private boolean dragging;

    /**
     * points is created before the touch listener because the listener's pointCount field reads
     * points.length when it is constructed. All eight slots start null, and onDraw and
     * getCropPoints check the corners for null until setCropPoint fills them.
     */
    private void init(){
        points= null;
        selectedPoint=new PointF();
        magnifyPosition=new PointF();
        points=new PointF[8];

        paint=new Paint();
        paint.setColor(Color.CYAN);
        paint.setStrokeWidth(3.0f);
        paint.setAntiAlias(true);
        setOnTouchListener(new CropTouchListener());
    }

    public CropView(Context context) {
        super(context);
        init();
    }

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CropView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    protected void onDraw(Canvas canvas) {
        // Alpha is reapplied on each draw, so lines and handles are half transparent in whichever
        // colour the last release chose.
        paint.setAlpha(127);
        super.dispatchDraw(canvas);
        canvas.save();
        // Points are kept relative to a 30px inset so the handles fit inside the view.
        canvas.translate(30,30);
        if(points!=null&&points.length==8) {
            if(points[0]!=null&&points[2]!=null&&points[4]!=null&&points[6]!=null) {
                // drawLines takes each four floats as one segment, so these four segments close
                // the loop 0, 2, 4, 6, 0, which makes array order the perimeter order.
                canvas.drawLines(new float[]{
                        points[0].x, points[0].y, points[2].x, points[2].y,
                        points[2].x, points[2].y, points[4].x, points[4].y,
                        points[4].x, points[4].y, points[6].x, points[6].y,
                        points[6].x, points[6].y, points[0].x, points[0].y}, paint);
                canvas.drawCircle(points[0].x, points[0].y, 30, paint);
                canvas.drawCircle(points[2].x, points[2].y, 30, paint);
                canvas.drawCircle(points[4].x, points[4].y, 30, paint);
                canvas.drawCircle(points[6].x, points[6].y, 30, paint);
                // The midpoint handles are not null-checked; setCropPoint sets them together with
                // the corners.
                canvas.drawCircle(points[1].x, points[1].y, 30, paint);
                canvas.drawCircle(points[3].x, points[3].y, 30, paint);
                canvas.drawCircle(points[5].x, points[5].y, 30, paint);
                canvas.drawCircle(points[7].x, points[7].y, 30, paint);
            }
        }
        // The magnifier is refreshed from inside onDraw, so it follows each invalidate that the
        // touch listener triggers.
        if(magnifier!=null) {
            magnifier.updateMagnifier(dragging, selectedPoint, magnifyPosition);
            magnifier.invalidate();
        }
        canvas.restore();
    }

    public void setMagnifier(MagnifyView magnifier){
        this.magnifier=magnifier;
    }

    /**
     * Takes at least eight floats as four x,y pairs; the third pair goes to slot 6 and the fourth
     * to slot 4, and getCropPoints uses the same mapping, so a round trip returns the same array.
     * Example: (0,0),(100,0),(0,200),(100,200) gives points[4]=(100,200), and midpoint 3, the
     * average of slots 2 and 4, is (100,100). Coordinates are in the space inset by 30px.
     */
    public void setCropPoint(float[] cropPoint){
        this.points[0]=new PointF(cropPoint[0],cropPoint[1]);
        this.points[2]=new PointF(cropPoint[2],cropPoint[3]);
        this.points[6]=new PointF(cropPoint[4],cropPoint[5]);
        this.points[4]=new PointF(cropPoint[6],cropPoint[7]);
        this.points[1]=new PointF((cropPoint[0]+cropPoint[2])/2,(cropPoint[1]+cropPoint[3])/2);
        this.points[5]=new PointF((cropPoint[4]+cropPoint[6])/2,(cropPoint[5]+cropPoint[7])/2);
        this.points[3]=new PointF((cropPoint[2]+cropPoint[6])/2,(cropPoint[3]+cropPoint[7])/2);
        this.points[7]=new PointF((cropPoint[0]+cropPoint[4])/2,(cropPoint[1]+cropPoint[5])/2);
    }

    public float[] getCropPoints(){
        float[] cropPoint=new float[8];
        // If any corner is missing, the unit square (0,0),(1,0),(0,1),(1,1) is returned in the
        // same pair order.
        if(this.points!=null&&this.points.length==8&&this.points[0]!=null&&this.points[2]!=null&&this.points[6]!=null&&this.points[4]!=null) {
            cropPoint[0] = points[0].x;
            cropPoint[1] = points[0].y;
            cropPoint[2] = points[2].x;
            cropPoint[3] = points[2].y;
            cropPoint[4] = points[6].x;
            cropPoint[5] = points[6].y;
            cropPoint[6] = points[4].x;
            cropPoint[7] = points[4].y;
        }else{
            cropPoint[0] = 0;
            cropPoint[1] = 0;
            cropPoint[2] = 1;
            cropPoint[3] = 0;
            cropPoint[4] = 0;
            cropPoint[5] = 1;
            cropPoint[6] = 1;
            cropPoint[7] = 1;
        }
        return cropPoint;
    }

    /**
     * Keeps drag state between touch events: the last touch position, the handle being dragged,
     * whether it is a corner, and the corner snapshot used by side moves.
     */
    public class CropTouchListener implements OnTouchListener {
        PointF startPoint;
        boolean isCorner=false;
        int activeIndex=-1;
        int pointCount=points.length;
        /**
         * Filled on ACTION_DOWN with the corner objects in slots 0, 2, 4 and 6. moveSideX and
         * moveSideY replace its entries as corners move, so later intersections use the current
         * edges.
         */
        PointF[] originalCorners=null;

        /**
         * Returns the first handle within 60px, not the closest, so where handles overlap the
         * lower index wins. Slots not yet set are skipped.
         */
        private int findNearestPoint(float x,float y){
            // Example: a touch at (40,30) hits a handle at (0,0), because the distance is 50,
            // which is at most 60.
            for(int i=0;i<8;i++){
                if(points[i]==null)
                    continue;
                float px=points[i].x;
                float py=points[i].y;
                double dist=Math.sqrt((x-px)*(x-px)+(y-py)*(y-py));
                if(dist<=60)
                    return i;
            }
            return -1;
        }

        // The quadrilateral is convex when all cross products at its corners share one sign.
        private boolean isConvex(PointF[] corners){
            boolean positive=false;
            // Each step takes the cross product at corner i+1 of the vectors to corners i+2 and i.
            // For the square (0,0),(10,0),(10,10),(0,10), step 0 gives 0*0-10*(-10)=100, which is
            // positive. A zero cross product counts as non-positive.
            for(int i=0;i<4;i++){
                int p1=(i+2)%4;
                int p2=(i+1)%4;
                double cross=(double)(corners[p1].x-corners[p2].x)*(corners[i].y-corners[p2].y)-(double)(corners[p1].y-corners[p2].y)*(corners[i].x-corners[p2].x);
                if(i==0){
                    positive=cross>0;
                }else{
                    if(positive!=(cross>0))
                        return false;
                }
            }
            return true;
        }

        /**
         * Intersects the infinite lines through p1,p2 and p3,p4 using the determinant form.
         * Example: (0,0)-(10,10) and (0,10)-(10,0) give denominator -200, pre 0, post -100, so
         * x=(0-1000)/-200=5 and y=5. Parallel lines return (-1,-1).
         */
        private PointF lineIntersection(PointF p1,PointF p2,PointF p3,PointF p4){
            float x1=p1.x;
            float y1=p1.y;
            float x2=p2.x;
            float y2=p2.y;
            float x3=p3.x;
            float y3=p3.y;
            float x4=p4.x;
            float y4=p4.y;
            float denominator=(x1-x2)*(y3-y4)-(y1-y2)*(x3-x4);
            if(denominator!=0){
                PointF c=new PointF();
                float pre=x1*y2-y1*x2;float post=x3*y4-y3*x4;
                c.x=(pre*(x3-x4)-post*(x1-x2))/denominator;
                c.y=(pre*(y3-y4)-post*(y1-y2))/denominator;
                return c;
            }else{
                return new PointF(-1,-1);
            }

        }

        /**
         * Handles the midpoints 3 and 7. The midpoint is shifted by dx, and a line through it
         * parallel to its own edge is intersected with the lines through corners 0,1 (slots 0,2)
         * and corners 3,2 (slots 6,4). The hits c1 and c2 become the edge's new corners.
         */
        private void moveSideX(int index,float dx,PointF[] corners,int width,int height){
            int count=points.length;
            PointF sideCenter=new PointF();
            sideCenter.x=points[index].x+dx;
            sideCenter.y=points[index].y;
            PointF p1,p2,p3,p4;
            p1=corners[0];p2=corners[1];p3=corners[3];p4=corners[2];
            PointF e1,e2;
            // The edge is chosen by comparing the neighbours' y: for index 7, if slot 0 is above
            // slot 6, the edge is corners 0 to 3; otherwise the edge is corners 1 to 2.
            if(points[(index+1)%count].y<points[(count+index-1)%count].y) {
                e1 = corners[0];
                e2 = corners[3];
            } else {
                e1 = corners[1];
                e2 = corners[2];
            }
            // A second point 50px below, stepped along the chosen edge's direction, so the new
            // line stays parallel to that edge.
            PointF p5=new PointF(sideCenter.x+(e2.x-e1.x)/(e2.y-e1.y)*50,sideCenter.y+50);
            PointF c1=lineIntersection(sideCenter,p5,p1,p2);
            PointF c2=lineIntersection(sideCenter,p5,p3,p4);
            // c1 lies on the upper line and c2 on the lower one, so only c1's top and c2's bottom
            // are clamped, together with both x ranges.
            if(c1.y<0)c1.y=0;
            if(c1.x<0)c1.x=0;
            if(c1.x>width-1)c1.x=width-1;
            if(c2.y>height-1)c2.y=height-1;
            if(c2.x<0)c2.x=0;
            if(c2.x>width-1)c2.x=width-1;
            sideCenter.x=(c1.x+c2.x)/2;
            sideCenter.y=(c1.y+c2.y)/2;
            // c1 replaces the neighbour that is above. The candidate quadrilateral is built in
            // perimeter order, and if it is not convex nothing changes.
            if(points[(index+1)%count].y<points[(count+index-1)%count].y){
                PointF cp1,cp2,cp3,cp4;
                cp1=c1;cp2=points[(index+3)%count];cp3=points[(count+index-3)%count];cp4=c2;
                if(isConvex(new PointF[]{cp1,cp2,cp3,cp4})) {
                    points[index] = sideCenter;
                    points[(index + 1) % count] = c1;
                    points[(count + index - 1) % count] = c2;
                    // The two adjacent midpoints are updated in place from the new corner and the
                    // far corner of their edge.
                    points[(index + 2) % count].set((c1.x + cp2.x) / 2, (c1.y + cp2.y) / 2);
                    points[(count + index - 2) % count].set((c2.x + cp3.x) / 2, (c2.y + cp3.y) / 2);
                    // The snapshot entries now point at the new corner objects that the points
                    // array holds.
                    corners[0] = c1;
                    corners[3] = c2;
                }
            }else{
                PointF cp1,cp2,cp3,cp4;
                cp1=points[(count+index-3)%count];cp2=c1;cp3=c2;cp4=points[(index+3)%count];
                if(isConvex(new PointF[]{cp1,cp2,cp3,cp4})) {
                    points[index] = sideCenter;
                    points[(count + index - 1) % count] = c1;
                    points[(index + 1) % count] = c2;
                    points[(count + index - 2) % count].set((c1.x + cp1.x) / 2, (c1.y + cp1.y) / 2);
                    points[(index + 2) % count].set((c2.x + cp4.x) / 2, (c2.y + cp4.y) / 2);
                    corners[1] = c1;
                    corners[2] = c2;
                }
            }
        }

        /**
         * Mirror of moveSideX for the midpoints 1 and 5. The y is shifted, a line parallel to the
         * edge is built 50px to the right, and it is intersected with the left line (corners 0,3)
         * and the right line (corners 1,2).
         */
        private void moveSideY(int index,float dy,PointF[] corners,int width,int height){
            int count=points.length;
            PointF sideCenter=new PointF();
            sideCenter.y=points[index].y+dy;
            sideCenter.x=points[index].x;
            PointF p1,p2,p3,p4;
            p1=corners[0];p2=corners[3];p3=corners[1];p4=corners[2];
            PointF e1,e2;
            if(points[(index+1)%count].x>points[(count+index-1)%count].x) {
                e1 = corners[0];
                e2 = corners[1];
            } else {
                e1 = corners[3];
                e2 = corners[2];
            }
            PointF p5=new PointF(sideCenter.x+50,sideCenter.y+(e2.y-e1.y)/(e2.x-e1.x)*50);
            PointF c1=lineIntersection(sideCenter,p5,p1,p2);
            PointF c2=lineIntersection(sideCenter,p5,p3,p4);
            if(c1.x<0)c1.x=0;
            if(c1.y<0)c1.y=0;
            if(c1.y>height-1)c1.y=height-1;
            if(c2.x>width-1)c2.x=width-1;
            if(c2.y<0)c2.y=0;
            if(c2.y>height-1)c2.y=height-1;
            sideCenter.x=(c1.x+c2.x)/2;
            sideCenter.y=(c1.y+c2.y)/2;
            if(points[(index+1)%count].x>points[(count+index-1)%count].x){
                // In this branch c1 and c2 become the upper corners; if either hit falls outside
                // the width or above the top after clamping, the move is dropped.
                if(!(c1.x>=0&&c1.x<width&&c1.y>=0&&c2.x>=0&&c2.x<width&&c2.y>=0))
                    return;
                PointF cp1,cp2,cp3,cp4;
                cp1=c1;cp2=c2;cp3=points[(index+3)%count];cp4=points[(count+index-3)%count];
                if(isConvex(new PointF[]{cp1,cp2,cp3,cp4})) {
                    points[index] = sideCenter;
                    points[(count + index - 1) % count] = c1;
                    points[(index + 1) % count] = c2;
                    points[(count + index - 2) % count].set((c1.x + cp4.x) / 2, (c1.y + cp4.y) / 2);
                    points[(index + 2) % count].set((c2.x + cp3.x) / 2, (c2.y + cp3.y) / 2);
                    corners[0] = c1;
                    corners[1] = c2;
                }
            }else{
                // In this branch c1 and c2 become the lower corners; here the limit is the bottom
                // instead of the top.
                if(!(c1.x>=0&&c1.x<width&&c1.y<height&&c2.x>=0&&c2.x<width&&c2.y<height))
                    return;
                PointF cp1,cp2,cp3,cp4;
                cp1=points[(index+3)%count];cp2=points[(count+index-3)%count];cp3=c2;cp4=c1;
                if(isConvex(new PointF[]{cp1,cp2,cp3,cp4})) {
                    points[index] = sideCenter;
                    points[(index + 1) % count] = c1;
                    points[(count + index - 1) % count] = c2;
                    points[(index + 2) % count].set((c1.x + cp1.x) / 2, (c1.y + cp1.y) / 2);
                    points[(count + index - 2) % count].set((c2.x + cp2.x) / 2, (c2.y + cp2.y) / 2);
                    corners[3] = c1;
                    corners[2] = c2;
                }
            }
        }

        /**
         * Only the odd indices are moved here; corners never reach this method.
         */
        private void moveSide(int index,PointF delta,PointF[] corners,int width,int height){
            switch (index){
                case 1:
                case 5:
                    moveSideY(index,delta.y,corners,width,height);
                    break;
                case 3:
                case 7:
                    moveSideX(index,delta.x,corners,width,height);
                    break;
            }
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action=event.getAction();
            float x=event.getX();
            float y=event.getY();
            // Undoes the 30px translate in onDraw, so touches match the stored point coordinates.
            x-=30;y-=30;
            // Without a magnifier there is no radius to keep clear of.
            int magnifyRadius=magnifier!=null?magnifier.getMagnifyRadius():0;
            switch (action){
                case MotionEvent.ACTION_DOWN:
                    startPoint=new PointF(x,y);
                    activeIndex=findNearestPoint(x,y);
                    // Returning false on ACTION_DOWN means the rest of this gesture is not sent to
                    // this listener, so touches away from a handle do nothing.
                    if(activeIndex==-1)
                        return false;
                    if(activeIndex==0||activeIndex==2||activeIndex==4||activeIndex==6)
                        isCorner=true;
                    else
                        isCorner=false;
                    dragging=true;
                    selectedPoint=points[activeIndex];
                    // The magnifier moves to the top right when the handle is within three radii
                    // of the top-left corner. Example: with radius 100, a handle at (150,200) has
                    // both values below 300, so the position is (width-100, 100).
                    if(selectedPoint.x<3*magnifyRadius&&selectedPoint.y<3*magnifyRadius){
                        magnifyPosition.x=v.getWidth()-magnifyRadius;
                        magnifyPosition.y=magnifyRadius;
                    }else{
                        magnifyPosition.x=magnifyRadius;
                        magnifyPosition.y=magnifyRadius;
                    }
                    // The snapshot holds the same objects as points, not copies.
                    originalCorners=new PointF[4];
                    for(int i=0;i<4;i++)
                        originalCorners[i]=points[2*i];
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Moves outside the view are skipped without advancing startPoint, so the next
                    // move inside the view carries the full offset.
                    if(x<0||y<0||x>=v.getWidth()||y>=v.getHeight())
                        break;
                    PointF currentPoint=new PointF(x,y);
                    // The delta is measured from the previous accepted event, not from the start
                    // of the drag, because startPoint is reset at the end of each move.
                    PointF delta=new PointF(currentPoint.x-startPoint.x,currentPoint.y-startPoint.y);
                    if(isCorner){
                        PointF[] corners=new PointF[4];
                        float px=points[activeIndex].x+delta.x;
                        float py=points[activeIndex].y+delta.y;
                        // The 60 covers the 30px inset on both sides, so a corner stays inside the
                        // drawable area.
                        if(px>=0&&px<(v.getWidth()-60)&&py>=0&&py<(v.getHeight()-60)) {
                            for (int i=0;i<4;i++) {
                                if (i == activeIndex / 2)
                                    corners[activeIndex/2]=new PointF(px, py);
                                else
                                    corners[i] = points[2 * i];
                            }
                            // If convex, the corner and its two midpoints are set in place.
                            // Example: for slot 2, midpoint 1 is the average of slot 0 and the new
                            // corner, and midpoint 3 is the average of the new corner and slot 4.
                            if (isConvex(corners)) {
                                points[activeIndex].set(px,py);
                                points[(pointCount+activeIndex-1)%pointCount].set((points[(pointCount+activeIndex-2)%pointCount].x+px)/2,(points[(pointCount+activeIndex-2)%pointCount].y+py)/2);
                                points[(activeIndex+1)%pointCount].set((px+points[(activeIndex+2)%pointCount].x)/2,(py+points[(activeIndex+2)%pointCount].y)/2);
                            }
                        }
                    }else{
                        // Side moves get the view size less the 60px margins as their clamping
                        // limits.
                        moveSide(activeIndex,delta,originalCorners,v.getWidth()-60,v.getHeight()-60);
                    }
                    selectedPoint=points[activeIndex];
                    if(selectedPoint.x<3*magnifyRadius&&selectedPoint.y<3*magnifyRadius){
                        magnifyPosition.x=v.getWidth()-magnifyRadius;
                        magnifyPosition.y=magnifyRadius;
                    }else{
                        magnifyPosition.x=magnifyRadius;
                        magnifyPosition.y=magnifyRadius;
                    }
                    // startPoint moves even when the change was rejected, so the handle does not
                    // jump to catch up later.
                    startPoint=new PointF(x,y);
                    break;
                case MotionEvent.ACTION_UP:
                    dragging=false;
                    PointF[] corners=new PointF[4];
                    for (int i=0;i<4;i++) {
                        corners[i] = points[2 * i];
                    }
                    // The final outline is drawn cyan if convex and yellow otherwise.
                    if(isConvex(corners))
                        paint.setColor(Color.CYAN);
                    else
                        paint.setColor(Color.YELLOW);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    dragging=false;
                    break;
            }
            // Each handled event redraws, which also pushes the new state to the magnifier through
            // onDraw.
            invalidate();
            return true;
        }
    }
}
