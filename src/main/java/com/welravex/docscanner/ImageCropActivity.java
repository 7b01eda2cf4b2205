/*
 * Looks up the picture by index and, after layout, shows a scaled copy with the crop corners on
 * its full bounds. RecognizeTask reads the crop points, which are in shown-picture pixels, on the
 * main thread. In the background it scales them onto a copy of at most 1440 pixels, straightens
 * and saves the page, calls the OcreJniLib recognizer and writes the layout and document it
 * returns. onPostExecute opens the viewer, offers membership when the code ends in "_exceedmax",
 * or shows a failure toast.
 */
package com.welravex.docscanner;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.alibaba.ha.adapter.service.tlog.TLogService;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Crops the picture "picindex" of NativeBitmapRegistry, from the camera or the album: it fits the
 * screen under CropView's corners, MagnifyView enlarging the corner dragged. "识别" straightens
 * the cropped quadrilateral, fitted in 1440x1440, and sends it for table (requestsource 30) or
 * document (31) recognition. The result is written to ocrfile/<name>.xlsx|.docx, the page and its
 * layout to recognize/<name>.jpg and .tblayout|.doclayout, where the history and the layout
 * editor read them, and opens in OcrViewOffice. The picture leaves the registry with this screen.
 */
public class ImageCropActivity extends AppCompatActivity {
    private static final String TAG = "ImageCropActivity";
    private int picIndex;
    private int requestSource;
    private NativeBitmapHolder holder;
    private CropView cropView;
    /** Pixels of the picture shown per pixel of the picture. */
    private float displayScale;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imagecrop);
        picIndex = getIntent().getIntExtra("picindex", -1);
        requestSource = getIntent().getIntExtra("requestsource", 0);
        holder = NativeBitmapRegistry.getInstance().get(picIndex);
        // With no holder for the index, the screen closes at once.
        if (holder == null) {
            finish();
            return;
        }
        final ImageView imageView = findViewById(R.id.crop_image);
        final MagnifyView magnifyView = findViewById(R.id.magnifyview);
        cropView = findViewById(R.id.cropview);
        // post waits for layout so that cropView has its size.
        cropView.post(new Runnable() {
            @Override
            public void run() {
                // CropView keeps its corners 30px inside its edges, where the picture is shown;
                // the picture's buffer begins with its width and height
                ByteBuffer buffer = holder.get(1);
                // For example, a 1060x1460 view and a 3000x4000 picture give min(1000/3000,
                // 1400/4000), which is about 0.333, so the picture is shown at 1000x1333.
                displayScale = Math.min((cropView.getWidth() - 60f) / buffer.getInt(0), (cropView.getHeight() - 60f) / buffer.getInt(4));
                int width = Math.round(buffer.getInt(0) * displayScale);
                int height = Math.round(buffer.getInt(4) * displayScale);
                imageView.setImageBitmap(holder.getResized(1, width, height));
                magnifyView.setImageView(imageView);
                cropView.setMagnifier(magnifyView);
                // The starting corners are the whole shown picture, in the top-left, top-right,
                // bottom-left, bottom-right order that straighten expects.
                cropView.setCropPoint(new float[]{0, 0, width, 0, 0, height, width, height});
                cropView.invalidate();
            }
        });
        findViewById(R.id.crop_backspace).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.crop_tvocr).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new RecognizeTask().execute();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The picture is released only when the screen is finishing, not when it is recreated;
        // when onCreate found no holder, nothing is released.
        if (isFinishing() && holder != null) {
            NativeBitmapRegistry.getInstance().release(picIndex);
        }
    }

    /**
     * The result viewer's OK closes this screen too; back from the member or login screen that
     * the member dialog opened, the recognition runs again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ((requestCode == 30 || requestCode == 31) && resultCode == RESULT_OK) {
            finish();
        } else if (requestCode == 17 || requestCode == 18) {
            // Runs again with the current crop points.
            new RecognizeTask().execute();
        }
    }

    /** The quadrilateral of points (top-left, top-right, bottom-left, bottom-right) times scale, made a rectangle. */
    private static Bitmap straighten(Bitmap picture, float[] points, float scale) {
        float[] corners = new float[8];
        // Reorders the corners to go clockwise, so the quad maps onto the rectangle's corners in
        // the same order.
        int[] clockwise = {0, 1, 3, 2};
        for (int i = 0; i < 4; i++) {
            corners[2 * i] = points[2 * clockwise[i]] * scale;
            corners[2 * i + 1] = points[2 * clockwise[i] + 1] * scale;
        }
        // Each side takes the longer of its two opposite edges; for example, a top of 900 and a
        // bottom of 1000 give a width of 1000.
        int width = Math.round(Math.max(distance(corners, 0, 1), distance(corners, 3, 2)));
        int height = Math.round(Math.max(distance(corners, 0, 3), distance(corners, 1, 2)));
        Matrix matrix = new Matrix();
        // Four point pairs give the perspective map from the quad onto the upright rectangle.
        matrix.setPolyToPoly(corners, 0, new float[]{0, 0, width, 0, width, height, 0, height}, 0, 4);
        Bitmap page = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Filtering smooths the resampled pixels.
        new Canvas(page).drawBitmap(picture, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        return page;
    }

    private static float distance(float[] corners, int from, int to) {
        return (float) Math.hypot(corners[2 * to] - corners[2 * from], corners[2 * to + 1] - corners[2 * from + 1]);
    }

    private static void write(String path, byte[] data) throws IOException {
        FileOutputStream out = new FileOutputStream(path);
        try {
            out.write(data);
        } finally {
            // The stream is closed even when the write throws.
            out.close();
        }
    }

    private class RecognizeTask extends AsyncTask<Void, Void, String> {
        private float[] points;
        private ProgressDialog progressDialog;
        private String outputPath;

        @Override
        protected void onPreExecute() {
            // Read on the main thread from the live crop view, before the background work starts.
            points = cropView.getCropPoints();
            progressDialog = new ProgressDialog(ImageCropActivity.this);
            progressDialog.setTitle("正在识别，请稍候...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            File ocrDir = DocScannerUtil.ensureOcrFileDir(ImageCropActivity.this);
            File recognizeDir = DocScannerUtil.ensureRecognizeDir(ImageCropActivity.this);
            if (ocrDir == null || recognizeDir == null) {
                // An empty code goes to the failure toast in onPostExecute.
                return "";
            }
            ByteBuffer buffer = holder.get(1);
            // Fits the longer side in 1440 but never enlarges; for example, 3000x4000 gives 0.36
            // and a 1080x1440 copy.
            float fit = Math.min(1f, 1440f / Math.max(buffer.getInt(0), buffer.getInt(4)));
            Bitmap picture = holder.getResized(1, Math.round(buffer.getInt(0) * fit), Math.round(buffer.getInt(4) * fit));
            // The timestamp keeps repeated recognitions of one picture apart unless they fall
            // within the same second.
            String name = DocScannerUtil.getFileNameWithoutExtension(holder.getTag())
                    + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String pagePath = recognizeDir.getPath() + File.separator + name;
            // The points are in shown pixels: dividing by displayScale gives picture pixels, and
            // fit maps them onto the copy, for example 0.36/0.333, about 1.08.
            DocScannerUtil.saveBitmapAsJpeg(pagePath + ".jpg", straighten(picture, points, fit / displayScale));
            boolean table = requestSource == 30;
            String reply = table ? OcreJniLib.detecttable(ImageCropActivity.this, pagePath + ".jpg")
                    : OcreJniLib.detectlayout(ImageCropActivity.this, pagePath + ".jpg");
            try {
                JSONObject obj = new JSONObject(reply);
                String code = obj.getString("code");
                // On a non-ok code the saved page is deleted, so only recognised pages stay in the
                // recognize folder.
                if (!code.startsWith("ok_")) {
                    new File(pagePath + ".jpg").delete();
                    return code;
                }
                // one page, so the first layout of the reply
                String layout = table ? obj.getJSONArray("TableDetections").getJSONObject(0).toString()
                        : obj.getJSONArray("Layout").getString(0);
                write(pagePath + (table ? ".tblayout" : ".doclayout"), layout.getBytes("UTF-8"));
                outputPath = ocrDir.getPath() + File.separator + name + (table ? ".xlsx" : ".docx");
                // The reply's Data field is the Base64 document.
                write(outputPath, Base64.decode(obj.getString("Data"), Base64.DEFAULT));
                return code;
            } catch (JSONException | IOException e) {
                TLogService.loge("docscanner", TAG, e);
                return "";
            }
        }

        @Override
        protected void onPostExecute(String code) {
            progressDialog.dismiss();
            // The empty code matches neither test and falls through to the toast.
            if (code.startsWith("ok_")) {
                Intent intent = new Intent(ImageCropActivity.this, OcrViewOffice.class);
                intent.putExtra("tbsreaderfilepath", outputPath);
                // requestSource is the request code, so the viewer's OK closes this screen in
                // onActivityResult.
                startActivityForResult(intent, requestSource);
            } else if (code.endsWith("_exceedmax")) {
                // Skipped when the screen is already finishing.
                if (!isFinishing()) {
                    MemberDialogHelper.showMemberDialog(ImageCropActivity.this, TAG);
                }
            } else {
                Toast.makeText(ImageCropActivity.this, requestSource == 30 ? "识别表格失败" : "识别文档失败", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
