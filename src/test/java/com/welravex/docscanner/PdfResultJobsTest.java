/*
 * End-to-end tests of the PDF path: a two-page PDF, made with PDFBox, goes through the picker, the
 * viewer, recognition as a table or a document, the result screen, the history, edits in the
 * layout preview followed by re-recognition, and sharing. State passes between screens through
 * files in the app's recognize and ocrfile folders and through the SharedFileList singleton. await
 * drives the main looper with a moving clock while background recognition runs. drag converts page
 * fractions to screen points through the image matrix, so touches hit the same picture spot at any
 * zoom.
 */
package com.welravex.docscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.zip.ZipFile;

public class PdfResultJobsTest extends ScreenTest {
    /**
     * Request sources passed as requestsource, which come back as the request code of the started
     * screen.
     */
    private static final int TABLE = 30, DOC = 31;

    /** Two pages of 648 x 864 pt: a ruled table of 3 columns and 2 rows, then two text blocks. */
    private static File pdf(File dir, String name) throws IOException {
        // Creates folders such as DingTalk under external storage before writing.
        dir.mkdirs();
        File file = new File(dir, name);
        try (PDDocument pdf = new PDDocument()) {
            PDPage table = new PDPage(new PDRectangle(648, 864)), text = new PDPage(new PDRectangle(648, 864));
            pdf.addPage(table);
            pdf.addPage(text);
            try (PDPageContentStream c = new PDPageContentStream(pdf, table)) {
                c.setLineWidth(4);
                // PDF coordinates grow upward: four column lines make three columns, and three row
                // lines between y 612 and 792 make two rows near the top of the page. The 4 pt
                // width keeps the lines visible to recognition.
                for (int x : new int[]{72, 252, 432, 576}) {
                    c.moveTo(x, 612);
                    c.lineTo(x, 792);
                }
                for (int y : new int[]{612, 702, 792}) {
                    c.moveTo(72, y);
                    c.lineTo(576, y);
                }
                c.stroke();
            }
            try (PDPageContentStream c = new PDPageContentStream(pdf, text)) {
                // Two filled bars, 400 and 300 pt wide and 24 pt tall; the preview test expects
                // two text regions on this page.
                c.addRect(72, 700, 400, 24);
                c.addRect(72, 600, 300, 24);
                c.fill();
            }
            pdf.save(file);
        }
        return file;
    }

    /** Runs the main looper, its clock going on, until the condition holds. */
    private static void await(Callable<Boolean> condition) throws Exception {
        // At most 500 rounds, each advancing the looper clock by 100 ms and sleeping 20 ms so
        // background threads can progress. The final assertion fails the test if the condition
        // still does not hold.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }

    /**
     * One second of looper time lets posted work and animations finish.
     */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so this
        // needs a visible position.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String part(String zip, String name) throws IOException {
        // The "\A" delimiter makes the whole entry a single token.
        try (ZipFile file = new ZipFile(zip); Scanner in = new Scanner(file.getInputStream(file.getEntry(name)), "UTF-8")) {
            return in.useDelimiter("\\A").next();
        }
    }

    /** Paragraphs of the document outside its tables. */
    private static int paragraphs(String docx) throws IOException {
        // Removes tables without crossing lines, then counts "<w:p/>" markers. Splitting with
        // limit -1 keeps trailing empty pieces, so "a<w:p/>b<w:p/>" gives 3 pieces and a count of
        // 2.
        return part(docx, "word/document.xml").replaceAll("<w:tbl>.*?</w:tbl>", "").split("<w:p/>", -1).length - 1;
    }

    private PdfViewerActivity viewer(File pdf, int source) {
        return Robolectric.buildActivity(PdfViewerActivity.class, new Intent(app, PdfViewerActivity.class)
                .putExtra("pdffilepath", pdf.getPath()).putExtra("requestsource", source)).setup().get();
    }

    /** Recognises the viewer's PDF; returns the start of the result screen. */
    private static ShadowActivity.IntentForResult recognise(PdfViewerActivity viewer) throws Exception {
        // The started screen is taken and the queue cleared, so a later peek only sees starts made
        // after this call.
        click(viewer, R.id.tvocrpdf);
        await(() -> shadowOf(viewer).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult result = shadowOf(viewer).getNextStartedActivityForResult();
        shadowOf(viewer).clearNextStartedActivities();
        return result;
    }

    @Test
    public void pickerListsThePdfsOfTheScannedFoldersFiltersByFolderAndImportsTheChosenOne() throws Exception {
        // plan.pdf sits in the DingTalk folder; report.pdf sits in Downloads.
        File plan = pdf(new File(Environment.getExternalStorageDirectory(), "DingTalk"), "plan.pdf");
        File report = pdf(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "report.pdf");
        // the media store indexes the downloaded report too, and a PDF in a folder that is not scanned
        Robolectric.setupContentProvider(AlbumSelectorActivityTest.MediaStoreRows.class, MediaStore.AUTHORITY);
        for (String path : new String[]{report.getPath(), "/sdcard/Documents/notes.pdf"}) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Files.FileColumns.DATA, path);
            app.getContentResolver().insert(MediaStore.Files.getContentUri("external"), values);
        }
        PdfFileListActivity picker = Robolectric.buildActivity(PdfFileListActivity.class,
                new Intent(app, PdfFileListActivity.class).putExtra("requestsource", TABLE)).setup().get();
        RecyclerView files = picker.findViewById(R.id.pdf_rv_thumb);
        // The list is filled in the background.
        await(() -> files.getAdapter().getItemCount() == 3);
        assertEquals("全部", text(picker, R.id.tv_foldername));
        click(picker, R.id.pdf_tv_import);
        // Importing with nothing chosen only shows a toast.
        assertEquals("请先选择一个PDF文件再导入", ShadowToast.getTextOfLatestToast());

        click(picker, R.id.pdf_foldercmd);
        settle();
        RecyclerView folders = picker.findViewById(R.id.pdf_rv_folderselect);
        assertEquals(View.VISIBLE, folders.getVisibility());
        // the folders scanned: all, WeChat, QQ, DingTalk, Download, QQ browser
        row(folders, 3).performClick();
        settle();
        assertEquals("钉钉", text(picker, R.id.tv_foldername));
        assertEquals(View.GONE, folders.getVisibility());
        assertEquals(1, files.getAdapter().getItemCount());
        assertEquals("plan", ((TextView) row(files, 0).findViewById(R.id.tv_pdfname)).getText().toString());
        // The row's radio button chooses the file.
        row(files, 0).findViewById(R.id.rb_selfile).performClick();
        click(picker, R.id.pdf_tv_import);

        // The import opens the viewer for a result, using the source as the request code and
        // passing the chosen path. An OK result from it finishes the picker.
        ShadowActivity.IntentForResult viewer = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(TABLE, viewer.requestCode);
        assertEquals(TABLE, viewer.intent.getIntExtra("requestsource", 0));
        assertEquals(plan.getPath(), viewer.intent.getStringExtra("pdffilepath"));
        shadowOf(picker).receiveResult(viewer.intent, Activity.RESULT_OK, null);
        assertTrue(picker.isFinishing());
    }

    @Test
    public void viewerShowsThePdfRecognisesItAsTableAndAsDocumentAndOpensTheResult() throws Exception {
        File pdf = pdf(app.getCacheDir(), "report.pdf");
        PdfViewerActivity viewer = viewer(pdf, TABLE);
        PDFView view = viewer.findViewById(R.id.pdfView);
        assertEquals(2, view.getPageCount());
        assertNotNull(view.getDrawable());
        ShadowActivity.IntentForResult result = recognise(viewer);
        assertEquals(TABLE, result.requestCode);
        String xlsx = result.intent.getStringExtra("tbsreaderfilepath");
        File dir = new File(xlsx).getParentFile();
        // The result folder is named after the PDF and holds a picture and the spreadsheet.
        assertTrue(dir.getName().startsWith("report"));
        assertEquals("[report.jpg, report.xlsx]", Arrays.toString(sorted(dir.list())));
        // A1:C2 is the drawn table's three columns and two rows.
        assertTrue(part(xlsx, "xl/worksheets/sheet1.xml").contains("<dimension ref=\"A1:C2\"/>"));
        String[] pages = new File(DocScannerUtil.getRecognizeDirPath(app), dir.getName()).list();
        // Four entries for the PDF's two pages.
        assertEquals(4, pages.length);

        OcrViewOffice office = Robolectric.buildActivity(OcrViewOffice.class, result.intent).setup().get();
        assertEquals("report.xlsx", text(office, R.id.tv_filename));
        click(office, R.id.ocrview_backspace);
        // The result screen's answer goes back to the viewer, which then finishes.
        returnResult(viewer, office);
        assertTrue(viewer.isFinishing());

        // The same PDF recognised as a document yields a docx and a copy of the PDF, and the table
        // page shows up as a Word table.
        String docx = recognise(viewer(pdf, DOC)).intent.getStringExtra("tbsreaderfilepath");
        dir = new File(docx).getParentFile();
        assertEquals("[report.docx, report.jpg, report.pdf]", Arrays.toString(sorted(dir.list())));
        assertTrue(part(docx, "word/document.xml").contains("<w:tbl>"));
    }

    @Test
    public void pastTheDailyAllowanceTheViewerOffersMembershipInstead() throws Exception {
        File pdf = pdf(app.getCacheDir(), "report.pdf");
        // Five table detections use up the daily allowance that the dialog below mentions.
        for (int i = 0; i < 5; i++) {
            OcreJniLib.detectpdftable(app, pdf.getPath(), 2);
        }
        PdfViewerActivity viewer = viewer(pdf, DOC);
        click(viewer, R.id.tvocrpdf);
        await(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tvcontent) != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.tvcontent)).getText().toString().contains("每天最多5次识别"));
        dialog.findViewById(R.id.bnopenmember).performClick();
        // Choosing membership starts a screen with request code 18, and no result file is written.
        assertEquals(18, shadowOf(viewer).getNextStartedActivityForResult().requestCode);
        assertEquals(0, new File(DocScannerUtil.getOcrFileDirPath(app)).list().length);
    }

    @Test
    public void aFileThatIsNoPdfIsReportedInAToast() throws Exception {
        // An empty file with a .pdf name.
        File broken = new File(app.getCacheDir(), "broken.pdf");
        assertTrue(broken.createNewFile());
        PdfViewerActivity viewer = viewer(broken, TABLE);
        click(viewer, R.id.tvocrpdf);
        await(() -> "识别文档失败".equals(ShadowToast.getTextOfLatestToast()));
        // After the failure toast the viewer stays open.
        assertFalse(viewer.isFinishing());
    }

    @Test
    public void historyListsBothKindsOfResultOpensOneSelectsAllAndDeletes() throws Exception {
        String xlsx = recognise(viewer(pdf(app.getCacheDir(), "report.pdf"), TABLE)).intent.getStringExtra("tbsreaderfilepath");
        // a picture recognised as a document: its result in ocrfile, its picture and layout in recognize
        File docx = new File(DocScannerUtil.getOcrFileDirPath(app), "photo.docx");
        File recognize = new File(DocScannerUtil.getRecognizeDirPath(app));
        // Empty files are enough for the history to list a document result.
        for (File f : new File[]{docx, new File(recognize, "photo.jpg"), new File(recognize, "photo.doclayout")}) {
            assertTrue(f.createNewFile());
        }

        ActivityController<OfficeHistoryActivity> controller = Robolectric.buildActivity(OfficeHistoryActivity.class).setup();
        OfficeHistoryActivity history = controller.get();
        RecyclerView list = history.findViewById(R.id.rv_excellist);
        settle();
        // The PDF result is listed before the photo's result.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("report.xlsx", ((TextView) row(list, 0).findViewById(R.id.text_excelname)).getText().toString());
        assertEquals("photo.docx", ((TextView) row(list, 1).findViewById(R.id.text_excelname)).getText().toString());

        row(list, 1).performClick();
        Intent open = shadowOf(history).getNextStartedActivity();
        assertEquals(OcrViewOffice.class.getName(), open.getComponent().getClassName());
        assertEquals(docx.getPath(), open.getStringExtra("tbsreaderfilepath"));
        // the PDF result's picture opens its pages in the layout preview
        row(list, 0).findViewById(R.id.iv_additem).performClick();
        Intent preview = shadowOf(history).getNextStartedActivity();
        assertEquals(xlsx, preview.getStringExtra("ocrofficepath"));
        // Opening from the picture fills the shared list with the two pages; the first item's path
        // is a .tblayout file.
        assertEquals(2, SharedFileList.getInstance().getItems().size());
        assertTrue(SharedFileList.getInstance().getItems().get(0).getFilePath().endsWith(".tblayout"));
        // After a stop and restart the list still holds two items, now with the spreadsheet's path
        // first.
        controller.pause().stop().restart().start().resume();
        assertEquals(2, SharedFileList.getInstance().getItems().size());
        assertEquals(xlsx, SharedFileList.getInstance().getItems().get(0).getFilePath());
        // the live list given back keeps its items
        SharedFileList.getInstance().setItems(SharedFileList.getInstance().getItems());
        assertEquals(2, SharedFileList.getInstance().getItems().size());

        // Select mode, then select all, reports "已选择2项". Deleting removes the PDF result folder,
        // the recognize entries and the docx, then shows the empty hint and hides the select bar.
        click(history, R.id.history_select);
        click(history, R.id.history_selectall);
        assertEquals("已选择2项", text(history, R.id.history_selectcount));
        click(history, R.id.history_delete);
        settle();
        assertFalse(new File(xlsx).getParentFile().exists());
        assertEquals(0, recognize.list().length);
        assertFalse(docx.exists());
        assertEquals(View.VISIBLE, history.findViewById(R.id.tvnofileshint).getVisibility());
        assertEquals(View.GONE, history.findViewById(R.id.history_selectbar).getVisibility());
    }

    /** The pages of the history's first result, opened from its picture. */
    private OfficeImagePreviewActivity preview() {
        // Opens the history's first row from its picture and follows the screen that starts.
        OfficeHistoryActivity history = Robolectric.buildActivity(OfficeHistoryActivity.class).setup().get();
        settle();
        row(history.findViewById(R.id.rv_excellist), 0).findViewById(R.id.iv_additem).performClick();
        return follow(history, OfficeImagePreviewActivity.class);
    }

    /** Page n of the preview once its layout overlay is loaded. */
    private static View page(OfficeImagePreviewActivity preview, int n) throws Exception {
        // Pages are found by their index tag; the wait ends once the layout overlay is attached
        // and the picture has a drawable.
        View page = preview.findViewById(R.id.vp_previewofficeimage).findViewWithTag(String.valueOf(n));
        await(() -> page.getTag(R.id.tag_layoutview) != null
                && ((TouchImageView) page.findViewById(R.id.iv_image_item)).getDrawable() != null);
        return page;
    }

    /** Where the point (fx, fy) of the page, in fractions of its size, shows on the screen. */
    private static float[] onScreen(View page, float fx, float fy) {
        TouchImageView image = page.findViewById(R.id.iv_image_item);
        // The fractions are scaled to the drawable's intrinsic size, and the image matrix maps
        // them to view coordinates. For example, fx 0.25 of a 1000-wide drawable is 250 before
        // mapping.
        float[] p = {fx * image.getDrawable().getIntrinsicWidth(), fy * image.getDrawable().getIntrinsicHeight()};
        image.getImageMatrix().mapPoints(p);
        return p;
    }

    private static void drag(View page, float fx0, float fy0, float fx1, float fy1) {
        float[] from = onScreen(page, fx0, fy0), to = onScreen(page, fx1, fy1);
        // The events go straight to the overlay, which takes them in view coordinates.
        View overlay = page.findViewById(R.id.ocrlayoutview);
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from[0], from[1], 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, to[0], to[1], 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, to[0], to[1], 0));
    }

    private static float scale(TouchImageView image) {
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        // MSCALE_X of the image matrix is the current zoom.
        return values[Matrix.MSCALE_X];
    }

    /**
     * One pointer per y value, all at the same x, with ids 0 to n - 1, pressure 1 and a
     * touchscreen source.
     */
    private static MotionEvent fingers(int action, float x, float... ys) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[ys.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ys.length];
        for (int i = 0; i < ys.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = x;
            coords[i].y = ys[i];
            coords[i].pressure = 1;
        }
        return MotionEvent.obtain(0, 0, action, ys.length, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /** Two fingers, one above the other across the middle of the view, spread from one distance to another. */
    private static void pinch(View view, int from, int to) {
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        // Puts pointer index 1 into the action's index bits so the second finger goes down and up.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        view.dispatchTouchEvent(fingers(MotionEvent.ACTION_DOWN, x, y - from / 2f));
        view.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | second, x, y - from / 2f, y + from / 2f));
        // The distance grows in steps of 20; a pinch from 200 to 400 sends 11 moves.
        for (int d = from; d <= to; d += 20) {
            view.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, x, y - d / 2f, y + d / 2f));
        }
        view.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_UP | second, x, y - to / 2f, y + to / 2f));
        view.dispatchTouchEvent(fingers(MotionEvent.ACTION_UP, x, y - to / 2f));
    }

    /** The column lines of the page's table. */
    private static int lines(View page) {
        // Counts the vertical line groups of the first cell.
        return ((OcrLayoutView) page.findViewById(R.id.ocrlayoutview)).exportTextLayout().getCells().get(0).getVerticalLines().size();
    }

    private static void answer(int button) throws Exception {
        // Waits until the latest dialog is showing with the button visible. Each call answers the
        // dialog shown at that moment, so two calls answer two dialogs in turn.
        await(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ShadowAlertDialog.getLatestAlertDialog().getButton(button).getVisibility() == View.VISIBLE);
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        settle();
    }

    @Test
    public void layoutPreviewPagesThroughADocumentAndReRecognitionReflectsAnAddedTextRegion() throws Exception {
        recognise(viewer(pdf(app.getCacheDir(), "report.pdf"), DOC));
        OfficeImagePreviewActivity preview = preview();
        String docx = preview.getIntent().getStringExtra("ocrofficepath");
        // The count before the edit, compared with the count after re-recognition.
        int paragraphs = paragraphs(docx);
        assertEquals("1/2", text(preview, R.id.tvtitle));
        View first = page(preview, 0);
        CameraViewPager pager = preview.findViewById(R.id.vp_previewofficeimage);
        pager.setCurrentItem(1);
        assertEquals("2/2", text(preview, R.id.tvtitle));
        page(preview, 1);
        // the pages come in no set order: edit the one with the two text blocks
        if (((OcrLayoutView) first.findViewById(R.id.ocrlayoutview)).exportLayout().regions.size() == 2) {
            pager.setCurrentItem(0);
        }
        View page = page(preview, pager.getCurrentItem());
        OcrLayoutView overlay = page.findViewById(R.id.ocrlayoutview);
        assertEquals(2, overlay.exportLayout().regions.size());

        click(preview, R.id.history_editlayoutcmd);
        assertEquals(View.VISIBLE, preview.findViewById(R.id.editlayout_bottoolbar).getVisibility());
        // the table tool, chosen and chosen again, is off again
        click(preview, R.id.addtableregion);
        click(preview, R.id.addtableregion);
        drag(page, 0.2f, 0.7f, 0.6f, 0.8f);
        assertEquals(2, overlay.exportLayout().regions.size());
        click(preview, R.id.addtextregion);
        drag(page, 0.2f, 0.7f, 0.6f, 0.8f);
        assertEquals(3, overlay.exportLayout().regions.size());
        // cancelling the save restores the regions and leaves the document toolbar
        click(preview, R.id.tvfinish);
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(2, overlay.exportLayout().regions.size());
        assertEquals(View.GONE, preview.findViewById(R.id.editlayout_bottoolbar).getVisibility());
        assertEquals(View.VISIBLE, preview.findViewById(R.id.prevoffice_bottombar).getVisibility());

        // two fingers spread apart zoom the picture in, and the regions with it
        TouchImageView image = page.findViewById(R.id.iv_image_item);
        // The fit-to-screen zoom before the pinch; spreading from 200 to 400 px must raise it past
        // 1.5 times.
        float fit = scale(image);
        pinch(page, 200, 400);
        assertTrue(scale(image) > 1.5 * fit);
        click(preview, R.id.history_editlayoutcmd);
        click(preview, R.id.addtextregion);
        drag(page, 0.2f, 0.7f, 0.6f, 0.8f);
        // inJustDecodeBounds reads only the thumbnail's size. The new region's left and bottom, in
        // picture pixels, must fall within 3 of 0.2 of its width and 0.8 of its height, which
        // shows touches are mapped through the zoom.
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(SharedFileList.getInstance().getItems().get(pager.getCurrentItem()).getThumbnailPath(), size);
        Rect added = overlay.exportLayout().regions.get(2).bounds;
        assertEquals(0.2 * size.outWidth, added.left, 3);
        assertEquals(0.8 * size.outHeight, added.bottom, 3);
        click(preview, R.id.tvfinish);
        // Two confirmations lead to re-recognition, which opens the same docx with one more
        // counted paragraph.
        answer(AlertDialog.BUTTON_POSITIVE);
        answer(AlertDialog.BUTTON_POSITIVE);
        await(() -> shadowOf(preview).peekNextStartedActivity() != null);
        assertEquals(docx, shadowOf(preview).getNextStartedActivity().getStringExtra("tbsreaderfilepath"));
        assertEquals(paragraphs + 1, paragraphs(docx));
    }

    @Test
    public void layoutPreviewEditsTableLinesAndReRecognitionReflectsAnAddedColumn() throws Exception {
        recognise(viewer(pdf(app.getCacheDir(), "report.pdf"), TABLE));
        OfficeImagePreviewActivity preview = preview();
        String xlsx = preview.getIntent().getStringExtra("ocrofficepath");
        // edit the page with the ruled table, its four column lines found
        View page = page(preview, 0);
        // The ruled page has four column lines, at x 72, 252, 432 and 576 pt.
        if (lines(page) != 4) {
            ((CameraViewPager) preview.findViewById(R.id.vp_previewofficeimage)).setCurrentItem(1);
            page = page(preview, 1);
        }
        assertEquals(4, lines(page));
        click(preview, R.id.history_editlayoutcmd);
        assertEquals(View.VISIBLE, preview.findViewById(R.id.edittblayout_bottoolbar).getVisibility());
        click(preview, R.id.add_verline);
        // a tap in the middle of the table's first cell
        drag(page, 0.25f, 0.14f, 0.25f, 0.14f);
        assertEquals(5, lines(page));
        click(preview, R.id.exittbedit);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, preview.findViewById(R.id.prevoffice_bottombar).getVisibility());

        click(preview, R.id.tvfinish);
        answer(AlertDialog.BUTTON_POSITIVE);
        answer(AlertDialog.BUTTON_POSITIVE);
        await(() -> shadowOf(preview).peekNextStartedActivity() != null);
        assertEquals(xlsx, shadowOf(preview).getNextStartedActivity().getStringExtra("tbsreaderfilepath"));
        int ruled = ((CameraViewPager) preview.findViewById(R.id.vp_previewofficeimage)).getCurrentItem();
        // The sheet number follows the page; A1:D2 shows four columns after the added line.
        assertTrue(part(xlsx, "xl/worksheets/sheet" + (ruled + 1) + ".xml").contains("<dimension ref=\"A1:D2\"/>"));
        // opened again, the page shows the saved lines
        OfficeImagePreviewActivity again = preview();
        ((CameraViewPager) again.findViewById(R.id.vp_previewofficeimage)).setCurrentItem(ruled);
        assertEquals(5, lines(page(again, ruled)));
    }

    @Test
    public void resultIsOpenedSharedAndMailedThroughTheFileProvider() throws Exception {
        // A file in the app's ocrfile folder, shared through the file provider's content URI
        // below.
        File xlsx = new File(DocScannerUtil.ensureOcrFileDir(app), "photo.xlsx");
        assertTrue(xlsx.createNewFile());
        Uri uri = Uri.parse("content://com.welravex.docscanner.selfupdate.fileprovider/ocrfile/photo.xlsx");
        OcrViewOffice office = Robolectric.buildActivity(OcrViewOffice.class,
                new Intent(app, OcrViewOffice.class).putExtra("tbsreaderfilepath", xlsx.getPath())).setup().get();
        assertEquals("photo.xlsx", text(office, R.id.tv_filename));
        click(office, R.id.bn_openfile);
        Intent open = shadowOf(office).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(uri, open.getData());
        // The spreadsheet MIME type for .xlsx.
        assertEquals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", open.getType());
        click(office, R.id.bn_sharefile);
        // Sharing starts a chooser; its EXTRA_INTENT holds the send intent.
        Intent share = shadowOf(office).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(uri, share.getParcelableExtra(Intent.EXTRA_STREAM));

        // from the layout preview's menu, by e-mail through the mail app on the phone
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.tencent.androidqqmail";
        mail.activityInfo.name = "com.tencent.qqmail.launcher.third.LaunchComposeMail";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType(app.getContentResolver().getType(uri)), mail);
        SharedFileList.getInstance().setItems(new ArrayList<>(Arrays.asList(new ScannedFile("", xlsx.getPath(), "", 1))));
        OfficeImagePreviewActivity preview = Robolectric.buildActivity(OfficeImagePreviewActivity.class).setup().get();
        click(preview, R.id.history_sharecmd);
        // The popup menu is a private field, reached through reflection.
        Field menu = OfficeImagePreviewActivity.class.getDeclaredField("popupMenu");
        menu.setAccessible(true);
        ((PopupMenu) menu.get(preview)).getMenu().performIdentifierAction(R.id.emailfile, 0);
        Intent email = shadowOf(preview).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.tencent.androidqqmail", email.getPackage());
        assertEquals(uri, email.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /**
     * Sorts in place and returns the same array, so listings compare in a fixed order.
     */
    private static String[] sorted(String[] names) {
        Arrays.sort(names);
        return names;
    }
}
