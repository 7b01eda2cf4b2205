/*
 * Rewrites table layout JSON files in the background, pairing each path in filePaths with the
 * TableGridBuilder at the same index. For each file it reads the whole text, parses it and adds
 * the builder's cell grid lines and bounds. The shape it adds depends on whether the file holds
 * TableStructs or TableDetections, and the result is written back to the same path. A spinner
 * dialog is shown on the UI thread before the work starts and dismissed when it ends, after which
 * the listener is told; pressing back cancels the task and closes the dialog.
 */
package com.welravex.docscanner;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.alibaba.ha.adapter.service.tlog.TLogService;
import com.welravex.docscanner.TableGridBuilder.Segment;
import com.welravex.docscanner.TableGridBuilder.SegmentGroup;
import com.welravex.docscanner.TableGridBuilder.TableCell;
import com.welravex.docscanner.TableGridBuilder.TextBlock;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaveTableTask extends AsyncTask<Void, Void, Void> {
    private Context context;
    private ProgressDialog progressDialog;
    private OnFinishedListener listener;

    /**
     * Own lists for this task; tables must have an entry for every index of filePaths, or
     * tables.get throws IndexOutOfBoundsException in doInBackground.
     */
    private ArrayList<TableGridBuilder> tables = new ArrayList<TableGridBuilder>();
    private ArrayList<String> filePaths = new ArrayList<String>();

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("正在保存版式, 请稍候");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCanceledOnTouchOutside(false);

        // Back cancels the task with interruption and closes the dialog; returning false lets the
        // dialog still handle the key in its usual way.
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    SaveTableTask.this.cancel(true);
                    progressDialog.dismiss();
                }
                return false;
            }
        });

        // show throws BadTokenException when the context's window is no longer valid; it is logged
        // and the save still runs.
        try {
            progressDialog.show();
        } catch (WindowManager.BadTokenException e) {
            TLogService.loge("docscanner", "OcrTbLayoutSaveAsyncTask", e);
        }
    }

    public SaveTableTask(Context context,ArrayList<TableGridBuilder> tables, ArrayList<String> filePaths, OnFinishedListener listener){
        this.context = context;
        // addAll copies the elements into this task's own lists, so the caller adding or removing
        // entries later does not change what gets saved.
        this.tables.addAll(tables);
        this.filePaths.addAll(filePaths);
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Void... params) {

        final long startTime = System.currentTimeMillis();

        for(int i = 0; i < filePaths.size(); i++){
            String path = filePaths.get(i);
            TableGridBuilder tableBuilder = tables.get(i);
            File file = new File(path);
            // A missing file is skipped; later paths are still saved.
            if (!file.exists()) {
                continue;
            }

            StringBuffer buffer = new StringBuffer();
            FileInputStream fis = null;
            InputStreamReader isr = null;
            BufferedReader br = null;
            String textLine = null;

            try {
                fis = new FileInputStream(file);
                isr = new InputStreamReader(fis);
                br = new BufferedReader(isr);

                // The first line is added without a leading newline and each later one with it, so
                // the line breaks are rebuilt. An empty file makes readLine return null, which
                // appends the text null; that fails to parse as an object, so the file is left
                // unwritten.
                buffer.append(br.readLine());
                while ((textLine = br.readLine()) != null) {
                    buffer.append("\n" + textLine);
                }

                br.close();
                isr.close();
                fis.close();

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (br != null)
                        br.close();
                    if (isr != null)
                        isr.close();
                    if (fis != null)
                        fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }


            JSONObject jstbvalues = null;
            try {
                // Any JSONException from here on, such as a missing key or a wrong value type,
                // jumps to the catch below, so this file is not rewritten.
                jstbvalues = new JSONObject(buffer.toString());

                if(jstbvalues.has("TableStructs")){
                    JSONArray jsArryTables = jstbvalues.getJSONArray("TableStructs");
                    boolean hasChars = jstbvalues.has("tbtxtchars");
                    // The flat lists are built only when tbtxtchars is absent, so after a file has
                    // been saved once they are not rebuilt on later saves.
                    if(!hasChars){
                        JSONArray jstbtxtchars = new JSONArray();
                        JSONArray jstbtitles = new JSONArray();
                        // Collects every non-empty txtchars array from each table's qcells into
                        // tbtxtchars, and every title object into tbtitles, in table order then
                        // cell order. This runs before the TableStructs entries are replaced
                        // below, so it reads the original entries.
                        for(int t = 0; t < jsArryTables.length(); t++){
                            JSONObject jstable = jsArryTables.getJSONObject(t);
                            if(jstable.has("qcells")){
                                JSONArray jsarryQcells = jstable.getJSONArray("qcells");

                                for(int j = 0; j < jsarryQcells.length(); j++){
                                    JSONObject jsqcell = jsarryQcells.getJSONObject(j);
                                    JSONArray jstxtchars = null;
                                    if(jsqcell.has("txtchars")){
                                        jstxtchars = jsqcell.getJSONArray("txtchars");
                                        if(jstxtchars.length() > 0){
                                            jstbtxtchars.put(jstxtchars);
                                        }
                                    }
                                }
                            }
                            if(jstable.has("titles")){
                                JSONArray jstitles = jstable.getJSONArray("titles");
                                for(int k = 0; k < jstitles.length(); k++){
                                    JSONObject jstitle = jstitles.getJSONObject(k);
                                    jstbtitles.put(jstitle);
                                }
                            }
                        }
                        jstbvalues.put("tbtxtchars", jstbtxtchars);
                        jstbvalues.put("tbtitles", jstbtitles);
                    }

                    // Each cell k is written over TableStructs entry k. With 3 cells and 5
                    // entries, entries 0 to 2 are replaced and entries 3 and 4 stay; with 3 cells
                    // and 1 entry, entry 0 is replaced and the other two cells are appended.
                    ArrayList<TableCell> cells = tableBuilder.getCells();
                    for(int k = 0; k < cells.size(); k++){
                        TableCell tableCell = cells.get(k);

                        JSONObject jsonObject = new JSONObject();
                        JSONArray horLines = new JSONArray();
                        JSONArray verLines = new JSONArray();

                        // Each SegmentGroup becomes one flat array holding four numbers per
                        // segment: start x, start y, end x, end y. A group with segments
                        // (0,0)-(50,0) and (50,0)-(100,0) gives [0,0,50,0,50,0,100,0].
                        ArrayList<SegmentGroup> segmentGroups = tableCell.getHorizontalLines();
                        for(int n = 0; n < segmentGroups.size(); n++){
                            ArrayList<Segment> segs = segmentGroups.get(n).getSegments();
                            JSONArray line = new JSONArray();
                            for(int m = 0; m < segs.size(); m++){
                                line.put(segs.get(m).start.x);
                                line.put(segs.get(m).start.y);
                                line.put(segs.get(m).end.x);
                                line.put(segs.get(m).end.y);
                            }
                            horLines.put(line);
                        }

                        segmentGroups = tableCell.getVerticalLines();
                        for(int n = 0; n < segmentGroups.size(); n++){
                            ArrayList<Segment> segs = segmentGroups.get(n).getSegments();
                            JSONArray line = new JSONArray();
                            for(int m = 0; m < segs.size(); m++){
                                line.put(segs.get(m).start.x);
                                line.put(segs.get(m).start.y);
                                line.put(segs.get(m).end.x);
                                line.put(segs.get(m).end.y);
                            }
                            verLines.put(line);
                        }

                        jsonObject.put("horlines", horLines);
                        jsonObject.put("verlines", verLines);

                        // Bounds are stored as left, top, width and height; Rect(10, 20, 110, 70)
                        // gives left 10, top 20, width 100, height 50.
                        Rect rect = tableCell.getBounds();
                        JSONObject jsonRect = new JSONObject();
                        jsonRect.put("left", rect.left);
                        jsonRect.put("top", rect.top);
                        jsonRect.put("width", rect.width());
                        jsonRect.put("height", rect.height());
                        jsonObject.put("location", jsonRect);


                        jsArryTables.put(k,jsonObject);
                    }
                }
                else if(jstbvalues.has("TableDetections")){
                    // 在这里将外部的版式加入进来
                    if(tableBuilder.getCellCount() == 0 && tableBuilder.blocks.size() == 0){
                        // 在这里将外部的版式加入进来
                        JSONArray jstbblocks = jstbvalues.getJSONArray("TableDetections");
                        // Reached only when the builder has no cells and no blocks, so a builder
                        // that is already filled is not added to twice. Each entry of a
                        // detection's Cells becomes a TextBlock whose grid position is stored in
                        // the order ColTl, RowTl, ColBr, RowBr.
                        for(int b = 0; b < jstbblocks.length(); b++){
                            JSONObject jstbblk = jstbblocks.getJSONObject(b);
                            if(jstbblk.has("Cells")){
                                JSONArray jstbcells = jstbblk.getJSONArray("Cells");
                                for(int c = 0; c < jstbcells.length(); c++){
                                    JSONObject jstbcell = jstbcells.getJSONObject(c);

                                    TextBlock blk = new TextBlock();
                                    blk.gridPosition = new int[4];
                                    blk.gridPosition[0] = jstbcell.getInt("ColTl");
                                    blk.gridPosition[1] = jstbcell.getInt("RowTl");
                                    blk.gridPosition[2] = jstbcell.getInt("ColBr");
                                    blk.gridPosition[3] = jstbcell.getInt("RowBr");
                                    blk.text = jstbcell.getString("Text");
                                    blk.tag = jstbcell.getString("Type");
                                    JSONArray polys = jstbcell.getJSONArray("Polygon");
                                    // Polygon points 0 and 2 are used as opposite corners: point 0
                                    // gives left and top, point 2 gives right and bottom. A
                                    // missing key or a polygon with fewer than three points throws
                                    // JSONException and stops this file.
                                    JSONObject pt1 = polys.getJSONObject(0);
                                    JSONObject pt2 = polys.getJSONObject(2);
                                    Rect rc = new Rect(pt1.getInt("X"), pt1.getInt("Y"), pt2.getInt("X"),pt2.getInt("Y"));
                                    blk.bounds = rc;

                                    tableBuilder.blocks.add(blk);
                                }
                            }
                        }
                    }

                    // Unlike the TableStructs case, the builder's cells go into a new array
                    // instead of over existing entries, using the same line and location format.
                    JSONArray jsArryTables = new JSONArray();
                    ArrayList<TableCell> cells = tableBuilder.getCells();
                    for(int k = 0; k < cells.size(); k++){
                        TableCell tableCell = cells.get(k);

                        JSONObject jsonObject = new JSONObject();
                        JSONArray horLines = new JSONArray();
                        JSONArray verLines = new JSONArray();

                        ArrayList<SegmentGroup> segmentGroups = tableCell.getHorizontalLines();
                        for(int n = 0; n < segmentGroups.size(); n++){
                            ArrayList<Segment> segs = segmentGroups.get(n).getSegments();
                            JSONArray line = new JSONArray();
                            for(int m = 0; m < segs.size(); m++){
                                line.put(segs.get(m).start.x);
                                line.put(segs.get(m).start.y);
                                line.put(segs.get(m).end.x);
                                line.put(segs.get(m).end.y);
                            }
                            horLines.put(line);
                        }

                        segmentGroups = tableCell.getVerticalLines();
                        for(int n = 0; n < segmentGroups.size(); n++){
                            ArrayList<Segment> segs = segmentGroups.get(n).getSegments();
                            JSONArray line = new JSONArray();
                            for(int m = 0; m < segs.size(); m++){
                                line.put(segs.get(m).start.x);
                                line.put(segs.get(m).start.y);
                                line.put(segs.get(m).end.x);
                                line.put(segs.get(m).end.y);
                            }
                            verLines.put(line);
                        }

                        jsonObject.put("horlines", horLines);
                        jsonObject.put("verlines", verLines);

                        Rect rect = tableCell.getBounds();
                        JSONObject jsonRect = new JSONObject();
                        jsonRect.put("left", rect.left);
                        jsonRect.put("top", rect.top);
                        jsonRect.put("width", rect.width());
                        jsonRect.put("height", rect.height());
                        jsonObject.put("location", jsonRect);


                        jsArryTables.put(jsonObject);
                    }

                    // tableextras is written only when there is at least one cell, so an empty
                    // builder leaves any earlier value of that key in place.
                    if(jsArryTables.length() > 0){
                        jstbvalues.put("tableextras", jsArryTables);
                    }

                }

                // The file is overwritten with compact JSON text; when neither TableStructs nor
                // TableDetections is present, the parsed object is written back with no keys
                // added.
                BufferedWriter bw = new BufferedWriter(new FileWriter(path));
                bw.write(jstbvalues.toString());
                bw.close();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        onSaveDone(result);
    }

    /**
     * Runs on the UI thread only after doInBackground finishes without cancellation; the listener
     * is optional and is called after the dialog is dismissed.
     */
    protected void onSaveDone(Void result) {
        progressDialog.dismiss();

        if (listener != null)
            listener.onFinished();

    }

    /**
     * Callback for the end of a save that was not cancelled.
     */
    public interface OnFinishedListener{
        public void onFinished();
    }
}
