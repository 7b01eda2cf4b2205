/*
 * Exercises the camera screen's controls against Robolectric's camera and sensor shadows. The
 * @Before method registers one back camera and an orientation sensor, builds the activity, and
 * takes the Camera from the camera view's private field so tests can check the Parameters the
 * screen sets. Tests cover flash cycling, the grid and level toggles with sensor listener
 * registration, the picture size menu, how the pager changes the request source passed on, and the
 * path from a taken picture to the crop screen.
 */
package com.welravex.docscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;

/**
 * Fixes the screen at 360 by 780 dp for every test except the pager test, which overrides the
 * height.
 */
@Config(qualifiers = "w360dp-h780dp")
public class CameraActivityTest extends ScreenTest {
    private CameraActivity activity;
    private Camera.Parameters parameters;

    @Before
    public void openCameraScreen() {
        // Camera 0 is a back camera whose sensor is turned 90 degrees; it has to be registered
        // before setup, since the camera view holds a Camera right after it.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        // Without an orientation sensor the level would have nothing to listen to in
        // gridAndLevelToggle.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        // The view keeps its Camera in a private field named camera, so reflection is the only way
        // to reach it.
        Camera camera = ReflectionHelpers.getField(activity.findViewById(R.id.camera), "camera");
        parameters = camera.getParameters();
    }

    @Test
    public void flashButtonCyclesModeAndIcon() {
        // The supported list is given as auto, on, off, torch, yet clicks go off to on, torch,
        // auto and back to off in four steps, so the order of the cycle is the screen's own.
        shadowOf(parameters).setSupportedFlashModes("auto", "on", "off", "torch");
        ImageButton flash = (ImageButton) activity.findViewById(R.id.camera_flash);
        assertEquals("off", parameters.getFlashMode());
        String[] modes = {"on", "torch", "auto", "off"};
        int[] icons = {R.drawable.ic_flash_on, R.drawable.ic_flash_torch, R.drawable.ic_flash_auto, R.drawable.ic_flash_off};
        for (int i = 0; i < modes.length; i++) {
            flash.performClick();
            assertEquals(modes[i], parameters.getFlashMode());
            // Checks the icon by the drawable resource it was created from.
            assertEquals(icons[i], shadowOf(flash.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void gridAndLevelToggle() {
        View grid = activity.findViewById(R.id.gridview);
        click(activity, R.id.camera_setting_grid);
        assertEquals(View.VISIBLE, grid.getVisibility());
        click(activity, R.id.camera_setting_grid);
        assertEquals(View.GONE, grid.getVisibility());

        View level = activity.findViewById(R.id.gradienterview);
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        // Showing the level registers exactly one sensor listener, and hiding it removes every
        // listener.
        click(activity, R.id.camera_setting_gradienter);
        assertEquals(View.VISIBLE, level.getVisibility());
        assertEquals(1, sensors.getListeners().size());
        click(activity, R.id.camera_setting_gradienter);
        assertEquals(View.GONE, level.getVisibility());
        assertTrue(sensors.getListeners().isEmpty());
    }

    @Test
    public void pictureSizeMenuSetsTheCamerasSize() {
        click(activity, R.id.camera_setting_picresolution);
        // The menu sits in a private field of the activity, so the test reads it by reflection.
        PopupMenu popup = ReflectionHelpers.getField(activity, "pictureSizeMenu");
        Menu menu = popup.getMenu();
        assertEquals(3, menu.size());
        // 320x240 is 76,800 pixels, which the title shows as 0M; the smallest size starts out
        // checked.
        assertEquals("0M(320x240)", menu.getItem(0).getTitle().toString());
        assertTrue(menu.getItem(0).isChecked());
        // Acts on the item with id 2, which is the third item here and sets an 800 by 600 picture
        // size.
        menu.performIdentifierAction(2, 0);
        assertTrue(menu.getItem(2).isChecked());
        assertEquals(800, parameters.getPictureSize().width);
        assertEquals(600, parameters.getPictureSize().height);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void pagerChoosesDocumentOrTable() {
        // Before any swipe, the photo button opens the album with request source 31.
        click(activity, R.id.camera_photo);
        Intent album = shadowOf(activity).getNextStartedActivity();
        assertEquals(AlbumSelectorActivity.class.getName(), album.getComponent().getClassName());
        assertEquals(31, album.getIntExtra("requestsource", 0));

        // the title row shows between the preview and the bottom toolbar
        View titles = activity.findViewById(R.id.Camera_indicator);
        // Confirms the title row lies within the window, so that the drag below starts on it.
        int[] at = new int[2];
        titles.getLocationInWindow(at);
        assertTrue(titles.getHeight() > 0);
        assertTrue(at[1] >= 0 && at[1] + titles.getHeight() <= activity.getWindow().getDecorView().getHeight());

        // a finger drags the titles from right to left
        int y = at[1] + titles.getHeight() / 2;
        // Goes down at x = 300, then makes ten moves 25 px left every 20 ms to reach x = 50 at 200
        // ms, and lifts at 220 ms: a 250 px swipe to the left.
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 300, y, 0));
        for (int i = 1; i <= 10; i++) {
            activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * i, MotionEvent.ACTION_MOVE, 300 - 25 * i, y, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 220, MotionEvent.ACTION_UP, 50, y, 0));
        // After the swipe, both the photo and the PDF buttons pass request source 30.
        click(activity, R.id.camera_photo);
        assertEquals(30, shadowOf(activity).getNextStartedActivity().getIntExtra("requestsource", 0));
        click(activity, R.id.camera_pdf);
        Intent pdf = shadowOf(activity).getNextStartedActivity();
        assertEquals(PdfFileListActivity.class.getName(), pdf.getComponent().getClassName());
        assertEquals(30, pdf.getIntExtra("requestsource", 0));
    }

    @Test
    public void pictureTakenOpensCropScreenWithIt() {
        // A blank 64 by 48 JPEG is enough, since only its size and file naming are checked.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // the device's part: the camera hands its JPEG to the view
        ((CameraView) activity.findViewById(R.id.camera)).onPictureTaken(jpeg.toByteArray(), null);
        // With no swipe, the crop screen gets request source 31.
        ImageCropActivity cropScreen = follow(activity, ImageCropActivity.class);
        assertEquals(31, cropScreen.getIntent().getIntExtra("requestsource", 0));
        NativeBitmapHolder picture = NativeBitmapRegistry.getInstance().get(cropScreen.getIntent().getIntExtra("picindex", -1));
        // The saved file is named docscan_ followed by 8 digits, an underscore, 6 digits and .jpg.
        assertTrue(picture.getTag().matches(".*/docscan_\\d{8}_\\d{6}\\.jpg"));
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap shown = ((BitmapDrawable) ((ImageView) cropScreen.findViewById(R.id.crop_image)).getDrawable()).getBitmap();
        // The shown bitmap may be scaled, but it keeps the 64:48 ratio (about 1.333) within 0.02.
        assertEquals(64f / 48, (float) shown.getWidth() / shown.getHeight(), 0.02f);
    }
}
