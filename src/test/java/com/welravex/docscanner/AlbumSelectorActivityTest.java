/*
 * Drives the album picker against a fake media store and follows a picked picture on to
 * recognition. MediaStoreRows is registered under MediaStore's authority, and putImage writes a
 * small JPEG into the cache and inserts its row. album() loads three such pictures before building
 * the activity with a request source extra. The first test walks from the folder list to a
 * thumbnail pick, the preview, the crop screen and recognition, checking the shared ScanPageModel
 * and NativeBitmapRegistry singletons on the way. The second checks how selection badges renumber
 * and that leaving the preview notifies the model's observers.
 */
package com.welravex.docscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * Native graphics mode makes Bitmap, Canvas and JPEG compression do real pixel work, so the ruled
 * lines drawn in putImage are really in the files that recognition later reads.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumSelectorActivityTest extends ScreenTest {
    /** The device's media store: the images' rows as they are inserted. */
    public static class MediaStoreRows extends ContentProvider {
        /**
         * One cursor holds every inserted row in insertion order; it has only these three columns,
         * whatever projection a query asks for.
         */
        private final MatrixCursor rows = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATE_MODIFIED});

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Copies just the three columns out of the values, so any other key is dropped; it
            // returns the uri it was given rather than a uri for the new row.
            rows.addRow(new Object[]{values.get(MediaStore.Images.Media.DATA),
                    values.get(MediaStore.Images.Media.BUCKET_DISPLAY_NAME), values.get(MediaStore.Images.Media.DATE_MODIFIED)});
            return uri;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Selection and sort order are ignored, so any order or filtering the album shows is
            // its own; the same cursor is handed out each time and is rewound first, because an
            // earlier reader may have left it at the end.
            rows.moveToPosition(-1);
            return rows;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * Writes the picture to cacheDir/folder/name and inserts its row, so folder becomes the bucket
     * name and time becomes the modified date.
     */
    private void putImage(String folder, String name, long time) throws Exception {
        File file = new File(app.getCacheDir(), folder + "/" + name);
        // The folder does not exist for the first picture in it, and FileOutputStream cannot
        // create missing directories.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        // a white picture with a ruled table of 2 columns and 2 rows
        Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.drawColor(Color.WHITE);
        Paint ink = new Paint();
        ink.setStrokeWidth(3);
        // For i = 0, 1, 2 this draws vertical lines at x = 100, 200, 300 spanning y 50 to 250, and
        // horizontal lines at y = 50, 150, 250 spanning x 100 to 300: two by two cells of 100 px
        // each.
        for (int i = 0; i <= 2; i++) {
            canvas.drawLine(100 + 100 * i, 50, 100 + 100 * i, 250, ink);
            canvas.drawLine(100, 50 + 100 * i, 300, 50 + 100 * i, ink);
        }
        picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getPath());
        values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, folder);
        values.put(MediaStore.Images.Media.DATE_MODIFIED, time);
        // Goes through the content resolver to MediaStoreRows, which album() registers before
        // calling this.
        app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** Clicks the view id of the list's row at position, the row itself for id 0. */
    private static void click(RecyclerView list, int position, int id) {
        // findViewHolderForAdapterPosition returns null for a row that has not been laid out, so
        // pending main-looper work runs before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        (id == 0 ? row : row.findViewById(id)).performClick();
    }

    /** The album opened for the request source on the pictures Camera/a.jpg, Docs/c.jpg and Camera/b.jpg. */
    private AlbumSelectorActivity album(int requestSource) throws Exception {
        // Must come before the inserts, which land in this provider, and before the activity is
        // built, since the activity reads its pictures from it.
        Robolectric.setupContentProvider(MediaStoreRows.class, MediaStore.AUTHORITY);
        // Camera gets the oldest (100) and the newest (200) picture, with Docs in between, so the
        // order within one folder can be checked.
        putImage("Camera", "a.jpg", 100);
        putImage("Docs", "c.jpg", 150);
        putImage("Camera", "b.jpg", 200);
        return Robolectric.buildActivity(AlbumSelectorActivity.class,
                new Intent().putExtra("requestsource", requestSource)).setup().get();
    }

    @Test
    public void picksImageOfFolderPreviewsImportsAndRecognisesIt() throws Exception {
        // Runs AsyncTask bodies on the calling thread, so loading and recognition finish inside
        // each click and idle call.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AlbumSelectorActivity album = album(30);
        RecyclerView folders = (RecyclerView) album.findViewById(R.id.album_rv_folder);
        // The folder list has three rows for two folders, and the model starts with all three
        // pictures.
        assertEquals(3, folders.getAdapter().getItemCount());
        assertEquals(3, ScanPageModel.getInstance().getPages().size());

        // the folder "Camera", newest first
        click(album, R.id.album_foldername);
        // Row 1 is Camera; choosing it narrows the model to b.jpg (time 200) followed by a.jpg
        // (time 100), which is why a.jpg is at index 1.
        click(folders, 1, 0);
        assertEquals("Camera", text(album, R.id.album_foldername));
        assertEquals(2, ScanPageModel.getInstance().getPages().size());
        assertTrue(ScanPageModel.getInstance().getPages().get(1).getPath().endsWith("/Camera/a.jpg"));
        // Position 1 of the narrowed thumbnails is a.jpg; ticking its select mark makes the count
        // in the import label 1.
        click((RecyclerView) album.findViewById(R.id.album_rv_thumb), 1, R.id.tv_select_v);
        assertEquals("导入(1)", text(album, R.id.album_tvimport));

        // The preview shows only the picks: its preview extra is true, and its title reads 1/1 for
        // one picture of one.
        click(album, R.id.album_tvpreview);
        AlbumPreviewActivity preview = follow(album, AlbumPreviewActivity.class);
        assertTrue(preview.getIntent().getBooleanExtra("preview", false));
        assertEquals("1/1", text(preview, R.id.tvtitle));
        // Importing from the preview starts the crop screen; the idle lets that start go through
        // before the intent is read.
        click(preview, R.id.prev_tvimport);
        shadowOf(Looper.getMainLooper()).idle();
        Intent crop = shadowOf(preview).getNextStartedActivity();
        assertEquals(ImageCropActivity.class.getName(), crop.getComponent().getClassName());
        // The request source given to the album reaches the crop screen unchanged.
        assertEquals(30, crop.getIntExtra("requestsource", 0));
        // The picture travels as an index into NativeBitmapRegistry rather than as pixels in the
        // intent; the holder's tag is the source file path.
        NativeBitmapHolder picture = NativeBitmapRegistry.getInstance().get(crop.getIntExtra("picindex", -1));
        assertTrue(picture.getTag().endsWith("/Camera/a.jpg"));
        // Handing the preview's result back to the album makes the album finish.
        returnResult(album, preview);
        assertTrue(album.isFinishing());

        // the crop screen recognises the whole picture: the table's 4 cells
        ImageCropActivity cropScreen = Robolectric.buildActivity(ImageCropActivity.class, crop).setup().get();
        // Lets work posted during the crop screen's setup run before its OCR button is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        click(cropScreen, R.id.crop_tvocr);
        shadowOf(Looper.getMainLooper()).idle();
        // Recognition leaves a .tblayout JSON file in the recognize directory; the test reads the
        // first one listed.
        File[] layouts = cropScreen.getExternalFilesDir("recognize").listFiles((dir, name) -> name.endsWith(".tblayout"));
        JSONObject layout = new JSONObject(new String(Files.readAllBytes(layouts[0].toPath()), "UTF-8"));
        // Four cells match the two by two table that putImage drew.
        assertEquals(4, layout.getJSONArray("TableDetections").getJSONObject(0).getJSONArray("Cells").length());
    }

    /**
     * Reads the number shown on a thumbnail's selection badge, after idling for the same reason as
     * click.
     */
    private static String badge(RecyclerView thumbs, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        View row = thumbs.findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) row.findViewById(R.id.tv_select)).getText().toString();
    }

    @Test
    public void numberedPicksShowTheirNewNumbersAndThePreviewsBackKeyTellsTheModel() throws Exception {
        AlbumSelectorActivity album = album(50);
        RecyclerView thumbs = (RecyclerView) album.findViewById(R.id.album_rv_thumb);
        // Picks all three thumbnails in order, so their badges read 1, 2 and 3.
        for (int i = 0; i < 3; i++) {
            click(thumbs, i, R.id.tv_select_v);
        }
        // Unpicking the first empties its badge, and the two that are still picked move down to 1
        // and 2.
        click(thumbs, 0, R.id.tv_select_v);
        assertEquals("", badge(thumbs, 0));
        assertEquals("1", badge(thumbs, 1));
        assertEquals("2", badge(thumbs, 2));
        // the live list given back keeps its pages
        ScanPageModel.getInstance().setPages(ScanPageModel.getInstance().getPages());
        assertEquals(3, ScanPageModel.getInstance().getPages().size());

        // A lambda can only capture effectively final locals, so the one-element array is what
        // lets the observer record that it was called.
        boolean[] told = new boolean[1];
        ScanPageModel.getInstance().addObserver((model, arg) -> told[0] = true);
        // Tapping the picture itself, not its select mark, opens the preview at that thumbnail.
        click(thumbs, 1, R.id.iv_thumb);
        AlbumPreviewActivity preview = follow(album, AlbumPreviewActivity.class);
        click(preview, R.id.tvselectedtitle);
        // The back key is sent straight to the activity; by then at least one observer
        // notification must have happened.
        preview.onBackPressed();
        assertTrue(told[0]);
    }
}
