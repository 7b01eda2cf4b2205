/*
 * Lets the user view and edit rectangular blocks over a page image. setLayout or setTextLayout
 * turns a PageLayout or TableGridBuilder into CropShape blocks, and onDraw paints them through a
 * matrix. The touch handler creates, selects, moves, resizes, or adds guides to those blocks. When
 * imageMatrix is set it maps block coordinates to the view; otherwise a plain offsetX, offsetY
 * translation is used, and touch points go through its inverse. exportLayout and exportTextLayout
 * turn the edited blocks back into new layout objects. A LayoutUpdateListener can refuse editing
 * and hears of selection and creation, and setTool arms a tool that the next ACTION_UP resets.
 */
package com.welravex.docscanner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Editable overlay of layout blocks drawn over a page image. Blocks are built either from a
 * PageLayout (as RegionBlocks) or from a TableGridBuilder (as TextBlocks). Only one kind is held at a
 * time, because each build clears the block list first.
 */
public class OcrLayoutView extends View {
    /**
     * Blocks in drawing order, so later entries are painted on top; hitTest walks the list
     * backwards so the topmost block is hit first. getBlockObjects hands out this same list.
     */
    private ArrayList<CropShape> blocks = null;

    /**
     * The block whose handles are drawn and that drags act on, or null when nothing is selected.
     * setSelectObject can set it to a block that is not in blocks.
     */
    private CropShape selected = null;

    /**
     * When non-null, maps block coordinates to view coordinates for both drawing and touch. It is
     * held by reference, so changes the caller makes to that Matrix show on the next draw or
     * touch.
     */
    private Matrix imageMatrix;

    /**
     * The PageLayout last given to setLayout or restored by undoLayout; block edits are never
     * written back into it.
     */
    private PageLayout layout;
    /**
     * Non-null once setTextLayout has run; the guide tools 5 to 7 act only while it is set.
     */
    private TableGridBuilder textLayout;
    /**
     * Copy taken by snapshotLayout. undoLayout copies it again, so the same snapshot can be
     * restored more than once.
     */
    private PageLayout backupLayout;
    /**
     * Translation used in place of imageMatrix while that is null.
     */
    private int offsetX, offsetY;
    /**
     * Set together by setLayout or setTextLayout; the ratios between these sizes scale region
     * bounds in buildLayoutBlocks and exportLayout.
     */
    private int previewWidth, previewHeight;
    private int imageWidth, imageHeight;

    /**
     * Armed tool: -1 none, 0 to 2 draw a new CropOverlay, and 5 to 7 add or trim guides in a
     * TableGridOverlay. ACTION_UP and deleteSelected set it back to -1.
     */
    private int tool;
    /**
     * Drag behaviour chosen on ACTION_DOWN and read by ACTION_MOVE and ACTION_UP. -1 means no
     * drag, and the touch handler reports an event as handled only while this is not -1.
     */
    private int dragMode;

    /**
     * Optional; while null, editing is always allowed and no callbacks are made.
     */
    private LayoutUpdateListener layoutListener;

    /**
     * Cells of the current TableGridBuilder; buildTextBlocks makes one overlay from each.
     */
    private ArrayList<TableGridBuilder.TableCell> regions;
    /**
     * Filled only by extractRegions, which appends copies of the cells in regions and never clears
     * this list.
     */
    private ArrayList<TableGridBuilder.TableCell> regionBlocks;

    public OcrLayoutView(Context context) {
        super(context);
        initialize();
    }

    public OcrLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public OcrLayoutView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    /**
     * Shared by all three constructors, so every instance starts with empty lists, no tool, no
     * drag mode and its own touch handler.
     */
    private void initialize() {
        blocks = new ArrayList<CropShape>();
        tool = -1;
        dragMode = -1;
        this.setOnTouchListener(new TouchHandler());

        regions = new ArrayList<TableGridBuilder.TableCell>();
        regionBlocks = new ArrayList<TableGridBuilder.TableCell>();
    }

    public void setTouchImageViewMatrix(Matrix m) {
        imageMatrix = m;
    }

    /**
     * Requires a non-null layout, since its cells are read at once. Replaces every block with a
     * TableGridOverlay and makes tools 5 to 7 usable; the sizes given here also become the ones
     * exportLayout uses.
     */
    public void setTextLayout(int offsetX, int offsetY, int previewWidth, int previewHeight, int imageWidth, int imageHeight, TableGridBuilder layout) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;

        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;

        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;

        this.textLayout = layout;
        // The new layout's cells replace any collected before.
        regions.clear();
        regions.addAll(textLayout.getCells());

        buildTextBlocks(previewWidth, previewHeight, this.imageWidth, this.imageHeight);
    }

    /**
     * Appends a copy of every cell in regions to regionBlocks; reloadLayout calls it before
     * rebuilding the overlays.
     */
    public void extractRegions() {
        for (int i = 0; i < regions.size(); i++) {
            TableGridBuilder.TableCell cell = regions.get(i);
            regionBlocks.add(cell.copy());
        }
    }

    /**
     * Does nothing until setLayout has supplied a layout. A fresh copy replaces any earlier
     * snapshot, so only the latest snapshot can be restored.
     */
    public void snapshotLayout() {
        if (layout != null) {
            backupLayout = null;
            backupLayout = layout.copy();
        }
    }

    /**
     * One TableGridOverlay per collected cell. The block list is cleared first, so any region blocks
     * present are discarded.
     */
    private void buildTextBlocks(int previewWidth, int previewHeight, int imageWidth, int imageHeight) {
        blocks.clear();

        for (int i = 0; i < this.regions.size(); i++) {
            // Each overlay is given the cell object held in regions together with both sizes.
            TableGridOverlay block = new TableGridOverlay(this.getContext(), regions.get(i), previewWidth, previewHeight, imageWidth, imageHeight);
            this.blocks.add(block);
        }
    }

    /**
     * Requires a non-null layout. Replaces every block with a CropOverlay built from its regions.
     * textLayout keeps its value, so tools 5 to 7 still pass that check but find no
     * TableGridOverlay to act on.
     */
    public void setLayout(int offsetX, int offsetY, int previewWidth, int previewHeight, int imageWidth, int imageHeight, PageLayout layout) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;

        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;

        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;

        this.layout = layout;

        buildLayoutBlocks(previewWidth, previewHeight, this.imageWidth, this.imageHeight);
    }

    /**
     * Region bounds are scaled by preview size over image size. For example, with a 2000 px preview
     * and a 1000 px image, multX is 2 and a left edge of 100 becomes 200. exportLayout applies the
     * reverse ratio, and both steps truncate to int, so a round trip can lose a pixel.
     */
    private void buildLayoutBlocks(int previewWidth, int previewHeight, int imageWidth, int imageHeight) {
        blocks.clear();

        float multX = (float) previewWidth / imageWidth;
        float multY = (float) previewHeight / imageHeight;

        for (int i = 0; i < this.layout.regions.size(); i++) {
            PageLayout.Region r = this.layout.regions.get(i);

            // Each edge is truncated toward zero after scaling, so an edge at 333 with a ratio of
            // 0.5 becomes 166.
            Rect bounds = new Rect((int) (r.bounds.left * multX), (int) (r.bounds.top * multY), (int) (r.bounds.right * multX), (int) (r.bounds.bottom * multY));

            // region ids 0..2 map to block colour types 1..3
            CropOverlay b = null;
            // A region whose id is outside 0 to 2 gets no block and so drops out of any later
            // export.
            if (r.regionId == 0) {
                b = new CropOverlay(bounds, 0, 1, this.getContext());
                blocks.add(b);
            }
            else if (r.regionId == 1) {
                b = new CropOverlay(bounds, 0, 2, this.getContext());
                blocks.add(b);
            }
            else if (r.regionId == 2) {
                b = new CropOverlay(bounds, 0, 3, this.getContext());
                blocks.add(b);
            }
        }
    }

    /**
     * Converts blocks back with image size over preview size, the inverse of buildLayoutBlocks.
     * Every block becomes a region, including TextBlocks, whose colour type maps through the same
     * switch.
     */
    public PageLayout exportLayout() {
        // Inverse ratios: with a 2000 px preview and a 1000 px image, multiX is 0.5, and a block
        // edge at 201 becomes 100.5, truncated to 100.
        float multiX = (float) imageWidth / previewWidth;
        float multiY = (float) imageHeight / previewHeight;

        PageLayout layout = new PageLayout();

        for (int i = 0; i < this.blocks.size(); i++) {
            CropShape b = this.blocks.get(i);

            Rect bbox = b.getBounds();
            Rect srcBox = new Rect((int) (bbox.left * multiX), (int) (bbox.top * multiY), (int) (bbox.right * multiX), (int) (bbox.bottom * multiY));

            int type = b.getColorType();
            // Colour types other than 1 to 3 fall to the default case and become region 0, the
            // same as type 1.
            int regionId = 0;
            switch (type) {
                default:
                    regionId = 0;
                    break;
                case 1:
                    regionId = 0;
                    break;
                case 2:
                    regionId = 1;
                    break;
                case 3:
                    regionId = 2;
                    break;
            }

            PageLayout.Region r = new PageLayout.Region(regionId, srcBox);
            layout.regions.add(r);
        }

        return layout;
    }

    /**
     * Only TableGridOverlay blocks are exported, so any CropOverlays are left out. Cell bounds are
     * copied as the overlay reports them, with no size scaling, and the overlay's guide groups are
     * appended to the new cell's line lists.
     */
    public TableGridBuilder exportTextLayout() {
        TableGridBuilder textLayout = new TableGridBuilder();

        for (int i = 0; i < blocks.size(); i++) {
            CropShape b = blocks.get(i);

            if (b instanceof TableGridOverlay) {
                TableGridOverlay t = (TableGridOverlay) b;
                Rect cellBounds = t.getBounds();

                TableGridBuilder.TableCell cell = new TableGridBuilder.TableCell(cellBounds);
                ArrayList<TableGridBuilder.SegmentGroup> hLines = t.getHorizontalGuides();
                cell.getHorizontalLines().addAll(hLines);

                ArrayList<TableGridBuilder.SegmentGroup> vLines = t.getVerticalGuides();
                cell.getVerticalLines().addAll(vLines);

                textLayout.addCell(cell);
            }
        }

        return textLayout;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        // Without imageMatrix, an identity matrix gets only the offsetX, offsetY translation, so a
        // block point (10, 10) with offsets (5, 7) is drawn at (15, 17). The touch handler builds
        // the same matrix, which keeps drawing and hit testing aligned.
        Matrix m = null;
        if (imageMatrix != null)
            m = imageMatrix;
        else {
            m = new Matrix();
            float[] v = new float[9];
            m.getValues(v);
            v[Matrix.MTRANS_X] = offsetX;
            v[Matrix.MTRANS_Y] = offsetY;
            m.setValues(v);
        }

        // Every block is filled in list order first; handles are then drawn for the selection
        // alone, on top of all fills.
        for (int i = 0; i < blocks.size(); i++) {
            CropShape block = blocks.get(i);
            block.drawFill(canvas, m);
        }

        if (selected != null) {
            selected.drawHandles(canvas, m);
        }
    }

    /**
     * Hit codes pack a hit type in the top byte and a handle id in the low 24 bits. A code of
     * packHitCode(0, 0) means nothing was hit.
     */
    private HitResult hitTest(float x, float y, Matrix m) {
        int hitcode = DocScannerUtil.packHitCode(0, 0);

        // first, check if on a handle
        if (selected != null) {
            // The selected block's corners are tested first, so its handles win over the body of
            // any block beneath them, even one later in the list.
            hitcode = selected.hitTestCorner(x, y, m);
            if (hitcode != DocScannerUtil.packHitCode(0, 0))
                return new HitResult(selected, hitcode);
        }

        // next, check if object was hit
        for (int i = blocks.size() - 1; i >= 0; i--) {
            // Walking from the end tests the last-drawn, topmost block first.
            CropShape block = blocks.get(i);
            hitcode = block.hitTestInside(x, y, m);
            if (hitcode != DocScannerUtil.packHitCode(0, 0))
                return new HitResult(block, hitcode);
        }

        // Reached only on a miss, so hitcode here is the no-hit code and the block is null.
        return new HitResult(null, hitcode);
    }

    /**
     * Keeps the down point, the previous point and the handle id across the events of one gesture.
     */
    private class TouchHandler implements OnTouchListener {
        private PointF downPoint;
        private PointF lastPoint;
        private int handleId;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // When the listener reports the view as not editable, every event is declined before
            // any state changes.
            if (layoutListener != null) {
                if (!layoutListener.isEditable())
                    return false;
            }

            int action = event.getAction();
            float x = event.getX();
            float y = event.getY();

            Matrix m = null;
            if (imageMatrix != null)
                m = imageMatrix;
            else {
                m = new Matrix();
                float[] matrixValues = new float[9];
                m.getValues(matrixValues);
                matrixValues[Matrix.MTRANS_X] = offsetX;
                matrixValues[Matrix.MTRANS_Y] = offsetY;
                m.setValues(matrixValues);
            }

            // Maps view points back into block coordinates. If m cannot be inverted, Matrix.invert
            // leaves inverse as the identity.
            Matrix inverse = new Matrix();
            m.invert(inverse);

            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    // downPoint and lastPoint start equal, so the first MOVE delta is measured
                    // from the touch-down point.
                    downPoint = new PointF(x, y);
                    lastPoint = new PointF(x, y);

                    // hitTest runs before the tool switch. Tools 0 to 2 then replace whatever it
                    // found, while tools 5 to 7 and the no-tool branch act on r.block.
                    HitResult r = hitTest(x, y, m);
                    // The low 24 bits carry the handle id, and the top byte carries the hit
                    // type that decides the drag mode below.
                    handleId = DocScannerUtil.getHitIndex(r.hitCode);
                    int type = DocScannerUtil.getHitType(r.hitCode);

                    // type 0: nothing was hit
                    if (type == 0) {
                        // A miss with a selection clears it, tells the listener with null and
                        // drops the drag mode before the tool logic runs.
                        if (selected != null) {
                            selected = null;
                            invalidate();

                            if (layoutListener != null) {
                                layoutListener.onBlockSelected(selected);
                            }

                            dragMode = -1;
                        }
                    }

                    // Tools 0 to 2 start drag mode 0 on their new block. Tools 5 to 7 set their own
                    // mode only when they hit a TableGridOverlay, so a miss drags nothing.
                    if (tool >= 0 && tool <= 2) {
                        dragMode = 0;
                    } else {
                        dragMode = -1;
                    }

                    switch (tool) {
                        case -1:
                            break;
                        case 0:
                            // Tools 0 to 2 start a new CropOverlay with colour types 1 to 3 at the
                            // touch point. It is added to the block list further down.
                            selected = new CropOverlay(1, v.getContext());
                            selected.setStartPoint(lastPoint, m);
                            break;
                        case 1:
                            selected = new CropOverlay(2, v.getContext());
                            selected.setStartPoint(lastPoint, m);
                            break;
                        case 2:
                            selected = new CropOverlay(3, v.getContext());
                            selected.setStartPoint(lastPoint, m);
                            break;
                        case 5:
                            // Tools 5, 6 and 7 act only when a TableGridBuilder is set and the touch
                            // lands on a TableGridOverlay. Otherwise the hit block is just selected.
                            if (selected != r.block)
                                selected = r.block;

                            if (textLayout != null && r.block != null) {
                                CropShape block = r.block;
                                if (block instanceof TableGridOverlay) {
                                    // Drag mode 4 sends the following moves to moveActiveEdge, the
                                    // same handler drag mode 3 uses.
                                    dragMode = 4;
                                    TableGridOverlay t = (TableGridOverlay) block;
                                    t.addHorizontalGuide(downPoint, inverse);
                                    selected = t;
                                }
                            }
                            break;
                        case 6:
                            if (selected != r.block)
                                selected = r.block;

                            if (textLayout != null && r.block != null) {
                                CropShape block = r.block;
                                if (block instanceof TableGridOverlay) {
                                    dragMode = 4;
                                    TableGridOverlay t = (TableGridOverlay) block;
                                    t.addVerticalGuide(downPoint, inverse);
                                    selected = t;
                                }
                            }
                            break;
                        case 7:
                            if (selected != r.block)
                                selected = r.block;

                            if (textLayout != null && r.block != null) {
                                CropShape block = r.block;
                                if (block instanceof TableGridOverlay) {
                                    // Drag mode 9 has no case in ACTION_MOVE or ACTION_UP, so the
                                    // trim happens once on touch-down. The mode only makes the
                                    // handler report the gesture's events as handled until
                                    // ACTION_UP.
                                    dragMode = 9;
                                    TableGridOverlay t = (TableGridOverlay) block;
                                    t.trimSegments(downPoint, inverse);
                                    selected = t;
                                }
                            }
                            break;
                        default:
                            break;
                    }

                    // without a tool, the hit type decides how the following drag behaves
                    if (tool == -1) {
                        // Type 1 moves the whole block and type 2 drags one of its corners;
                        // handleId names that corner for updateBounds and updateCorners.
                        if (type == 1) {
                            dragMode = 1;

                            if (selected != r.block)
                                selected = r.block;
                        } else if (type == 2) {
                            dragMode = 2;

                            if (selected != r.block)
                                selected = r.block;
                        } else if (type == 11) {
                            // Hit types 11 to 17 all use drag mode 3 and select a TableGridOverlay
                            // handle, with a first argument of 2 to 7 or 0. The casts rely on
                            // these hit types coming only from a TableGridOverlay.
                            dragMode = 3;

                            if (selected != r.block)
                                selected = r.block;

                            ((TableGridOverlay) selected).selectHandle(2, handleId, -1);
                        } else if (type == 12) {
                            dragMode = 3;

                            if (selected != r.block)
                                selected = r.block;

                            ((TableGridOverlay) selected).selectHandle(3, handleId, -1);
                        } else if (type == 13) {
                            // Types 13 to 16 split handleId with the two DocScannerUtil twelve-bit
                            // helpers and pass the parts as the second and third arguments. Types
                            // 11, 12 and 17 pass handleId whole, with -1 as the third.
                            dragMode = 3;

                            if (selected != r.block)
                                selected = r.block;

                            ((TableGridOverlay) selected).selectHandle(4, DocScannerUtil.unpackHighTwelveBits(handleId), DocScannerUtil.getLowTwelveBits(handleId));
                        } else if (type == 14) {
                            dragMode = 3;

                            if (selected != r.block)
                                selected = r.block;

                            ((TableGridOverlay) selected).selectHandle(5, DocScannerUtil.unpackHighTwelveBits(handleId), DocScannerUtil.getLowTwelveBits(handleId));
                        } else if (type == 15) {
                            dragMode = 3;

                            if (selected != r.block)
                                selected = r.block;

                            ((TableGridOverlay) selected).selectHandle(6, DocScannerUtil.unpackHighTwelveBits(handleId), DocScannerUtil.getLowTwelveBits(handleId));
                        } else if (type == 16) {
                            dragMode = 3;

                            if (selected != r.block)
                                selected = r.block;

                            ((TableGridOverlay) selected).selectHandle(7, DocScannerUtil.unpackHighTwelveBits(handleId), DocScannerUtil.getLowTwelveBits(handleId));
                        } else if (type == 17) {
                            dragMode = 3;

                            if (selected != r.block)
                                selected = r.block;

                            ((TableGridOverlay) selected).selectHandle(0, handleId, -1);
                        } else if (type == 18) {
                            // Type 18 uses drag mode 3 with no selectHandle call first.
                            dragMode = 3;

                            if (selected != r.block)
                                selected = r.block;
                        } else if (type == 23) {
                            // Type 23 only selects. dragMode stays -1, so no drag follows and the
                            // event is reported as not handled.
                            if (selected != r.block)
                                selected = r.block;
                        } else if (type == 21) {
                            // Types 19 to 22 map to drag modes 7, 8, 5 and 6, and ACTION_MOVE
                            // routes each to a different TableGridOverlay method.
                            dragMode = 5;

                            if (selected != r.block)
                                selected = r.block;
                        } else if (type == 22) {
                            dragMode = 6;

                            if (selected != r.block)
                                selected = r.block;
                        } else if (type == 19) {
                            dragMode = 7;

                            if (selected != r.block)
                                selected = r.block;
                        } else if (type == 20) {
                            dragMode = 8;

                            if (selected != r.block)
                                selected = r.block;
                        }
                    }

                    // The new block joins the list only here, after the tool switch. It is
                    // appended last, so it is drawn on top and is the first block hit next time.
                    if (tool == 0 || tool == 1 || tool == 2) {
                        if (selected != null)
                            blocks.add(selected);
                    }

                    // The listener hears the selection on every touch-down, even when it is
                    // unchanged or null.
                    if (layoutListener != null) {
                        layoutListener.onBlockSelected(selected);
                    }

                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    PointF currentPoint = new PointF(x, y);

                    // Both the current and the previous point go through the inverse, so delta is
                    // in block coordinates. Under a 2x scale, a 10 px finger move gives a delta of
                    // 5.
                    float[] values = new float[]{x, y};
                    float[] mappedLastPt = new float[]{lastPoint.x, lastPoint.y};

                    inverse.mapPoints(values);
                    inverse.mapPoints(mappedLastPt);

                    PointF delta = new PointF(values[0] - mappedLastPt[0],
                            values[1] - mappedLastPt[1]);

                    switch (dragMode) {
                        case 0:
                            // A freshly drawn block is resized through handle id 2, starting from
                            // the point given to setStartPoint.
                            selected.updateBounds(currentPoint, 2, inverse);
                            break;
                        case 1:
                            selected.translate(delta);
                            break;
                        case 2:
                            selected.updateBounds(currentPoint, handleId, inverse);
                            break;
                        case 3:
                        case 4:
                            // Modes 3 and 4 both reach moveActiveEdge, which gets the block-space
                            // delta along with the raw point and the inverse.
                            if (selected instanceof TableGridOverlay) {
                                ((TableGridOverlay) selected).moveActiveEdge(delta, currentPoint, inverse);
                            }
                            break;
                        case 5:
                            if (selected instanceof TableGridOverlay) {
                                ((TableGridOverlay) selected).onMove(currentPoint);
                            }
                            break;
                        case 6:
                            if (selected instanceof TableGridOverlay) {
                                ((TableGridOverlay) selected).selectHorizontalGuide(delta, inverse);
                            }
                            break;
                        case 7:
                            if (selected instanceof TableGridOverlay) {
                                ((TableGridOverlay) selected).onUp(currentPoint);
                            }
                            break;
                        case 8:
                            if (selected instanceof TableGridOverlay) {
                                ((TableGridOverlay) selected).selectVerticalGuide(delta, inverse);
                            }
                            break;
                        default:
                            break;
                    }

                    break;
                }
                case MotionEvent.ACTION_UP: {
                    PointF upPoint = new PointF(x, y);

                    switch (dragMode) {
                        case 0: {
                            // The check needs both sides under 20 in block bounds units, so a 30
                            // by 5 rectangle is kept while a 15 by 15 one is removed.
                            Rect bounds = selected.getBounds();
                            // a rectangle that was barely dragged out is discarded
                            if (bounds.width() < 20 && bounds.height() < 20) {
                                blocks.remove(selected);
                                selected = null;
                                break;
                            }
                            // A kept rectangle takes its final corner from the lift point through
                            // the same handle id 2 used while dragging.
                            selected.updateCorners(upPoint, 2, inverse);
                            break;
                        }
                        case 1:
                            new PointF(x - lastPoint.x, y - lastPoint.y);
                            break;
                        case 2:
                            // A corner drag ends by committing the same handle at the lift point.
                            selected.updateCorners(upPoint, handleId, inverse);
                            break;
                        default:
                            break;
                    }

                    // After any gesture started with a tool, onBlockCreated runs with the current
                    // selection, which is null if a new rectangle was discarded. The tool then
                    // returns to -1, so each tool serves a single gesture.
                    if (tool != -1) {
                        if (layoutListener != null) {
                            layoutListener.onBlockCreated(selected);
                        }

                        tool = -1;
                    }

                    // Clearing the mode before the return makes every ACTION_UP report false.
                    dragMode = -1;
                    break;
                }
                // A cancel leaves dragMode as it was until the next ACTION_DOWN or ACTION_UP
                // resets it.
                case MotionEvent.ACTION_CANCEL:
                    break;
                default:
                    // Any other action is declined without a redraw or a lastPoint update.
                    return false;
            }

            invalidate();

            // Stored after every handled event, so the next MOVE delta covers only the latest
            // step.
            lastPoint = new PointF(x, y);
            return dragMode != -1;
        }
    }

    /**
     * Pairs the hit block, null on a miss, with its packed hit code.
     */
    private class HitResult {
        private CropShape block = null;
        private int hitCode;

        public HitResult(CropShape b, int code) {
            block = b;
            hitCode = code;
        }
    }

    /**
     * isEditable is asked on every touch, and onBlockSelected also receives null when the
     * selection is cleared.
     */
    public interface LayoutUpdateListener {
        public void onBlockCreated(CropShape block);
        public void onBlockSelected(CropShape block);

        public boolean isEditable();
    }

    /**
     * Changes the selection without touching blocks or the tool and without a redraw; the listener
     * is told at once.
     */
    public void setSelectObject(CropShape block) {
        selected = block;

        if (layoutListener != null) {
            layoutListener.onBlockSelected(selected);
        }
    }

    /**
     * Returns the live list, so changes the caller makes alter what is drawn, hit and exported.
     */
    ArrayList<CropShape> getBlockObjects() {
        return blocks;
    }

    /**
     * Nothing happens without a selection. Otherwise the block is removed, the tool and drag mode
     * are reset, and the listener is told the selection is now empty.
     */
    public void deleteSelected() {
        if (selected != null) {
            blocks.remove(selected);

            Rect r = selected.getBounds();

            // Only the block's bounds rectangle is invalidated, read before the selection is
            // cleared.
            invalidate(r.left, r.top, r.right, r.bottom);

            dragMode = -1;
            tool = -1;

            selected = null;

            if (layoutListener != null) {
                layoutListener.onBlockSelected(selected);
            }
        }
    }

    /**
     * Rebuilds CropOverlays from a copy of the snapshot, replacing every current block, table
     * overlays included; selected keeps its value.
     */
    public void undoLayout() {
        if (backupLayout != null) {
            layout = backupLayout.copy();

            buildLayoutBlocks(previewWidth, previewHeight, imageWidth, imageHeight);
            invalidate();
        }
    }

    /**
     * Only a selected TableGridOverlay is affected, and only its bounds are redrawn after
     * removeGuide.
     */
    public void resetSelectedBlock() {
        if (selected != null && selected instanceof TableGridOverlay) {
            ((TableGridOverlay) selected).removeGuide();

            Rect r = selected.getBounds();
            invalidate(r.left, r.top, r.right, r.bottom);
        }
    }

    /**
     * Rebuilds table overlays from regions with the stored sizes, replacing all blocks.
     * regionBlocks is filled by extractRegions but not read here.
     */
    public void reloadLayout() {
        extractRegions();
        buildTextBlocks(previewWidth, previewHeight, imageWidth, imageHeight);

        invalidate();
    }

    /**
     * Takes effect at the next ACTION_DOWN. Values other than -1, 0 to 2 and 5 to 7 start no drag
     * and create nothing, and are cleared at the next ACTION_UP.
     */
    public void setTool(int t) {
        tool = t;
    }

    /**
     * Takes effect on the next touch; null turns off the editable check and every callback.
     */
    public void setLayoutUpdateListener(LayoutUpdateListener l) {
        layoutListener = l;
    }
}
