/*
 * Writes edited PageLayouts back into their existing layout files on a background thread behind a
 * cancellable spinner. For each path, doInBackground reads and Base64-decodes the current JSON,
 * replaces its txtblocks, imgblocks and tbblocks arrays with blocks built from the matching
 * layout's regions, and writes the object back Base64-encoded, so keys other than those three
 * survive. Layouts and paths are paired by index. onPostExecute dismisses the dialog and calls
 * onSaveComplete on the main thread.
 */
package com.welravex.docscanner;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.alibaba.ha.adapter.service.tlog.TLogService;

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

public class LayoutSaveTask extends AsyncTask<Void, Integer, Void> {

    private ProgressDialog progressDialog;

    /**
     * Paired by index: layouts.get(i) is written into filePaths.get(i), so layouts needs at least
     * as many entries as filePaths.
     */
    private ArrayList<PageLayout> layouts = new ArrayList<>();
    private ArrayList<String> filePaths = new ArrayList<>();

    private Context context;
    private SaveCallback callback;

    /**
     * Called on the main thread once every path has been processed; not called after cancel, since
     * AsyncTask then runs onCancelled instead.
     */
    public interface SaveCallback {
        void onSaveComplete();
    }

    /**
     * addAll copies the list contents, so later changes to the caller's lists do not reach a
     * running save; the PageLayout objects themselves are shared.
     */
    public LayoutSaveTask(Context context, ArrayList<PageLayout> layouts, ArrayList<String> filePaths, SaveCallback callback) {
        this.context = context;
        this.layouts.addAll(layouts);
        this.filePaths.addAll(filePaths);
        this.callback = callback;
    }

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
        // event continue.
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    LayoutSaveTask.this.cancel(true);
                    progressDialog.dismiss();
                }
                return false;
            }
        });

        // A BadTokenException from an invalid window is only logged, and the task still runs.
        try {
            progressDialog.show();
        } catch (WindowManager.BadTokenException e) {
            TLogService.loge("docscanner", "OcrLayoutSaveAsyncTask", e);
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        for (int fileIndex = 0; fileIndex < filePaths.size(); fileIndex++) {
            String layoutFilePath = filePaths.get(fileIndex);
            PageLayout layout = layouts.get(fileIndex);

            File file = new File(layoutFilePath);
            // A missing file is skipped; the remaining paths are still saved.
            if (!file.exists()) {
                continue;
            }

            StringBuffer sb = new StringBuffer();
            FileInputStream fis = null;
            InputStreamReader isr = null;
            BufferedReader br = null;
            try {
                fis = new FileInputStream(file);
                isr = new InputStreamReader(fis);
                br = new BufferedReader(isr);
                // Lines are rejoined with newline separators, as in LayoutLoadTask.
                sb.append(br.readLine());
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append("\n" + line);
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
                    if (br != null) {
                        br.close();
                    }
                    if (isr != null) {
                        isr.close();
                    }
                    if (fis != null) {
                        fis.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            try {
                // A JSON failure here skips writing this file and the loop moves on to the next
                // path.
                byte[] bytes = Base64.decode(sb.toString().getBytes(), Base64.DEFAULT);
                JSONObject jsonObject = new JSONObject(new String(bytes));
                // Fresh arrays make the saved blocks replace, not extend, whatever the file held.
                JSONArray textArray = new JSONArray();
                JSONArray imageArray = new JSONArray();
                JSONArray tableArray = new JSONArray();

                for (int i = 0; i < layout.regions.size(); i++) {
                    PageLayout.Region region = layout.regions.get(i);
                    JSONObject blockObject = new JSONObject();
                    // Id 0 is text, 1 figure, 2 table; any other id is labelled text here but
                    // matches no branch below, so it lands in no array and is not saved.
                    blockObject.put("layout", region.regionId == 0 ? "text" : region.regionId == 1 ? "figure" : region.regionId == 2 ? "table" : "text");
                    JSONObject locationObject = new JSONObject();
                    locationObject.put("left", region.bounds.left);
                    locationObject.put("top", region.bounds.top);
                    // width() and height() undo the load's left+width and top+height, so Rect(10,
                    // 20, 110, 70) is stored as left 10, top 20, width 100, height 50.
                    locationObject.put("width", region.bounds.width());
                    locationObject.put("height", region.bounds.height());
                    blockObject.put("layout_location", locationObject);

                    if (region.regionId == 0) {
                        textArray.put(blockObject);
                    } else if (region.regionId == 1) {
                        imageArray.put(blockObject);
                    } else if (region.regionId == 2) {
                        tableArray.put(blockObject);
                    }
                }

                jsonObject.put("txtblocks", textArray);
                jsonObject.put("imgblocks", imageArray);
                jsonObject.put("tbblocks", tableArray);

                // FileWriter truncates the file before the new Base64 text is written.
                BufferedWriter outStream = new BufferedWriter(new FileWriter(layoutFilePath));
                outStream.write(new String(Base64.encode(jsonObject.toString().getBytes(),
                        Base64.DEFAULT)));
                outStream.close();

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
        // The dialog closes before the callback runs.
        progressDialog.dismiss();
        if (callback != null) {
            callback.onSaveComplete();
        }
    }
}
