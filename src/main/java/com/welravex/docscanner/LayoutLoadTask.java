/*
 * Reads a layout file off the main thread and turns it into a PageLayout of rectangular regions,
 * showing a cancellable spinner meanwhile. onPreExecute shows the dialog through showProgress.
 * doInBackground reads the file as text, Base64-decodes it and parses the JSON. onPostExecute
 * dismisses the dialog and hands the result to the callback on the main thread. Text, image and
 * table blocks become regions with ids 0, 1 and 2, the same ids LayoutSaveTask writes back, and a
 * missing or unparsable file yields a PageLayout with fewer or no regions instead of an error.
 */
package com.welravex.docscanner;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.alibaba.ha.adapter.service.tlog.TLogService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LayoutLoadTask extends AsyncTask<Void, Integer, PageLayout> {

    /**
     * Created in onPreExecute and dismissed in onPostExecute or by the back key.
     */
    private ProgressDialog progressDialog;

    private String filePath;

    private Context context;
    private LoadCallback callback;

    /**
     * Receives the parsed layout on the main thread; it is not called after cancel, because
     * AsyncTask then runs onCancelled instead of onPostExecute.
     */
    public interface LoadCallback {
        void onLayoutReady(PageLayout layout);
    }

    public LayoutLoadTask(Context context, String filePath, LoadCallback callback) {
        this.context = context;
        this.filePath = filePath;
        this.callback = callback;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        progressDialog = showProgress(context, this, "OcrLayoutAsyncTask");
    }

    /**
     * The spinner shown while a layout file loads, here and in TableLayoutLoadTask.
     */
    static ProgressDialog showProgress(Context context, final AsyncTask<?, ?, ?> task, String logTag) {
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("正在分析版式, 请稍候");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCanceledOnTouchOutside(false);
        // Back cancels the task with interruption and closes the dialog; returning false lets the
        // key event continue to other handlers.
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    task.cancel(true);
                    progressDialog.dismiss();
                }
                return false;
            }
        });

        // show throws BadTokenException when the context's window is no longer valid; the error is
        // only logged and the unshown dialog is still returned, so the later dismiss has an object
        // to act on.
        try {
            progressDialog.show();
        } catch (WindowManager.BadTokenException e) {
            TLogService.loge("docscanner", logTag, e);
        }
        return progressDialog;
    }

    @Override
    protected PageLayout doInBackground(Void... params) {
        PageLayout page = new PageLayout();

        File file = new File(filePath);
        // No file gives a PageLayout with no regions, so the callback still gets a result.
        if (!file.exists()) {
            return page;
        }

        StringBuffer sb = new StringBuffer();
        FileInputStream fis = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        try {
            fis = new FileInputStream(file);
            isr = new InputStreamReader(fis);
            br = new BufferedReader(isr);
            // Lines are rejoined with newline separators and no trailing newline.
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
            // Closing again here covers the path where reading threw before the closes above;
            // closing an already closed reader or stream has no effect.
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

        // Any missing key or malformed JSON ends parsing silently, keeping regions added before
        // the failure, so a file lacking imgblocks keeps its text regions but gets no image or
        // table regions.
        try {
            // The file holds Base64 of a JSON object whose txtblocks, imgblocks and tbblocks
            // arrays list blocks, each with a layout_location of left, top, width and height.
            byte[] bytes = Base64.decode(sb.toString().getBytes(), Base64.DEFAULT);
            JSONObject jsonObject = new JSONObject(new String(bytes));
            JSONArray textArray = jsonObject.getJSONArray("txtblocks");
            for (int i = 0; i < textArray.length(); i++) {
                JSONObject block = textArray.getJSONObject(i);
                JSONObject location = block.getJSONObject("layout_location");
                int left = location.getInt("left");
                int top = location.getInt("top");
                int width = location.getInt("width");
                int height = location.getInt("height");

                // Id 0 marks text; width and height become right and bottom edges, so left 10, top
                // 20, width 100, height 50 gives Rect(10, 20, 110, 70).
                PageLayout.Region region = new PageLayout.Region(0, new Rect(left, top, left + width, top + height));
                page.regions.add(region);
            }

            JSONArray imageArray = jsonObject.getJSONArray("imgblocks");
            for (int i = 0; i < imageArray.length(); i++) {
                JSONObject block = imageArray.getJSONObject(i);
                JSONObject location = block.getJSONObject("layout_location");
                int left = location.getInt("left");
                int top = location.getInt("top");
                int width = location.getInt("width");
                int height = location.getInt("height");

                // Id 1 marks an image block.
                PageLayout.Region region = new PageLayout.Region(1, new Rect(left, top, left + width, top + height));
                page.regions.add(region);
            }

            JSONArray tableArray = jsonObject.getJSONArray("tbblocks");
            for (int i = 0; i < tableArray.length(); i++) {
                JSONObject block = tableArray.getJSONObject(i);
                JSONObject location = block.getJSONObject("layout_location");
                int left = location.getInt("left");
                int top = location.getInt("top");
                int width = location.getInt("width");
                int height = location.getInt("height");

                // Id 2 marks a table block.
                PageLayout.Region region = new PageLayout.Region(2, new Rect(left, top, left + width, top + height));
                page.regions.add(region);
            }
        } catch (JSONException e) {

        }

        return page;
    }

    @Override
    protected void onPostExecute(PageLayout result) {
        // The dialog closes before the callback runs.
        progressDialog.dismiss();
        if (callback != null) {
            callback.onLayoutReady(result);
        }
    }
}
