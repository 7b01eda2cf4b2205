/*
 * Displays a PDF whose path comes in the launching intent and, on request, sends it for table or
 * document recognition and stores what comes back. onCreate loads the file into the PDFView,
 * tracks the visible page in currentPage, and wires the recognize button to TableOcrTask or
 * DocOcrTask according to the intent's requestsource extra (30 or 31). Each task shows a
 * cancellable spinner, calls OcreJniLib on a background thread and branches on the code field of
 * the JSON reply. On success it writes the Base64 Data as an .xlsx or .docx file, writes each
 * layout entry with a rendered page image, and registers them with OcredItemManager. The written
 * file then opens in OcrViewOffice under request code 30 or 31, and a RESULT_OK from it is passed
 * back to this activity's caller.
 */
package com.welravex.docscanner;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.ha.adapter.service.tlog.TLogService;
import com.alibaba.sdk.android.man.MANHitBuilders;
import com.alibaba.sdk.android.man.MANServiceProvider;
import com.github.barteksc.pdfviewer.source.FileSource;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launching intent must carry a non-null "pdffilepath" string, because onCreate passes it
 * straight to the File constructor, which throws NullPointerException on a null path.
 */
public class PdfViewerActivity extends AppCompatActivity {
    /**
     * Set in onCreate; both task constructors read its page count, so a task can only be built
     * after onCreate has run.
     */
    private PDFView pdfView = null;

    /**
     * Read by both background tasks for the native call, for the base name of every output path,
     * and for reopening the document to render images.
     */
    private String pdfFilePath = null;

    /**
     * Zero-based page index last reported by the viewer; it starts at 0 to match defaultPage(0)
     * and is read by the single-layout branch of both tasks.
     */
    private int currentPage = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pdfviewer);

        ImageButton backButton = findViewById(R.id.tv_backspace);
        // Leaves without setting a result, the same as the hardware back key.
        backButton.setOnClickListener(new BackClickListener());

        pdfView = findViewById(R.id.pdfView);

        final Intent intent = getIntent();
        // When the extra is missing this is null and the File constructor on the next line throws.
        pdfFilePath = intent.getStringExtra("pdffilepath");
        // Swiping pages is on; double-tap zoom and annotation drawing are off; pages are separated
        // by a spacing of 4, and loading starts at the first page.
        pdfView.fromFile(new File(pdfFilePath))
                .enableSwipe(true)
                .enableDoubletap(false)
                .enableAnnotationRendering(false)
                .defaultPage(0)
                .spacing(4)
                .onPageChange(new OnPageChangeListener() {
                    @Override
                    public void onPageChanged(int page, int pageCount) {
                        // Kept so that a reply with a single layout entry is rendered from the
                        // page the user was looking at when recognition ran.
                        currentPage = page;
                    }
                })
                .load();

        TextView recognizeButton = findViewById(R.id.tvocrpdf);
        // Each tap starts a new task; nothing stops a second tap from starting another while the
        // first runs.
        recognizeButton.setOnClickListener(new RecognizeClickListener());
    }

    /**
     * These three lifecycle overrides only delegate to the superclass.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Finishing without setResult leaves the caller with RESULT_CANCELED, unless onActivityResult
     * already set RESULT_OK.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Codes 30 and 31 are the ones the table and document tasks pass to startActivityForResult;
     * only a RESULT_OK from that viewer is forwarded, with its data, before finishing, and any
     * other result keeps this screen open. Results for codes 17 and 18, whatever their result
     * code, start the recognition task picked by requestsource again, the same dispatch as
     * RecognizeClickListener.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 30 || requestCode == 31) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK, data);
                finish();
            }
        }
        else if (requestCode == 17 || requestCode == 18) {
            Intent intentextra = getIntent();
            // The default 0 matches neither branch, so without the extra nothing is started.
            int nrequestsource = intentextra.getIntExtra("requestsource", 0);
            if (nrequestsource == 30) {
                new TableOcrTask(this).execute();
            }
            else if (nrequestsource == 31) {
                new DocOcrTask(this).execute();
            }
        }
    }

    /**
     * Renders one page into an RGB_565 bitmap that fits within 1440x1440, writes it to
     * imagePath and recycles it. The bitmap must not be used after saveBitmap returns.
     */
    private void renderPage(PdfiumCore pdfiumCore, PdfDocument pdfDoc, int pagenumber, String imagePath) {
        // The page is opened before its size is read and before rendering, and the same page index
        // is used for all three calls.
        pdfiumCore.openPage(pdfDoc, pagenumber);
        int height = pdfiumCore.getPageHeight(pdfDoc, pagenumber);
        int width = pdfiumCore.getPageWidth(pdfDoc, pagenumber);
        Resolution nativeSize = DocScannerUtil.computeFitSize(width, height, 1440, 1440);
        // RGB_565 takes 2 bytes per pixel with no alpha, so a full 1440x1440 bitmap holds
        // 1440*1440*2 = 4,147,200 bytes.
        Bitmap bmp = Bitmap.createBitmap(nativeSize.getWidth(), nativeSize.getHeight(), Bitmap.Config.RGB_565);
        // Rendering starts at 0,0 and covers the whole bitmap, so the page is scaled to the fitted
        // size rather than cropped.
        pdfiumCore.renderPageBitmap(pdfDoc, bmp, pagenumber, 0, 0, nativeSize.getWidth(), nativeSize.getHeight());
        DocScannerUtil.saveBitmapAsJpeg(imagePath, bmp);
        // Pixel memory is freed as soon as the JPEG is written, since the tasks call this in a
        // loop, one page after another, on a background thread.
        bmp.recycle();
    }

    /**
     * Renders the first page (index 0) into a bitmap fitting 180x180 and saves it as the thumbnail
     * JPEG; the document needs at least one page. At most 180*180*2 = 64,800 bytes of pixels are
     * held, and the bitmap is recycled after saving.
     */
    private void renderThumbnail(PdfiumCore pdfiumCore, PdfDocument pdfDoc, String imagePath) {
        pdfiumCore.openPage(pdfDoc, 0);
        int height = pdfiumCore.getPageHeight(pdfDoc, 0);
        int width = pdfiumCore.getPageWidth(pdfDoc, 0);
        Resolution nativeSize = DocScannerUtil.computeFitSize(width, height, 180, 180);
        Bitmap bmp = Bitmap.createBitmap(nativeSize.getWidth(), nativeSize.getHeight(), Bitmap.Config.RGB_565);
        pdfiumCore.renderPageBitmap(pdfDoc, bmp, 0, 0, 0, nativeSize.getWidth(), nativeSize.getHeight());
        DocScannerUtil.saveBitmapAsJpeg(imagePath, bmp);
        bmp.recycle();
    }

    /**
     * Sends the whole PDF for table recognition; the string handed to onPostExecute is the code
     * from the reply, "err_usercancelled", or empty when the reply could not be parsed.
     */
    private class TableOcrTask extends AsyncTask<Void, Void, String> {
        /**
         * The activity, used only as the owner of the progress dialog.
         */
        private Context context;

        /**
         * Assigned the .xlsx path in the background pass, just before the file is opened;
         * showResult starts the viewer only when it is non-empty.
         */
        private String outputPath;

        private ProgressDialog progressDialog = null;

        /**
         * Copied from the viewer on the thread that builds the task, so the background pass never
         * touches the view.
         */
        private int pageCount = 0;

        public TableOcrTask (Context context) {
            this.context = context;
            pageCount = pdfView.getPageCount();
        }

        @Override
        protected String doInBackground(Void... params) {
            // Runs off the UI thread; all file and native work happens inside recognizeTable.
            return recognizeTable(params);
        }

        @Override
        protected void onPostExecute (String result) {
            // Runs on the UI thread and is skipped by AsyncTask once the task has been cancelled.
            showResult(result);
        }

        @Override
        protected void onCancelled () {
            // After cancel(true) AsyncTask calls this instead of onPostExecute, so a cancelled run
            // shows nothing; the dialog was already dismissed by the key listener.
            super.onCancelled();
        }

        @Override
        protected void onPreExecute () {
            super.onPreExecute();
            // Built here on the UI thread before doInBackground starts, so it is visible for the
            // whole recognition.
            progressDialog = new ProgressDialog(this.context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setTitle("正在识别PDF, 请稍候");
            // Touching outside keeps the dialog up; the back key is the only way out, via the
            // listener below.
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        // cancel(true) interrupts the worker thread, but the native call is not
                        // checked again, so files may still be written; only the result handling
                        // is skipped.
                        cancel(true);
                        progressDialog.dismiss();
                    }

                    // Returning false leaves the key unconsumed, so the dialog's own back handling
                    // still runs. The listener fires for both key down and key up, so cancel and
                    // dismiss may run twice; a second cancel returns false and changes nothing.
                    return false;
                }
            });
            progressDialog.show();
        }

        protected String recognizeTable(Void... params) {
            String result = "";
            // The only cancellation check; once the native call starts the pass runs to the end.
            if (isCancelled()) {
                result = "err_usercancelled";
                return result;
            }

            // Sends the file path and the cached page count; the reply is a JSON string whose
            // "code" field decides everything below.
            String strocredjson = OcreJniLib.detectpdftable(PdfViewerActivity.this, pdfFilePath, pageCount);
            try {
                // Text that is not JSON, or has no "code" field, raises JSONException and leaves
                // result empty, which showResult reports with the generic failure message.
                JSONObject obj = new JSONObject(strocredjson);
                result = obj.getString("code");
                // Only the success code writes files; any other code is returned at once for
                // showResult to map to a message.
                if (result.equals("ok_reqocrpdftb")) {
                    MANServiceProvider.getService().getMANAnalytics().getDefaultTracker().send(
                            (new MANHitBuilders.MANCustomHitBuilder("ocrpdftable")).build());

                    // The pattern gives second resolution, so two runs on the same file within one
                    // second map to the same directories, which are then reused because mkdir is
                    // skipped when they exist.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
                    String timestamp = sdf.format(new Date());
                    File fpathocr = DocScannerUtil.ensureOcrFileDir(PdfViewerActivity.this);
                    File fpathoffice = DocScannerUtil.ensureRecognizeDir(PdfViewerActivity.this);
                    // If either base directory is unavailable, the success code is returned with
                    // outputPath still null, so showResult only dismisses the dialog.
                    if (fpathocr == null || fpathoffice == null) {
                        return result;
                    }

                    String baseFileName = DocScannerUtil.getFileNameWithoutExtension(pdfFilePath);
                    // The base name and timestamp are joined with no separator; the same suffix is
                    // used under both base directories.
                    String pathOcr = fpathocr.getPath() + File.separator + baseFileName + timestamp;
                    File dirocr = new File(pathOcr);
                    // mkdir creates only the last level, relying on ensureOcrFileDir and
                    // ensureRecognizeDir for the parents.
                    boolean bocrsuccess = true;
                    if (!dirocr.exists()) {
                        bocrsuccess = dirocr.mkdir();
                    }
                    String pathOffice = fpathoffice.getPath() + File.separator + baseFileName + timestamp;
                    File diroffice = new File(pathOffice);
                    boolean bofficesuccess = true;
                    if (!diroffice.exists()) {
                        bofficesuccess = diroffice.mkdir();
                    }

                    BufferedOutputStream fos = null;
                    // If either directory could not be made nothing is written, yet the success
                    // code is still returned.
                    if (bocrsuccess && bofficesuccess) {
                        if (obj.has("Data")) {
                            try {
                                String encodedData = obj.getString("Data");
                                // A malformed Base64 string throws IllegalArgumentException before
                                // outputPath is assigned, so it stays null and no viewer is
                                // opened.
                                byte[] buffer = Base64.decode(encodedData, Base64.DEFAULT);
                                // Assigned before the stream is opened, so an IOException while
                                // writing leaves outputPath pointing at a missing or partial file.
                                outputPath = pathOcr + File.separator + baseFileName + ".xlsx";
                                fos = new BufferedOutputStream(new FileOutputStream(new File(outputPath)));
                                fos.write(buffer);
                                fos.flush();
                                fos.close();
                            } catch (IOException ex) {
                                // Write failures are logged and the pass goes on to the layout
                                // entries.
                                TLogService.loge("docscanner", TAG, ex);
                            } catch (Exception e) {
                                TLogService.loge("docscanner", TAG, e);
                            }
                        }

                        try {
                            JSONArray arLayout = null;
                            // TableDetections is used when present, otherwise TableStructs; with
                            // neither, no layout, image or list entry is produced.
                            if (obj.has("TableDetections")) {
                                arLayout = obj.getJSONArray("TableDetections");
                            }
                            else if (obj.has("TableStructs")) {
                                arLayout = obj.getJSONArray("TableStructs");
                            }

                            // An empty array is treated like a missing one.
                            if (arLayout != null && arLayout.length() > 0) {
                                ArrayList<String> arrayList = new ArrayList<String>();
                                int nsize = arLayout.length();
                                // All random names are generated before any file is written, so
                                // the .tblayout file, the .jpg image and the ScannedFile for index i
                                // share one base name.
                                for (int i = 0; i < nsize; i++) {
                                    arrayList.add(DocScannerUtil.randomString(10));
                                }

                                for (int i = 0; i < nsize; i++) {
                                    // getString coerces non-string entries to their JSON text, so
                                    // each entry is stored as text.
                                    String layout = arLayout.getString(i);

                                    String fileName = pathOffice + File.separator + arrayList.get(i) + ".tblayout";
                                    // FileWriter uses the platform default charset, which is UTF-8
                                    // on Android.
                                    BufferedWriter bw = new BufferedWriter(new FileWriter(fileName));
                                    bw.write(layout);
                                    bw.close();
                                }

                                // Opens a second copy of the document with its own PdfiumCore,
                                // independent of the one the PDFView holds, with no password.
                                FileSource pdfPrintDocSource = new FileSource(new File(pdfFilePath));
                                PdfiumCore pdfiumCore = new PdfiumCore(PdfViewerActivity.this);
                                PdfDocument pdfDoc = pdfPrintDocSource.createDocument(PdfViewerActivity.this, pdfiumCore, null);
                                // The thumbnail sits in the pathOcr directory beside the .xlsx
                                // file, named after the PDF rather than a random name.
                                String jpgPath = pathOcr + File.separator + baseFileName + ".jpg";
                                renderThumbnail(pdfiumCore, pdfDoc, jpgPath);

                                // Counted from this copy of the document; it bounds the
                                // multi-entry loop below.
                                int pagecount = pdfiumCore.getPageCount(pdfDoc);
                                // A single layout is rendered from the page currently shown
                                for (int n = 0; nsize == 1 && n < 1; ) {
                                    jpgPath = pathOffice + File.separator + arrayList.get(n) +
                                            ".jpg";
                                    // Uses the page shown on screen, not page 0, so a one-page
                                    // reply maps to what the user was viewing.
                                    renderPage(pdfiumCore, pdfDoc, currentPage, jpgPath);
                                    n++;
                                }

                                // With several layout entries, each document page n that has an
                                // entry is rendered to the image named by the nth random name,
                                // pairing page n with layout entry n.
                                for (int n = 0; nsize != 1 && n < pagecount && n < nsize; ) {
                                    jpgPath = pathOffice + File.separator + arrayList.get(n) +
                                            ".jpg";
                                    // For example, with 3 entries and 2 pages, names 0 and 1 get
                                    // images, while name 2 gets a layout file but no image is
                                    // written at its .jpg path.
                                    renderPage(pdfiumCore, pdfDoc, n, jpgPath);
                                    n++;
                                }
                                // Reached only when nothing above threw; an exception jumps to the
                                // catch blocks below.
                                pdfiumCore.closeDocument(pdfDoc);

                                ArrayList<ScannedFile> arocred = new ArrayList<ScannedFile>();
                                // One ScannedFile per layout entry, pairing its image path with
                                // its layout path through the shared random name.
                                for (int i = 0; i < nsize; i++) {
                                    String filepath = pathOffice + File.separator +
                                            arrayList.get(i) + ".tblayout";
                                    String imagepath = pathOffice + File.separator + arrayList.get(i) +
                                            ".jpg";
                                    // Each item is stamped to the minute in yy-MM-dd.HH:mm form.
                                    SimpleDateFormat format = new SimpleDateFormat("yy-MM-dd.HH:mm");
                                    String sdate = format.format(new Date());
                                    ScannedFile item = new ScannedFile(imagepath, filepath,
                                            sdate, 0);
                                    arocred.add(item);
                                }

                                // The whole batch is added in one call, and only when every write
                                // and render above succeeded, because any exception skips this
                                // line.
                                OcredItemManager.getInstance().addItems(arocred);
                            }
                        } catch (IOException ex) {
                            TLogService.loge("docscanner", TAG, ex);
                        } catch (Exception e) {
                            TLogService.loge("docscanner", TAG, e);
                        }
                    }
                }
            }
            catch (JSONException ex) {
                // Reached only from parsing the reply or reading "code", so result is still empty
                // here.
                TLogService.loge("docscanner", TAG, ex);
            }

            return result;
        }

        protected void showResult (String result) {
            // AsyncTask's own onPostExecute does nothing, so this call has no effect on the
            // result.
            super.onPostExecute(result);

            // Dismissed before branching, so the spinner closes on every outcome.
            progressDialog.dismiss();
            if (result.equals("ok_reqocrpdftb")) {
                // A success with no Data field, or with a failed decode, leaves outputPath null,
                // and the screen simply stays as it was.
                if (outputPath != null && !outputPath.isEmpty()) {
                    Intent intent = new Intent(PdfViewerActivity.this, OcrViewOffice.class);
                    intent.putExtra("tbsreaderfilepath",
                            outputPath);
                    // Code 30 lets onActivityResult forward the viewer's RESULT_OK to this
                    // activity's caller.
                    startActivityForResult(intent, 30);
                }
            }
            else if (result.equals("err_reqocrpdftb_exceedmax")) {
                // The dialog is skipped once the activity is finishing, since it would have no
                // window to attach to.
                if (!isFinishing()) {
                    MemberDialogHelper.showMemberDialog(PdfViewerActivity.this, "PdfViewerActivity");
                }
            }
            else if (result.equals("err_usercancelled")) {

            }
            else {
                // The generic message covers every code not listed below, including the empty
                // result from a parse failure.
                String errmsg = "识别文档失败";
                if (result.equals("err_reqocrpdftb_invalidsign")) {
                    errmsg = "请求参数签名错误, 无效的请求参数, 请重新识别";
                }
                else if (result.equals("err_reqocrpdftb_timeout")) {
                    errmsg = "请求服务超时, 请重新识别";
                }
                else if (result.equals("err_reqocrpdftb_replayattack")) {
                    errmsg = "请求被认定为重复攻击, 拒接服务";
                }
                Toast toast = Toast.makeText(PdfViewerActivity.this,
                        errmsg, Toast.LENGTH_SHORT);
                if (toast != null) {
                    // The toast is centered on screen with no offset.
                    toast.setGravity(Gravity.CENTER,0, 0);
                    // The default toast view is a LinearLayout whose first child is the message
                    // TextView; its text is enlarged to 16. A toast without a view (targets of API
                    // 30 and later) is shown as it is.
                    LinearLayout linearLayout = (LinearLayout) toast.getView();
                    if (linearLayout != null) {
                        TextView messageTextView =
                                (TextView) linearLayout.getChildAt(0);
                        // setTextSize(float) takes scaled pixels, so the message is shown at 16sp.
                        messageTextView.setTextSize(16);
                    }
                    // A failure to show the toast is logged instead of ending the activity.
                    try {
                        toast.show();
                    }
                    catch (RuntimeException ex) {
                        TLogService.loge("docscanner", TAG, ex);
                    }
                }
            }
        }
    }

    /**
     * Sends the whole PDF for document layout recognition; it mirrors TableOcrTask but writes a
     * .docx file, reads the "Layout" array, and copies the source PDF into the output directory.
     */
    private class DocOcrTask extends AsyncTask<Void, Void, String> {
        private Context context;

        private ProgressDialog progressDialog = null;

        /**
         * Set to the .docx path in the background pass; showResult opens the viewer only when it
         * is non-empty.
         */
        private String outputPath;

        private int pageCount = 0;

        public DocOcrTask (Context context) {
            this.context = context;
            // Read here, on the thread that builds the task, for the same reason as in
            // TableOcrTask.
            pageCount = pdfView.getPageCount();
        }

        @Override
        protected String doInBackground(Void... params) {
            // Runs off the UI thread; all file and native work happens inside recognizeDocument.
            return recognizeDocument(params);
        }

        @Override
        protected void onPostExecute (String result) {
            // Runs on the UI thread and is skipped after cancellation.
            showResult(result);
        }

        @Override
        protected void onPreExecute () {
            super.onPreExecute();
            // Created on the UI thread before the background pass starts.
            progressDialog = new ProgressDialog(this.context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setTitle("正在识别PDF, 请稍候");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        // Interrupts the worker and suppresses onPostExecute; files already being
                        // written by the pass are not rolled back.
                        cancel(true);
                        progressDialog.dismiss();
                    }

                    // Leaves the key unconsumed so the dialog's default back handling also runs.
                    return false;
                }
            });
            progressDialog.show();
        }

        @Override
        protected void onCancelled () {
            // Called instead of onPostExecute after cancel(true), so no result is shown.
            super.onCancelled();
        }

        protected String recognizeDocument(Void... params) {
            String result = "";
            // The only cancellation check; the native call is not interrupted once started.
            if (isCancelled()) {
                result = "err_usercancelled";
                return result;
            }

            // The page count cached in the constructor, on the UI thread, is sent.
            String strocredjson = OcreJniLib.detectpdfdoc(PdfViewerActivity.this,
                    pdfFilePath, pageCount);
            try {
                // A reply that is not JSON or lacks "code" leaves result empty and ends in the
                // generic failure toast.
                JSONObject obj = new JSONObject(strocredjson);
                result = obj.getString("code");
                if (result.equals("ok_reqpdflayout")) {
                    MANServiceProvider.getService().getMANAnalytics().getDefaultTracker().send(
                            (new MANHitBuilders.MANCustomHitBuilder("ocrpdfdoc")).build());

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
                    String timestamp = sdf.format(new Date());
                    File fpathocr = DocScannerUtil.ensureOcrFileDir(PdfViewerActivity.this);
                    File fpathoffice = DocScannerUtil.ensureRecognizeDir(PdfViewerActivity.this);
                    // With a missing base directory the success code is returned but outputPath
                    // stays null, so no viewer opens.
                    if (fpathocr == null || fpathoffice == null) {
                        return result;
                    }

                    String baseFileName = DocScannerUtil.getFileNameWithoutExtension(pdfFilePath);
                    String pathOcr = fpathocr.getPath() + File.separator + baseFileName + timestamp;
                    File dirocr = new File(pathOcr);
                    boolean bocrsuccess = true;
                    if (!dirocr.exists()) {
                        bocrsuccess = dirocr.mkdir();
                    }
                    // Same base name and timestamp suffix as the pathOcr directory.
                    String pathOffice = fpathoffice.getPath() + File.separator + baseFileName + timestamp;
                    File diroffice = new File(pathOffice);
                    boolean bofficesuccess = true;
                    if (!diroffice.exists()) {
                        bofficesuccess = diroffice.mkdir();
                    }

                    BufferedOutputStream fos = null;
                    // If either directory could not be created nothing is written, yet the success
                    // code is still returned.
                    if (bocrsuccess && bofficesuccess) {
                        if (obj.has("Data")) {
                            try {
                                String encodedData = obj.getString("Data");
                                byte[] buffer = Base64.decode(encodedData, Base64.DEFAULT);
                                // Assigned before the stream opens, so a failed write still leaves
                                // the path set.
                                outputPath = pathOcr + File.separator + baseFileName + ".docx";
                                fos = new BufferedOutputStream(new FileOutputStream(new File(outputPath)));
                                fos.write(buffer);
                                fos.flush();
                                fos.close();
                            } catch (IOException ex) {
                                TLogService.loge("docscanner", TAG, ex);
                            } catch (Exception e) {
                                TLogService.loge("docscanner", TAG, e);
                            }
                        }

                        if (obj.has("Layout")) {
                            // Unlike the table task this call is outside the inner try, so a
                            // "Layout" value that is not an array jumps to the outer JSONException
                            // catch with result already set to the success code, and the .docx
                            // viewer may still open.
                            JSONArray arLayout = obj.getJSONArray("Layout");
                            ArrayList<String> arrayList = new ArrayList<String>();
                            int nsize = arLayout.length();
                            // All random names are generated before any file is written, so the
                            // .doclayout file, the .jpg image and the ScannedFile for index i share
                            // one base name.
                            for (int i = 0; i < nsize; i++) {
                                arrayList.add(DocScannerUtil.randomString(10));
                            }

                            try {
                                // Loops to arLayout.length(), the same value as nsize.
                                for (int i = 0; i < arLayout.length(); i++) {
                                    String layout = arLayout.getString(i);

                                    String fileName = pathOffice + File.separator + arrayList.get(i) + ".doclayout";
                                    // Written with the platform default charset, UTF-8 on Android.
                                    BufferedWriter bw = new BufferedWriter(new FileWriter(fileName));
                                    bw.write(layout);
                                    bw.close();
                                }

                                // The source PDF is handed to copyFile along with the timestamped
                                // pathOcr directory before any page is rendered.
                                DocScannerUtil.copyFile(new File(pdfFilePath), new File(pathOcr));
                                FileSource pdfPrintDocSource = new FileSource(new File(pdfFilePath));
                                PdfiumCore pdfiumCore = new PdfiumCore(PdfViewerActivity.this);
                                // A second copy of the document with its own PdfiumCore, separate
                                // from the viewer's, opened with no password.
                                PdfDocument pdfDoc = pdfPrintDocSource.createDocument(PdfViewerActivity.this, pdfiumCore, null);
                                String jpgPath = pathOcr + File.separator + baseFileName + ".jpg";
                                // The thumbnail lands in pathOcr, named after the PDF, beside the
                                // .docx file.
                                renderThumbnail(pdfiumCore, pdfDoc, jpgPath);

                                int pagecount = pdfiumCore.getPageCount(pdfDoc);
                                // A single layout is rendered from the page currently shown
                                for (int n = 0; nsize == 1 && n < 1; ) {
                                    jpgPath = pathOffice + File.separator + arrayList.get(n) +
                                            ".jpg";
                                    // Renders the page the user was viewing, so a single-entry
                                    // reply maps to it.
                                    renderPage(pdfiumCore, pdfDoc, currentPage, jpgPath);
                                    n++;
                                }

                                // With several layout entries, each document page n that has an
                                // entry is rendered to the image named by the nth random name,
                                // pairing page n with layout entry n.
                                for (int n = 0; nsize != 1 && n < pagecount && n < nsize; ) {
                                    jpgPath = pathOffice + File.separator + arrayList.get(n) +
                                            ".jpg";
                                    // With more entries than pages, the extra names get layout
                                    // files but no image is written at their .jpg paths.
                                    renderPage(pdfiumCore, pdfDoc, n, jpgPath);
                                    n++;
                                }
                                // Skipped when anything above throws.
                                pdfiumCore.closeDocument(pdfDoc);
                            } catch (IOException ex) {
                                TLogService.loge("docscanner", TAG, ex);
                            } catch (Exception e) {
                                TLogService.loge("docscanner", TAG, e);
                            }

                            // Built outside the inner try, so items are registered even when
                            // writing or rendering failed partway and some paths may not exist.
                            ArrayList<ScannedFile> arocred = new ArrayList<ScannedFile>();
                            for (int i = 0; i < nsize; i++) {
                                String filepath = pathOffice + File.separator + arrayList.get(i) +
                                        ".doclayout";
                                String imagepath = pathOffice + File.separator + arrayList.get(i) +
                                        ".jpg";
                                // Each item is stamped to the minute.
                                SimpleDateFormat format = new SimpleDateFormat("yy-MM-dd.HH:mm");
                                String sdate = format.format(new Date());
                                ScannedFile item = new ScannedFile(imagepath, filepath,
                                        sdate, 0);
                                arocred.add(item);
                            }

                            // Every layout entry is added in one batch.
                            OcredItemManager.getInstance().addItems(arocred);
                        }
                    }
                }
            }
            catch (JSONException ex) {
                // Catches reply parsing and also a non-array "Layout", in which case the success
                // code already stored in result is kept.
                TLogService.loge("docscanner", TAG, ex);
            }

            return result;
        }

        protected void showResult (String result) {
            // The AsyncTask default here is empty, so this call changes nothing.
            super.onPostExecute(result);

            // Dismissed first so the spinner closes on every outcome.
            progressDialog.dismiss();
            if (result.equals("ok_reqpdflayout")) {
                if (outputPath != null && !outputPath.isEmpty()) {
                    Intent intent = new Intent(PdfViewerActivity.this, OcrViewOffice.class);
                    intent.putExtra("tbsreaderfilepath",
                            outputPath);
                    // Code 31 is the one onActivityResult forwards on RESULT_OK.
                    startActivityForResult(intent, 31);
                }
            }
            else if (result.equals("err_reqpdflayout_exceedmax")) {
                // Skipped while finishing, so no dialog is attached to a closing window.
                if (!isFinishing()) {
                    MemberDialogHelper.showMemberDialog(PdfViewerActivity.this, "PdfViewerActivity");
                }
            }
            else if (result.equals("err_usercancelled")) {

            }
            else {
                // Any code not matched below, including an empty result, gets the generic message.
                String errmsg = "识别文档失败";
                if (result.equals("err_reqpdflayout_invalidsign")) {
                    errmsg = "请求参数签名错误, 无效的请求参数, 请重新识别";
                }
                else if (result.equals("err_reqpdflayout_timeout")) {
                    errmsg = "请求服务超时, 请重新识别";
                }
                else if (result.equals("err_reqpdflayout_replayattack")) {
                    errmsg = "请求被认定为重复攻击, 拒接服务";
                }
                Toast toast = Toast.makeText(PdfViewerActivity.this,
                        errmsg, Toast.LENGTH_SHORT);
                if (toast != null) {
                    toast.setGravity(Gravity.CENTER,0, 0);
                    // The default toast view is a LinearLayout whose first child is the message
                    // TextView; its text is enlarged to 16. A toast without a view (targets of API
                    // 30 and later) is shown as it is.
                    LinearLayout linearLayout = (LinearLayout) toast.getView();
                    if (linearLayout != null) {
                        TextView messageTextView =
                                (TextView) linearLayout.getChildAt(0);
                        // Shown at 16 scaled pixels.
                        messageTextView.setTextSize(16);
                    }
                    try {
                        // A failure to show the toast is logged rather than thrown.
                        toast.show();
                    }
                    catch (RuntimeException ex) {
                        TLogService.loge("docscanner", TAG, ex);
                    }
                }
            }
        }
    }

    /**
     * Finishes without setting a result, so the caller receives RESULT_CANCELED.
     */
    protected class BackClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            finish();
        }
    }

    /**
     * Picks the task from the same requestsource extra that onActivityResult uses, so a tap and a
     * returning result start the same kind of recognition.
     */
    protected class RecognizeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Intent intent = getIntent();
            // Missing or unknown values start nothing.
            int nrequestsource = intent.getIntExtra("requestsource", 0);
            if (nrequestsource == 30) {
                new TableOcrTask(PdfViewerActivity.this).execute();
            } else if (nrequestsource == 31) {
                new DocOcrTask(PdfViewerActivity.this).execute();
            }
        }
    }

    /**
     * Passed to every TLogService.loge call together with the "docscanner" module name.
     */
    private static final String TAG = "PdfViewerActivity";
}
