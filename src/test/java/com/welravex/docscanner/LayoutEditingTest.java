/*
 * Tests, run under Robolectric, that drive OcrLayoutView with synthetic touches and that
 * round-trip page and table layouts through LayoutSaveTask, LayoutLoadTask and SaveTableTask on
 * files in a temporary folder. The helpers build views, tables and touch sequences, and flatten
 * layouts into strings, so each assertion compares a whole grid or region list at once. Two fields
 * are shared with the callbacks: the view's listener reads editing on every isEditable call, and
 * the task completion callbacks set done. Each test must let run finish before it asserts, because
 * results only arrive after the main looper has been idled.
 */
package com.welravex.docscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Base64;
import android.view.MotionEvent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LayoutEditingTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Activity activity;
    /**
     * The listener reads this on each isEditable call, so a test can flip it between touches to
     * make the view treat the layout as locked.
     */
    private boolean editing = true;
    /**
     * Set by the completion callback given to a save task; stays false until run has idled the
     * main looper.
     */
    private boolean done;

    @Before
    public void setUp() {
        // A fully set-up Activity supplies the context for the views and tasks.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * execute starts the background work and get blocks until it ends, rethrowing its failure.
     * Idling the main looper afterwards runs the work the task posts back to the main thread, such
     * as the completion callback. Without that step, done and loaded[0] would still be unset when
     * the test asserts.
     */
    private static void run(AsyncTask<Void, ?, ?> task) throws Exception {
        task.execute();
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each call returns a fresh view whose listener ignores block callbacks and answers isEditable
     * from the editing field.
     */
    private OcrLayoutView view() {
        OcrLayoutView v = new OcrLayoutView(activity);
        v.setLayoutUpdateListener(new OcrLayoutView.LayoutUpdateListener() {
            public void onBlockCreated(CropShape block) {
            }

            public void onBlockSelected(CropShape block) {
            }

            public boolean isEditable() {
                return editing;
            }
        });
        return v;
    }

    // a tool button of the edit toolbars, as OfficeImagePreviewActivity's listeners press it
    private static void tool(OcrLayoutView v, int tool) {
        v.setTool(tool);
        v.setSelectObject(null);
    }

    /**
     * Down time, event time and meta state are all 0. The return value tells whether the view
     * consumed the event, which the tests use to check that a touch is passed on.
     */
    private static boolean touch(OcrLayoutView v, int action, float x, float y) {
        return v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /**
     * One move between down and up; equal start and end points make a tap.
     */
    private static void drag(OcrLayoutView v, float x0, float y0, float x1, float y1) {
        touch(v, MotionEvent.ACTION_DOWN, x0, y0);
        touch(v, MotionEvent.ACTION_MOVE, x1, y1);
        touch(v, MotionEvent.ACTION_UP, x1, y1);
    }

    // a table whose column lines stand at xs and row lines at ys, one detected block per cell
    private static TableGridBuilder table(int[] xs, int[] ys) {
        TableGridBuilder table = new TableGridBuilder();
        // n line positions give n - 1 cells along each axis. For example, xs {100, 300, 500} and
        // ys {100, 200} give two blocks: grid {0,0,1,1} with bounds 100,100-300,200 and grid
        // {1,0,2,1} with bounds 300,100-500,200.
        for (int r = 0; r + 1 < ys.length; r++) {
            for (int c = 0; c + 1 < xs.length; c++) {
                TableGridBuilder.TextBlock block = new TableGridBuilder.TextBlock();
                block.gridPosition = new int[]{c, r, c + 1, r + 1};
                block.bounds = new Rect(xs[c], ys[r], xs[c + 1], ys[r + 1]);
                table.blocks.add(block);
            }
        }
        return table;
    }

    /**
     * Writes each segment as "x0,y0-x1,y1;" with its coordinates truncated to int, and puts a
     * space between groups. The pieces of one cut line therefore run together, as in
     * "100,250-200,250;300,250-500,250;".
     */
    private static String lines(ArrayList<TableGridBuilder.SegmentGroup> groups) {
        StringBuilder sb = new StringBuilder();
        for (TableGridBuilder.SegmentGroup group : groups) {
            sb.append(sb.length() > 0 ? " " : "");
            for (TableGridBuilder.Segment s : group.getSegments()) {
                sb.append((int) s.start.x).append(',').append((int) s.start.y).append('-')
                        .append((int) s.end.x).append(',').append((int) s.end.y).append(';');
            }
        }
        return sb.toString();
    }

    /**
     * Reads only the first cell of the layout: its horizontal groups, then " | ", then its
     * vertical groups.
     */
    private static String grid(TableGridBuilder layout) {
        TableGridBuilder.TableCell cell = layout.getCells().get(0);
        return lines(cell.getHorizontalLines()) + " | " + lines(cell.getVerticalLines());
    }

    /**
     * Each region becomes its id followed by Rect.toShortString, for example "0[10,20][110,70]".
     * trim drops the trailing space.
     */
    private static String regions(PageLayout layout) {
        StringBuilder sb = new StringBuilder();
        for (PageLayout.Region r : layout.regions) {
            sb.append(r.regionId).append(r.bounds.toShortString()).append(' ');
        }
        return sb.toString().trim();
    }

    private static JSONObject readJson(File file) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void docLayoutSavedIsLoadedBackIntoTheSameRegions() throws Exception {
        File file = folder.newFile("page.doclayout");
        // The file starts as Base64 of a JSON object holding only pageinfo. The checks below show
        // that this field survives the save and that txtblocks are added next to it.
        Files.write(file.toPath(), Base64.encode("{\"pageinfo\":7}".getBytes(), Base64.DEFAULT));
        PageLayout saved = new PageLayout();
        saved.regions.add(new PageLayout.Region(0, new Rect(10, 20, 110, 70)));
        saved.regions.add(new PageLayout.Region(1, new Rect(0, 100, 300, 400)));
        saved.regions.add(new PageLayout.Region(2, new Rect(50, 500, 650, 900)));

        // The layouts and paths are parallel lists: layout i is written to path i.
        run(new LayoutSaveTask(activity, new ArrayList<>(Arrays.asList(saved)),
                new ArrayList<>(Arrays.asList(file.getPath())), () -> done = true));
        assertTrue(done);
        JSONObject json = new JSONObject(new String(Base64.decode(Files.readAllBytes(file.toPath()), Base64.DEFAULT)));
        assertEquals(7, json.getInt("pageinfo"));
        // The first region's width is 110 - 10 = 100.
        assertEquals(100, json.getJSONArray("txtblocks").getJSONObject(0).getJSONObject("layout_location").getInt("width"));

        final PageLayout[] loaded = new PageLayout[1];
        run(new LayoutLoadTask(activity, file.getPath(), layout -> loaded[0] = layout));
        // Comparing the string forms checks the ids, the bounds and their order in one go.
        assertEquals(regions(saved), regions(loaded[0]));
    }

    @Test
    public void tableDetectionsBecomeAGridAndTheEditedGridIsSavedBack() throws Exception {
        // Builds detection JSON from the two-cell table: grid indices, text, type and a
        // four-corner polygon running clockwise from the top left.
        JSONArray cells = new JSONArray();
        for (TableGridBuilder.TextBlock b : table(new int[]{100, 300, 500}, new int[]{100, 200}).blocks) {
            JSONArray polygon = new JSONArray();
            for (int[] p : new int[][]{{b.bounds.left, b.bounds.top}, {b.bounds.right, b.bounds.top},
                    {b.bounds.right, b.bounds.bottom}, {b.bounds.left, b.bounds.bottom}}) {
                polygon.put(new JSONObject().put("X", p[0]).put("Y", p[1]));
            }
            cells.put(new JSONObject().put("ColTl", b.gridPosition[0]).put("RowTl", b.gridPosition[1])
                    .put("ColBr", b.gridPosition[2]).put("RowBr", b.gridPosition[3])
                    .put("Text", "cell").put("Type", "body").put("Polygon", polygon));
        }
        String detections = new JSONArray().put(new JSONObject().put("Cells", cells)).toString();
        File file = folder.newFile("page.tblayout");
        // Unlike the .doclayout file, this one is written as plain JSON.
        Files.write(file.toPath(), ("{\"TableDetections\":" + detections + "}").getBytes());
        ArrayList<String> paths = new ArrayList<>(Arrays.asList(file.getPath()));

        // The builder starts empty; the assertions below show that the task fills it with the grid
        // taken from the file's detections and writes tableextras into the file.
        TableGridBuilder loaded = new TableGridBuilder();
        run(new SaveTableTask(activity, new ArrayList<>(Arrays.asList(loaded)), paths, () -> done = true));
        assertTrue(done);
        // Expected: row lines at y 100 and 200 spanning x 100 to 500, and column lines at x 100,
        // 300 and 500 spanning y 100 to 200.
        assertEquals("100,100-500,100; 100,200-500,200; | 100,100-100,200; 300,100-300,200; 500,100-500,200;",
                grid(loaded));
        JSONObject extra = readJson(file).getJSONArray("tableextras").getJSONObject(0);
        assertEquals("[[100,100,500,100],[100,200,500,200]]", extra.getJSONArray("horlines").toString());
        // The location is the grid's bounding box: width 500 - 100 = 400 and height 200 - 100 =
        // 100.
        assertEquals("{\"left\":100,\"top\":100,\"width\":400,\"height\":100}", extra.getJSONObject("location").toString());

        // the user adds a column line at x 400; the page's layout is exported and saved
        OcrLayoutView v = view();
        // Unlike the half-size placement in the regions test, the picture here is shown at full
        // size with no offset, so touch coordinates equal picture coordinates.
        v.setTextLayout(0, 0, 1000, 1000, 1000, 1000, loaded);
        tool(v, 6);
        drag(v, 400, 150, 400, 150);
        // The callback may be null; the rewritten file is read straight after run.
        run(new SaveTableTask(activity, new ArrayList<>(Arrays.asList(v.exportTextLayout())), paths, null));
        JSONObject json = readJson(file);
        assertEquals("[[100,100,100,200],[300,100,300,200],[400,100,400,200],[500,100,500,200]]",
                json.getJSONArray("tableextras").getJSONObject(0).getJSONArray("verlines").toString());
        // The detections are written back unchanged; only tableextras reflects the edit.
        assertEquals(detections, json.getJSONArray("TableDetections").toString());
    }

    @Test
    public void tableLinesAddedRemovedAndTrimmedByTouchShowInTheExportedGrid() {
        OcrLayoutView v = view();
        // Column lines at 100, 200, 300 and 500 and row lines at 100, 200 and 300 give three
        // columns and two rows.
        v.setTextLayout(0, 0, 1000, 1000, 1000, 1000, table(new int[]{100, 200, 300, 500}, new int[]{100, 200, 300}));
        String before = grid(v.exportTextLayout());

        // a line tool that misses the table leaves the touch to the page image and stays armed, also
        // after a drag of a line was cancelled
        touch(v, MotionEvent.ACTION_DOWN, 150, 200);
        touch(v, MotionEvent.ACTION_CANCEL, 150, 200);
        tool(v, 5);
        // The point 700,700 lies outside the table's 100 to 500 span, so the down is not consumed
        // and the grid stays as it was.
        assertFalse(touch(v, MotionEvent.ACTION_DOWN, 700, 700));
        assertEquals(before, grid(v.exportTextLayout()));
        // Tool 5 at y 250 adds a full-width row line at 250, and tool 6 at x 400 adds a column
        // line from y 100 to 300. Both new lines appear in the expected grid.
        drag(v, 400, 250, 400, 250);
        tool(v, 6);
        drag(v, 400, 150, 400, 150);
        assertEquals("100,100-500,100; 100,200-500,200; 100,250-500,250; 100,300-500,300; | "
                + "100,100-100,300; 200,100-200,300; 300,100-300,300; 400,100-400,300; 500,100-500,300;",
                grid(v.exportTextLayout()));

        // select the inner row line at y 200 and remove it
        drag(v, 150, 200, 150, 200);
        // The horizontal lines asserted below no longer include the one at y 200.
        v.resetSelectedBlock();
        // select the line at y 250 and cut it out of the cell between x 200 and 300
        drag(v, 150, 250, 150, 250);
        // With the y 250 line selected, tool 7 tapped at x 250, which lies between the column
        // lines at 200 and 300, splits that line into 100 to 200 and 300 to 500. The two pieces
        // stay in one group.
        tool(v, 7);
        drag(v, 250, 250, 250, 250);
        assertEquals("100,100-500,100; 100,250-200,250;300,250-500,250; 100,300-500,300;",
                lines(v.exportTextLayout().getCells().get(0).getHorizontalLines()));

        // drag the end of the line's second piece onto the column line at x 400
        drag(v, 500, 250, 390, 250);
        // The piece's end, dropped at x 390, lands on 400; the first piece and the other lines are
        // unchanged.
        assertEquals("100,100-500,100; 100,250-200,250;300,250-400,250; 100,300-500,300;",
                lines(v.exportTextLayout().getCells().get(0).getHorizontalLines()));
    }

    // one detected block per cell, as {column begin, row begin, column end, row end, left, top, right, bottom}
    private static TableGridBuilder cells(int[]... cells) {
        TableGridBuilder table = new TableGridBuilder();
        for (int[] c : cells) {
            TableGridBuilder.TextBlock block = new TableGridBuilder.TextBlock();
            // The first four entries are the grid indices; the last four are the pixel bounds.
            block.gridPosition = new int[]{c[0], c[1], c[2], c[3]};
            block.bounds = new Rect(c[4], c[5], c[6], c[7]);
            table.blocks.add(block);
        }
        return table;
    }

    @Test
    public void linesEndingOnADraggedLineFollowItWhereItStops() {
        OcrLayoutView v = view();
        // under a wide bottom cell, the column line at x 300 ends on the row line at y 200
        v.setTextLayout(0, 0, 1000, 1000, 1000, 1000, cells(new int[]{0, 0, 1, 1, 100, 100, 300, 200},
                new int[]{1, 0, 2, 1, 300, 100, 500, 200}, new int[]{0, 1, 2, 2, 100, 200, 500, 300}));
        // The row line at y 200 is dragged to y 400, yet the expected column line at x 300 now
        // ends at 299, one short of the bottom line at 300. The outer column lines keep their span
        // of 100 to 300.
        drag(v, 200, 200, 200, 400);
        assertEquals("100,100-100,300; 300,100-300,299; 500,100-500,300;",
                lines(v.exportTextLayout().getCells().get(0).getVerticalLines()));

        // a page's layout set in its place: beside a tall right cell, the row line at y 200 ends on
        // the column line at x 300
        v.setTextLayout(0, 0, 1000, 1000, 1000, 1000, cells(new int[]{0, 0, 1, 1, 100, 100, 300, 200},
                new int[]{1, 0, 2, 2, 300, 100, 500, 300}, new int[]{0, 1, 1, 2, 100, 200, 300, 300}));
        // The column line at x 300 is dragged left to 0. The row line at y 200, which ended on it,
        // now ends at 101, one past the left column line at 100.
        drag(v, 300, 150, 0, 150);
        assertEquals("100,100-500,100; 100,200-101,200; 100,300-500,300;",
                lines(v.exportTextLayout().getCells().get(0).getHorizontalLines()));
    }

    @Test
    public void regionsDrawnByTouchAreExportedWithTypeAndBoundsAndUndoRestoresTheLoadedLayout() {
        PageLayout loaded = new PageLayout();
        // Bounds are in picture pixels; the id is the region's type.
        loaded.regions.add(new PageLayout.Region(0, new Rect(100, 100, 500, 300)));
        OcrLayoutView v = view();
        // the picture is shown at half its size, 10 px right and 20 px down
        v.setLayout(10, 20, 500, 500, 1000, 1000, loaded);

        // While the listener reports the layout as not editable, a down inside the loaded region
        // is not consumed.
        editing = false;
        tool(v, 0);
        assertFalse(touch(v, MotionEvent.ACTION_DOWN, 110, 120));
        editing = true;
        // The state undoLayout returns to at the end of the test.
        v.snapshotLayout();
        // The screen points 110,120 and 310,220 map to ((x - 10) * 2, (y - 20) * 2) in the
        // picture, which gives 200,200 to 600,400. The new region takes type 0 from the tool.
        drag(v, 110, 120, 310, 220);
        tool(v, 1);
        drag(v, 110, 320, 210, 420);
        tool(v, 2);
        // Dragged up and to the left, this comes out as a normalised rectangle: (310 - 10) * 2 =
        // 600 and (460 - 10) * 2 = 900, giving 600,600 to 900,900 with type 2.
        drag(v, 460, 470, 310, 320);
        tool(v, 0);
        // The drag covers 10 by 5 on screen, which is 20 by 10 in the picture.
        drag(v, 400, 100, 410, 105); // too small: dropped
        assertEquals("0[100,100][500,300] 0[200,200][600,400] 1[200,600][400,800] 2[600,600][900,900]",
                regions(v.exportLayout()));

        // Every region drawn after the snapshot is discarded.
        v.undoLayout();
        assertEquals("0[100,100][500,300]", regions(v.exportLayout()));
    }
}
