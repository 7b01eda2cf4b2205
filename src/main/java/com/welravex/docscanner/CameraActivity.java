/*
 * Runs a full-screen document camera screen with a 4:3 preview sized from the screen width; the
 * leftover height goes to the bottom toolbar. Each capture's JPEG bytes are decoded into a Bitmap,
 * wrapped in a NativeBitmapHolder and registered with NativeBitmapRegistry. The index the registry
 * returns is then passed to ImageCropActivity along with a request-source code picked from the
 * selected pager page. currentPage is written only by PagerChangeListener and read by the capture
 * callback and the album and PDF listeners to pick that code. The camera starts in onResume and
 * stops in onPause and onDestroy, and the tilt sensor listens only while the gradienter overlay is
 * shown.
 */
package com.welravex.docscanner;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.PopupMenu;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.ha.adapter.service.tlog.TLogService;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.SortedSet;

public class CameraActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback
{
    /**
     * flashModes and flashIconResIds are both indexed by flashModeIndex, so they must keep the
     * same length and order: entry i of one pairs with entry i of the other.
     */
    private static final int[] flashModes = {3, 0, 1, 2};
    private static final int[] flashIconResIds = {
            R.drawable.ic_flash_auto,
            R.drawable.ic_flash_off,
            R.drawable.ic_flash_on,
            R.drawable.ic_flash_torch
    };
    private static final int[] credentialTitleResIds = {
            R.string.creden_identitycard,
            R.string.creden_household,
            R.string.creden_passport,
            R.string.creden_drivinglicence,
            R.string.creden_vehiclelicence,
            R.string.creden_company,
            R.string.creden_bankcard
    };
    private static final int[] credentialIndexes = {0, 1, 2, 3, 4, 5, 6};
    // View members
    private CameraView cameraView;
    private LinearLayout settingToolbar;
    private ImageButton flashButton;
    private ImageButton pdfButton;
    private TextView thumbNumberText;
    private ImageButton photoButton;
    private ImageButton cancelButton;
    private GridView gridView;
    private GradienterView gradienterView;
    private CameraViewHint cameraViewHint;
    private CameraViewPager cameraPager;
    private TitlePageIndicator pageIndicator;
    private ImageView thumbImage;
    private LinearLayout thumbLayout;
    private PopupMenu pictureSizeMenu;

    // State members
    private int flashModeIndex = 1;
    /**
     * Toggled by GridToggleListener; starts hidden.
     */
    private boolean gridVisible = false;
    /**
     * Read in onResume and onPause as well as the toggle, so the sensor listener is registered
     * only while the overlay is visible and the activity is in the foreground.
     */
    private boolean gradienterVisible = false;

    // camera properties
    private Rect previewRect;
    /**
     * Filled from DisplayMetrics in onCreate and used to size the preview, the bottom toolbar and
     * the grid rectangle.
     */
    private int screenWidth;
    private int screenHeight;

    /**
     * Tested and shut down in onDestroy; the shown code never assigns it, so that branch runs only
     * if something else sets it.
     */
    private Handler backgroundHandler;

    private SensorTiltListener gradienterSensor;
    private TitlePagerAdapter pagerAdapter;
    private int photoLimit = 3;
    /**
     * Filled by PictureSizeClickListener in menu order, so a menu item id is used as an index into
     * this list.
     */
    private ArrayList<Resolution> pictureSizes = new ArrayList<Resolution>();
    /**
     * Menu item id of the chosen picture size; starts at 0, so the first size in the set's
     * iteration order is checked when the menu first opens.
     */
    private int selectedSizeIndex;
    /**
     * Pager position (0 or 1), kept in step by PagerChangeListener and used to choose the
     * request-source code sent to the next activity.
     */
    private int currentPage;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this and the fullscreen
        // flags come before the layout is inflated.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        setContentView(R.layout.activity_camera_main);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        this.screenWidth = dm.widthPixels;
        this.screenHeight = dm.heightPixels;
        int toolbarHeight = (int) getResources().getDimension(R.dimen.camera_toolbar_height);
        int pageIndicatorHeight = (int) getResources().getDimension(R.dimen.camera_indicator_height);
        // The preview is 4:3 in portrait, so its height is four thirds of the width; for example,
        // a width of 1080 gives 1440.
        int previewHeight = (int) ((float) this.screenWidth  * 4.0f / 3.0f);
        // The bottom toolbar gets whatever height is left: with screenHeight 1920, indicator 60,
        // preview 1440 and toolbar 120, it is 1920-60-1440-120 = 300 pixels.
        int bottomToolbarHeight = this.screenHeight - pageIndicatorHeight - previewHeight - toolbarHeight;

        RelativeLayout bottomToolbar = findViewById(R.id.camera_bottomtoolbar);
        if (null != bottomToolbar) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(this.screenWidth, bottomToolbarHeight);
            // Pinning the toolbar to the parent bottom fills the space below the preview whatever
            // height was computed above.
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            bottomToolbar.setLayoutParams(layoutParams);
        }

        previewRect = new Rect(0, 0, this.screenWidth, previewHeight);

        cameraView = findViewById(R.id.camera);
        if (null != cameraView) {
            // Capture results come back through cameraListener, so registering it here is what
            // turns takePicture into the crop flow.
            cameraView.addCallback(cameraListener);
        }

        FocusView focusView = findViewById(R.id.focusview);
        if (null != focusView)
        {
            cameraView.setFocusView(focusView);
        }

        flashButton = findViewById(R.id.camera_flash);
        if (null != flashButton)
        {
            // The icon and the camera flash are both set from the same starting index, so the
            // button matches the real mode before the first tap.
            flashButton.setImageResource(flashIconResIds[flashModeIndex]);
            cameraView.setFlash(flashModes[flashModeIndex]);
            flashButton.setOnClickListener(new FlashToggleListener());
        }

        ImageButton settingButton = findViewById(R.id.camera_settings);
        if (null != settingButton)
        {
            settingButton.setOnClickListener(new SettingsClickListener());
        }

        settingToolbar = findViewById(R.id.camera_setting_toolbar);

        gridView = findViewById(R.id.gridview);

        ImageButton gridToggleButton = findViewById(R.id.camera_setting_grid);
        if (null != gridToggleButton)
        {
            gridToggleButton.setOnClickListener(new GridToggleListener());
        }

        ImageButton gradienterToggleButton = findViewById(R.id.camera_setting_gradienter);
        if (null != gradienterToggleButton)
        {
            gradienterToggleButton.setOnClickListener(new GradienterToggleListener());
        }

        gradienterView = findViewById(R.id.gradienterview);
        if (null != gradienterView)
        {
            // The sensor listener is only created here; it starts only when the gradienter is
            // toggled on or the activity resumes with it visible.
            gradienterSensor = new SensorTiltListener(getApplicationContext(), gradienterView);
        }

        cameraViewHint = findViewById(R.id.cameraviewhint);

        // init adapter
        ArrayList<Integer> pages = new ArrayList<Integer>();
        // The pager has exactly two pages, 0 and 1, which are the two values the capture, album
        // and PDF listeners check for.
        pages.add(0);
        pages.add(1);
        pagerAdapter = new TitlePagerAdapter(pages);
        currentPage = 0;
        // init pager
        cameraPager = findViewById(R.id.Camera_Pager);
        cameraPager.setAdapter(pagerAdapter);
        cameraPager.addOnPageChangeListener(new PagerChangeListener());
        // setCurrentItem comes after the change listener is attached, so currentPage and the pager
        // start on the same page.
        cameraPager.setCurrentItem(currentPage);

        pageIndicator = findViewById(R.id.Camera_indicator);
        // The indicator is bound after the adapter is set, so it can read the page titles from it.
        pageIndicator.setViewPager(cameraPager);

        ImageButton pictureSizeButton = findViewById(R.id.camera_setting_picresolution);
        if (null != pictureSizeButton)
        {
            pictureSizeButton.setOnClickListener(new PictureSizeClickListener());
        }

        ImageButton captureButton = findViewById(R.id.camera_capture);
        if (null != captureButton)
        {
            captureButton.setOnClickListener(new CaptureClickListener());
        }

        thumbImage = findViewById(R.id.camera_thumb_pic);
        thumbNumberText = findViewById(R.id.camera_thumb_number);
        thumbLayout = findViewById(R.id.camera_thumblayout);
        // Tapping the thumbnail area releases the shown thumbnail bitmap.
        thumbLayout.setOnClickListener(new ThumbnailClearListener());

        photoButton = findViewById(R.id.camera_photo);
        photoButton.setOnClickListener(new AlbumClickListener());
        pdfButton = findViewById(R.id.camera_pdf);
        pdfButton.setOnClickListener(new PdfListClickListener());

        cancelButton = findViewById(R.id.camera_cancel);
        if (null != cancelButton)
        {
            cancelButton.setOnClickListener(new CancelClickListener());
        }

        TextView historyButton = findViewById(R.id.btn_ocrhistory);
        historyButton.setOnClickListener(new OcrHistoryClickListener());
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Opening the camera here pairs with stop in onPause, so the device is held only while the
        // activity is in the foreground.
        cameraView.start();
        if (gradienterVisible)
        {
            // Listening resumes only if the overlay was visible, mirroring the check in onPause.
            gradienterSensor.startListening();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        cameraView.stop();
        if (gradienterVisible)
        {
            // Unregisters under the same condition it was registered, so no sensor updates arrive
            // while paused.
            gradienterSensor.stopListening();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // stop runs again here so the camera is released even if teardown does not pass through
        // onPause first.
        cameraView.stop();
        if (null != backgroundHandler)
        {
            // quitSafely, available from API 18, finishes messages already due before the looper
            // stops; older versions only have quit, which drops every pending message.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            {
                backgroundHandler.getLooper().quitSafely();
            }
            else {
                backgroundHandler.getLooper().quit();
            }
            backgroundHandler = null;
        }
    }

    @Override
    public void onBackPressed()
    {
        exitCamera();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 6)
        {
            if (resultCode == RESULT_OK)
            {
                String docPathName= data.getStringExtra("docpathname");
            }
        }
        else if (requestCode == 4)
        {
            // For request code 4 the child's result code and data are passed unchanged to whoever
            // started this activity, and the camera closes.
            setResult(resultCode, data);
            finish();
        }
    }

    /**
     * Back and cancel both end here, so a different exit behaviour only needs changing in one
     * place.
     */
    protected void exitCamera()
    {
        finish();
    }

    private CameraView.Callback cameraListener = new CameraView.Callback()
    {
        @Override
        public void onCameraOpened(CameraView cameraView)
        {
            Log.d("CameraActivity", "onCameraOpened");
        }

        @Override
        public void onCameraClosed(CameraView cameraView)
        {
            Log.d("CameraActivity", "onCameraClosed");
        }

        @Override
        public void onPictureTaken(CameraView cameraView, byte[] data)
        {
            // Called with the encoded image bytes after takePicture succeeds.
            Log.d("CameraActivity", "onPictureTaken " + data.length);

            // name the picture after the current time.
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");
            String date = df.format(new Date());
            String imageFile = DocScannerUtil.getSourcePicDir() + File.separator + "docscan_" + date + ".jpg";

            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

            // register the picture in the registry.
            NativeBitmapHolder holder = new NativeBitmapHolder(imageFile);
            // The decoded Bitmap is handed to the holder, which is then registered; the index
            // returned by register is the only handle the crop screen receives.
            holder.store(1, bitmap);

            NativeBitmapRegistry registry = NativeBitmapRegistry.getInstance();
            int picHint = registry.register(holder);

            // Both branches open ImageCropActivity with the same index; only the request-source
            // code differs (30 for page 1, 31 for page 0).
            if (currentPage == 1)
            {
                // begin crop activity.
                Intent intent = new Intent(CameraActivity.this, ImageCropActivity.class);
                intent.putExtra("picindex", picHint);
                intent.putExtra("requestsource", 30);
                startActivity(intent);
            }
            else if (currentPage == 0)
            {
                // begin crop activity.
                Intent intent = new Intent(CameraActivity.this, ImageCropActivity.class);
                intent.putExtra("picindex", picHint);
                intent.putExtra("requestsource", 31);
                startActivity(intent);
            }
        }
    };

    public class CaptureClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            try
            {
                // takePicture is only called once the camera reports it is open; the picture then
                // arrives asynchronously in cameraListener.onPictureTaken.
                if (null != cameraView)
                {
                    if (cameraView.isCameraOpened())
                    {
                        cameraView.takePicture();
                    }
                }
            }
            catch (IllegalStateException e)
            {
                // If the camera throws IllegalStateException, the error is logged, and the camera
                // is restarted if it is not running, so the next tap can try again.
                TLogService.loge("docscanner", "CameraActivity", e);
                if (!cameraView.isStarted())
                {
                    cameraView.start();
                }
            }
        }
    }

    public class FlashToggleListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            if (null != cameraView)
            {
                // The index cycles through all four entries and wraps with modulo; from the start
                // value 1 the taps go 1, 2, 3, 0, 1.
                flashModeIndex = (flashModeIndex + 1) % flashModes.length;
                flashButton.setImageResource(flashIconResIds[flashModeIndex]);
                cameraView.setFlash(flashModes[flashModeIndex]);
            }
        }
    }

    public class GridToggleListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            gridVisible = !gridVisible;
            if (gridVisible)
            {
                gridView.setVisibility(View.VISIBLE);

                // The grid rectangle is rebuilt with the same 4:3 formula as previewRect, so the
                // grid lines cover exactly the preview area.
                Rect previewRect = new Rect(0, 0, screenWidth, (int)((float)screenWidth * 4.0f / 3.0f));
                gridView.setGrid(Color.WHITE, previewRect);
            }
            else
            {
                gridView.setVisibility(View.GONE);
            }
        }
    }

    public class GradienterToggleListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // The flag is flipped first so that onResume and onPause later see the state the user
            // chose.
            gradienterVisible = !gradienterVisible;

            if (gradienterVisible)
            {
                gradienterView.setVisibility(View.VISIBLE);

                gradienterSensor.startListening();
                // invalidate forces a redraw so the overlay appears at once instead of waiting for
                // the next sensor event.
                gradienterView.invalidate();
            }
            else
            {
                gradienterView.setVisibility(View.GONE);
                gradienterSensor.stopListening();
            }
        }
    }

    public class ThumbnailClearListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            Bitmap bitmap = null;
            ArrayList<Bitmap> bitmaps = new ArrayList<>();

            ArrayList<Integer> picHints = new ArrayList<Integer>();
            NativeBitmapRegistry registry = NativeBitmapRegistry.getInstance();
            int picCount = registry.size();
            for (int i = 0; i < picCount; ++i)
            {
                picHints.add(i);
            }

            // release the thumbnail bitmap
            Drawable oldDrawable = thumbImage.getDrawable();
            // Only a BitmapDrawable exposes a Bitmap to recycle; any other drawable is just
            // detached.
            if (null != oldDrawable && (oldDrawable instanceof BitmapDrawable))
            {
                BitmapDrawable oldBitmapDrawable = (BitmapDrawable)oldDrawable;
                bitmap = oldBitmapDrawable.getBitmap();
            }
            // The view drops its drawable before the bitmap is recycled, so it never tries to draw
            // a recycled bitmap.
            thumbImage.setImageDrawable(null);
            if (null != bitmap)
            {
                bitmap.recycle();
            }
        }
    }

    public class SettingsClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // begin settings activity.
            Intent intent = new Intent(CameraActivity.this, SettingsActivity.class);
            startActivity(intent);
        }
    }

    public class PictureSizeClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            if (null != cameraView)
            {
                // Show picture sizes
                SortedSet<Resolution> pictureSizes = cameraView.getSupportPictureSize();
                // A null size set means the camera gave no sizes, so no menu is built.
                if (pictureSizes ==  null)
                    return;
                ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(CameraActivity.this, R.style.popupMenuStyle);
                pictureSizeMenu = new PopupMenu(contextThemeWrapper, v);
                int index = 0;
                for (Resolution size : pictureSizes)
                {
                    // Each item's id is its position in the sorted set, which
                    // PictureSizeMenuListener later uses as an index.
                    pictureSizeMenu.getMenu().add(0, index, 0, size.toMegapixelString());
                    CameraActivity.this.pictureSizes.add(size);
                    ++index;
                }

                // Making group 0 exclusive-checkable shows the sizes as a single-choice list, so
                // checking one item clears the others.
                pictureSizeMenu.getMenu().setGroupCheckable(0, true, true);
                pictureSizeMenu.setOnMenuItemClickListener(new PictureSizeMenuListener());
                // The previous choice is checked again each time the menu is rebuilt.
                pictureSizeMenu.getMenu().getItem(selectedSizeIndex).setChecked(true);

                pictureSizeMenu.show();
            }
        }
    }

    public class PictureSizeMenuListener implements PopupMenu.OnMenuItemClickListener
    {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // The item id is the position assigned when the menu was built, so it serves as the
            // list index and the menu position alike.
            selectedSizeIndex = item.getItemId();
            pictureSizeMenu.getMenu().getItem(selectedSizeIndex).setChecked(true);

            if (null != cameraView)
            {
                Resolution size = pictureSizes.get(selectedSizeIndex);
                // The chosen width and height go straight to the camera, which affects the next
                // capture.
                cameraView.setPictureSize(size.getWidth(), size.getHeight());
            }
            return false;
        }
    }

    public class AlbumClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // begin album folder selection.
            Intent intent = new Intent(CameraActivity.this, AlbumSelectorActivity.class);
            // Same page-to-code rule as the capture callback: page 1 sends 30, page 0 sends 31.
            if (currentPage == 1) {
                intent.putExtra("requestsource", 30);
                startActivity(intent);
            }
            else if (currentPage == 0)
            {
                intent.putExtra("requestsource", 31);
                startActivity(intent);
            }
        }
    }
    private class PdfListClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            Intent intent = new Intent(CameraActivity.this, PdfFileListActivity.class);
            // Uses the same page-to-code mapping as the album and capture paths.
            if (currentPage == 1) {
                intent.putExtra("requestsource", 30);
                startActivity(intent);
            }
            else if (currentPage == 0)
            {
                intent.putExtra("requestsource", 31);
                startActivity(intent);
            }
        }
    }

    public class CancelClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            exitCamera();
        }
    }

    private class PagerChangeListener implements ViewPager.OnPageChangeListener
    {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Only the settled selection is stored; scroll progress and state changes are ignored.
            currentPage = position;
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    /**
     * Explains why permissions are needed before asking for them; the OK button requests the
     * permissions, and the result goes to the activity's permission callback.
     */
    public static class PermissionRationaleDialog extends android.support.v4.app.DialogFragment
    {
        public static PermissionRationaleDialog newInstance(int message,
                                                            String[] permissions,
                                                            int requestCode,
                                                            int notGrantedMessage)
        {
            PermissionRationaleDialog dialog = new PermissionRationaleDialog();
            // All inputs are stored in the arguments bundle rather than fields, so they are still
            // there when the framework recreates the fragment.
            Bundle arguments = new Bundle();
            arguments.putInt("message", message);
            arguments.putStringArray("permissions", permissions);
            arguments.putInt("request_code", requestCode);
            arguments.putInt("not_granted_message", notGrantedMessage);
            dialog.setArguments(arguments);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            final Bundle arguments = getArguments();
            return new android.support.v7.app.AlertDialog.Builder(getActivity())
                    .setMessage(arguments.getInt("message"))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            String[] permissions = arguments.getStringArray("permissions");
                            if (permissions == null)
                            {
                                // A dialog built without a permission array fails here when OK is
                                // pressed, not when it is created.
                                throw new IllegalArgumentException();
                            }
                            ActivityCompat.requestPermissions(getActivity(), permissions, arguments.getInt("request_code"));
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Cancelling only shows the not-granted message; no request is made,
                            // so the activity receives no permission result.
                            Toast.makeText(getActivity(), arguments.getInt("not_granted_message"),
                                    Toast.LENGTH_SHORT).show();
                        }
                    })
                    .create();
        }
    }

    public class OcrHistoryClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            Intent intent = new Intent(CameraActivity.this, OfficeHistoryActivity.class);
            startActivity(intent);
        }
    }
}
