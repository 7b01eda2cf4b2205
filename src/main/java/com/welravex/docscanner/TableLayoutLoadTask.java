/*
 * Loads a saved table layout on a background thread and hands the result to a callback on the UI
 * thread. onPreExecute shows a progress dialog. doInBackground reads and parses the whole file
 * into a new TableGridBuilder. onPostExecute dismisses the dialog before calling the callback.
 * Grid entries become cells first, and detection cells are read only when that leaves the builder
 * without cells. Read and JSON errors are logged, and whatever was built up to that point is still
 * returned.
 */
package com.welravex.docscanner;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.AsyncTask;

import com.alibaba.ha.adapter.service.tlog.TLogService;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a plain-JSON table layout file (.tblayout) into a TableGridBuilder, in the format written
 * by SaveTableTask: the saved grids ("tableextras", or "TableStructs" entries that carry lines)
 * become cells, otherwise the detected "TableDetections" cells become blocks the builder turns
 * into a grid.
 */
public class TableLayoutLoadTask extends AsyncTask<Void, Integer, TableGridBuilder> {

    /**
     * Created in onPreExecute and dismissed in onPostExecute, so it is only set while the task
     * runs.
     */
    private ProgressDialog progressDialog;

    private String filePath;

    private Context context;
    private LoadCallback callback;

    public interface LoadCallback {
        void onLayoutReady(TableGridBuilder layout);
    }

    public TableLayoutLoadTask(Context context, String filePath, LoadCallback callback) {
        this.context = context;
        this.filePath = filePath;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = LayoutLoadTask.showProgress(context, this, "OcrTbLayoutLoadAsyncTask");
    }

    @Override
    protected TableGridBuilder doInBackground(Void... params) {
        // A missing or unreadable file yields an empty builder, never null.
        TableGridBuilder builder = new TableGridBuilder();
        File file = new File(filePath);
        try {
            // The buffer is sized from the file length. A missing file reports length 0, and then
            // the FileInputStream constructor throws, which the IOException handler below logs.
            byte[] bytes = new byte[(int) file.length()];
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            try {
                // readFully either fills every byte or throws EOFException if the file got shorter
                // after its length was read.
                in.readFully(bytes);
            } finally {
                // Closing in finally releases the stream even when the read throws.
                in.close();
            }
            JSONObject json = new JSONObject(new String(bytes, "UTF-8"));

            // optJSONArray yields null for a missing or non-array key, so "TableStructs" is
            // consulted only when "tableextras" is absent or not an array; the two are never
            // merged.
            JSONArray grids = json.optJSONArray("tableextras");
            if (grids == null) {
                grids = json.optJSONArray("TableStructs");
            }
            for (int i = 0; grids != null && i < grids.length(); i++) {
                JSONObject grid = grids.getJSONObject(i);
                // Entries lacking "horlines" or "location" are skipped. Once both are present,
                // "verlines" and the four location numbers are required, and a missing one throws,
                // ending the whole parse with the cells added so far. Example: left 10, top 20,
                // width 100, height 50 gives Rect(10, 20, 110, 70).
                if (grid.has("horlines") && grid.has("location")) {
                    JSONObject loc = grid.getJSONObject("location");
                    int left = loc.getInt("left");
                    int top = loc.getInt("top");
                    TableGridBuilder.TableCell cell = new TableGridBuilder.TableCell(
                            new Rect(left, top, left + loc.getInt("width"), top + loc.getInt("height")));
                    readLines(grid.getJSONArray("horlines"), cell.getHorizontalLines());
                    readLines(grid.getJSONArray("verlines"), cell.getVerticalLines());
                    builder.addCell(cell);
                }
            }

            JSONArray detections = json.optJSONArray("TableDetections");
            // The cell count is checked before each detection, so detections are read only when no
            // grid above produced a cell.
            for (int d = 0; builder.getCellCount() == 0 && detections != null && d < detections.length(); d++) {
                JSONArray cells = detections.getJSONObject(d).optJSONArray("Cells");
                for (int c = 0; cells != null && c < cells.length(); c++) {
                    JSONObject jcell = cells.getJSONObject(c);
                    TableGridBuilder.TextBlock blk = new TableGridBuilder.TextBlock();
                    // The order is column then row of the top-left corner, then column then row of
                    // the bottom-right corner.
                    blk.gridPosition = new int[]{jcell.getInt("ColTl"), jcell.getInt("RowTl"),
                            jcell.getInt("ColBr"), jcell.getInt("RowBr")};
                    // optString gives an empty string when "Text" or "Type" is absent, unlike the
                    // get calls around it, which throw.
                    blk.text = jcell.optString("Text");
                    blk.tag = jcell.optString("Type");
                    // Polygon points 0 and 2 are opposite corners, as SaveTableTask reads them.
                    JSONArray polys = jcell.getJSONArray("Polygon");
                    // A polygon with fewer than three points throws JSONException here and ends
                    // the parse.
                    blk.bounds = new Rect(polys.getJSONObject(0).getInt("X"), polys.getJSONObject(0).getInt("Y"),
                            polys.getJSONObject(2).getInt("X"), polys.getJSONObject(2).getInt("Y"));
                    builder.blocks.add(blk);
                }
            }
        } catch (IOException e) {
            // On either failure the builder is still returned, holding the cells or blocks added
            // before the error.
            TLogService.loge("docscanner", "OcrTbLayoutLoadAsyncTask", e);
        } catch (JSONException e) {
            TLogService.loge("docscanner", "OcrTbLayoutLoadAsyncTask", e);
        }
        return builder;
    }

    /**
     * Each line is a flat array of segments, four numbers each: [startX, startY, endX, endY, ...].
     */
    private static void readLines(JSONArray lines, ArrayList<TableGridBuilder.SegmentGroup> groups) throws JSONException {
        // Each inner array becomes one group appended to the caller's list, even when it holds no
        // complete segment.
        for (int n = 0; n < lines.length(); n++) {
            JSONArray line = lines.getJSONArray(n);
            TableGridBuilder.SegmentGroup group = new TableGridBuilder.SegmentGroup();
            // Example: ten numbers give segments from values 0 to 3 and from 4 to 7; the last two
            // values fail the m + 3 bound and are ignored.
            for (int m = 0; m + 3 < line.length(); m += 4) {
                TableGridBuilder.Segment seg = new TableGridBuilder.Segment();
                seg.start = new PointF((float) line.getDouble(m), (float) line.getDouble(m + 1));
                seg.end = new PointF((float) line.getDouble(m + 2), (float) line.getDouble(m + 3));
                group.getSegments().add(seg);
            }
            groups.add(group);
        }
    }

    @Override
    protected void onPostExecute(TableGridBuilder result) {
        // The dialog is dismissed before the callback runs.
        progressDialog.dismiss();
        // A null callback is allowed; the result is then dropped.
        if (callback != null) {
            callback.onLayoutReady(result);
        }
    }
}
