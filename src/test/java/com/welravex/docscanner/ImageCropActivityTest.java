/*
 * Runs the crop screen on a picture handed over through NativeBitmapRegistry, as the camera and
 * album screens do. openCrop draws a ruled table, stores it in a holder, registers the holder and
 * builds the activity with its index and a request source. cropAndRecognise places the four crop
 * corners in the displayed bitmap's scale, presses the OCR button and returns whatever activity
 * was started. The tests read the files written under the recognize and ocrfile external
 * directories, check the registry after the screen is destroyed, and count recognitions until the
 * member dialog appears.
 */
package com.welravex.docscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.util.Base64;
import android.view.MotionEvent;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageCropActivityTest extends ScreenTest {
    /**
     * Kept so the test can drive the screen through pause, stop and destroy.
     */
    private ActivityController<ImageCropActivity> controller;
    private ImageCropActivity activity;

    @Before
    public void runTasksInline() {
        // Runs AsyncTask bodies on the calling thread, so each recognition has finished by the
        // time the click returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** A white 400x300 picture with a table of 3 columns and 2 rows drawn at (100,50)-(340,230). */
    private void openCrop(int requestSource) {
        Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.drawColor(Color.WHITE);
        Paint ink = new Paint();
        ink.setStrokeWidth(3);
        // x = 100, 180, 260, 340 gives four vertical lines and y = 50, 140, 230 gives three
        // horizontal ones: three columns 80 px wide and two rows 90 px high, six cells in all.
        for (int x = 100; x <= 340; x += 80) {
            canvas.drawLine(x, 50, x, 230, ink);
        }
        for (int y = 50; y <= 230; y += 90) {
            canvas.drawLine(100, y, 340, y, ink);
        }
        // The holder's tag is the path that output file names are built from, as the page prefix
        // in the first test shows.
        NativeBitmapHolder holder = new NativeBitmapHolder("/sdcard/DCIM/page.jpg");
        holder.store(1, picture);
        Intent intent = new Intent(app, ImageCropActivity.class)
                .putExtra("picindex", NativeBitmapRegistry.getInstance().register(holder))
                .putExtra("requestsource", requestSource);
        // The intent carries only the registry index; the idle lets the screen load and show the
        // picture.
        controller = Robolectric.buildActivity(ImageCropActivity.class, intent).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Crops to (90,40)-(350,240) of the picture and recognises it; the result viewer's intent. */
    private Intent cropAndRecognise() {
        ImageView image = (ImageView) activity.findViewById(R.id.crop_image);
        // The crop view works in the displayed bitmap's pixels, so picture coordinates are scaled;
        // if that bitmap is 200 px wide, the scale is 0.5 and the corner (90,40) becomes (45,20).
        float scale = ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() / 400f;
        ((CropView) activity.findViewById(R.id.cropview)).setCropPoint(new float[]{
                90 * scale, 40 * scale, 350 * scale, 40 * scale, 90 * scale, 240 * scale, 350 * scale, 240 * scale});
        click(activity, R.id.crop_tvocr);
        shadowOf(Looper.getMainLooper()).idle();
        // Gives null when nothing was started, which the allowance test relies on.
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Fails unless exactly one file in dir has the extension.
     */
    private static File only(File dir, String extension) {
        File[] files = dir.listFiles((d, name) -> name.endsWith(extension));
        assertEquals(1, files.length);
        return files[0];
    }

    @Test
    public void tableIsCroppedRecognisedAndShown() throws Exception {
        openCrop(30);
        // Registered after the crop screen's own holder, to show that destroying the screen
        // releases only its own entry.
        NativeBitmapHolder later = new NativeBitmapHolder("/sdcard/DCIM/later.jpg");
        int laterIndex = NativeBitmapRegistry.getInstance().register(later);
        Intent viewer = cropAndRecognise();
        assertEquals(OcrViewOffice.class.getName(), viewer.getComponent().getClassName());
        File xlsx = only(activity.getExternalFilesDir("ocrfile"), ".xlsx");
        assertEquals(xlsx.getPath(), viewer.getStringExtra("tbsreaderfilepath"));
        // An xlsx file is a ZIP archive, and a ZIP archive begins with the letter P.
        assertEquals('P', Files.readAllBytes(xlsx.toPath())[0]);
        String name = xlsx.getName().replace(".xlsx", "");
        // The base name comes from page.jpg plus an 8-digit and a 6-digit stamp joined by an
        // underscore.
        assertTrue(name.matches("page\\d{8}_\\d{6}"));
        File recognize = activity.getExternalFilesDir("recognize");
        byte[] jpeg = Files.readAllBytes(new File(recognize, name + ".jpg").toPath());
        Bitmap page = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The crop spans 350 - 90 = 260 by 240 - 40 = 200 picture pixels, allowing 1 px either
        // way.
        assertEquals(260, page.getWidth(), 1);
        assertEquals(200, page.getHeight(), 1);
        JSONObject layout = new JSONObject(new String(Files.readAllBytes(new File(recognize, name + ".tblayout").toPath()), "UTF-8"));
        // Three columns by two rows give the six cells.
        assertEquals(6, layout.getJSONArray("TableDetections").getJSONObject(0).getJSONArray("Cells").length());

        // the viewer's OK closes the crop screen, which gives the picture back; a later handle stays
        shadowOf(activity).receiveResult(viewer, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
        // Taking the screen through to destroy is what removes its registry entry.
        controller.pause().stop().destroy();
        assertNull(NativeBitmapRegistry.getInstance().get(activity.getIntent().getIntExtra("picindex", -1)));
        assertSame(later, NativeBitmapRegistry.getInstance().get(laterIndex));
    }

    @Test
    public void aTouchBeforeThePictureIsShownIsLeftAlone() {
        // as the crop view stands until the picture is shown: no corners, no magnifier
        CropView bare = new CropView(app);
        // Returning false means the bare view did not consume the touch.
        assertFalse(bare.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 40, 40, 0)));
    }

    @Test
    public void documentIsRecognisedUntilTheAllowanceEnds() throws Exception {
        // Request source 31 produces a docx file and a Base64-encoded JSON .doclayout file,
        // instead of xlsx and .tblayout.
        openCrop(31);
        Intent viewer = cropAndRecognise();
        File docx = only(activity.getExternalFilesDir("ocrfile"), ".docx");
        assertEquals(docx.getPath(), viewer.getStringExtra("tbsreaderfilepath"));
        File doclayout = only(activity.getExternalFilesDir("recognize"), ".doclayout");
        new JSONObject(new String(Base64.decode(Files.readAllBytes(doclayout.toPath()), Base64.DEFAULT), "UTF-8"));
        // Together with the one above, these make five recognitions, i = 2 through 5 adding four.
        for (int i = 2; i <= 5; i++) {
            cropAndRecognise();
        }
        // past the day's allowance: no result, the member dialog
        assertEquals(null, cropAndRecognise());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
