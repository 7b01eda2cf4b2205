/*
 * Shows the scanned pages of the shared file list in a swipeable pager and overlays each page
 * image with recognition regions or table guide lines read from a layout file. Page views load
 * thumbnails through Picasso; when the current page's image is ready, attachLayout starts a load
 * task chosen by file extension and binds its result to that page's OcrLayoutView. The edit button
 * locks paging and sets editMode, which the overlay reads through layoutListener, while tool
 * buttons drive the overlay of the current page. Save dialogs run save tasks, then offer
 * re-recognition through AsyncTasks that call OcreJniLib and open the written file. currentPage,
 * editMode, currentTool and editedPages hold the state these paths share.
 */
package com.welravex.docscanner;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.ha.adapter.service.tlog.TLogService;
import com.alibaba.sdk.android.man.MANHitBuilders;
import com.alibaba.sdk.android.man.MANServiceProvider;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads three intent extras: "position" gives the first page shown, while "ocrofficepath" and
 * "pdffilepath" are the output and PDF paths that share, open and re-recognition use for pages
 * whose source type is 0 or whose layout came from a PDF. Every page index used here points into
 * SharedFileList, so that list must be filled before this activity starts and must not shrink
 * while it runs.
 */
public class OfficeImagePreviewActivity extends AppCompatActivity {
    /**
     * The pager type offers setCanSlide, which edit mode turns off so the page whose overlay is
     * being edited stays the current page until a save dialog turns it back on.
     */
    private CameraViewPager viewPager;

    private RelativeLayout topBar;
    private RelativeLayout bottomBar;
    private TextView titleText;
    /**
     * Scan line shown and moved by startScanAnimation while any re-recognition task runs;
     * stopScanAnimation hides it again on every result branch.
     */
    private ImageView scanLine;

    /**
     * Index of the shown page, both into SharedFileList and as the string tag of its pager view;
     * onCreate sets it from the intent and onPageSelected keeps it current.
     */
    private int currentPage;
    /**
     * Display size in pixels, taken from the display metrics at the end of onCreate; the width
     * sizes the Picasso decode and both values center the decoded bitmap when offsets are computed
     * in attachLayout.
     */
    private int screenWidth;
    private int screenHeight;

    /**
     * Resource id of the tool button currently tinted as selected, or -1; resource ids are
     * positive, which is why clearToolButtonSelection tests for a value above zero.
     */
    private int currentTool = -1;
    private CropShape selectedObject = null;
    /**
     * Read by layoutListener.isEditable, so the overlay is told it may be edited only between
     * EditLayoutListener and one of the save dialogs' buttons; FinishListener also checks it to
     * decide between saving and leaving.
     */
    private Boolean editMode = false;

    /**
     * Rebuilt on every tap of the share button, so this field always holds the menu from the
     * latest tap.
     */
    private android.support.v7.widget.PopupMenu popupMenu;
    /**
     * Maps a page index to 1 once a single-page save has completed for it; FinishListener sums the
     * values, so any page saved this session makes finishing save all layouts again.
     */
    private SparseArray<Integer> editedPages = new SparseArray<>();

    /**
     * Serves one inflated page view per scanned file; each view carries its position as a string
     * tag so the activity can find it later with findViewWithTag.
     */
    class LayoutPagerAdapter extends android.support.v4.view.PagerAdapter {
        private ArrayList<ScannedFile> pages = new ArrayList<>();
        private Context context;

        /**
         * The pages are copied into the adapter's own list, so the page count stays fixed even if
         * the shared list is later changed.
         */
        public LayoutPagerAdapter(Context context, ArrayList<ScannedFile> pages) {
            super();

            this.context = context;
            this.pages.addAll(pages);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key object, so identity
            // comparison is enough.
            return view == object;
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Both tags are cleared before removal, so findViewWithTag cannot return this view for
            // its old position and the layout-bound marker checked in attachLayout is gone with
            // it.
            View view = (View)object;
            view.setTag(null);
            view.setTag(R.id.tag_layoutview, null);
            container.removeView(view);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are one-based: position 0 is titled "1".
            return String.valueOf(position + 1);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Copied into a final local so the Picasso callback can compare it with currentPage
            // when the load finishes.
            final int pos = position;
            final View view = LayoutInflater.from(OfficeImagePreviewActivity.this).inflate(R.layout.page_previewlayout, container, false);
            // The tag format must match the String.valueOf(position) lookups in loadPageLayout and
            // getLayoutView, or those lookups return null.
            view.setTag(String.valueOf(position));

            final ScannedFile scannedFile = this.pages.get(position);
            TouchImageView iv_image_item = view.findViewById(R.id.iv_image_item);

            // The overlay is drawn over the thumbnail image, not the output document.
            final File imageFile = new File(scannedFile.getThumbnailPath());
            final OcrLayoutView ocrLayoutView = view.findViewById(R.id.ocrlayoutview);

            // Decoded as RGB_565 and scaled to fit within screen width by 1440 pixels;
            // attachLayout repeats exactly this request to learn the displayed bitmap size, so
            // both places must change together.
            Picasso.with(this.context).load(imageFile).config(Bitmap.Config.RGB_565)
                    .centerInside().resize(screenWidth, 1440).into(iv_image_item, new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {
                            // Only the page that is current when its image finishes loading gets
                            // its overlay here; neighbours loaded ahead of time get theirs from
                            // loadPageLayout once onPageSelected reaches them.
                            if(pos == currentPage) {
                                attachLayout(view);
                            }
                        }

                        @Override
                        public void onError() {
                        }
                    });

            // Every pan or zoom of the image passes its new matrix to the overlay and redraws it,
            // keeping the regions aligned with the picture.
            iv_image_item.setOnTouchImageViewListener(new TouchImageView.OnTouchImageViewListener() {
                @Override
                public void onMatrixChanged(Matrix matrix) {
                    if(ocrLayoutView != null) {
                        ocrLayoutView.setTouchImageViewMatrix(matrix);
                        ocrLayoutView.invalidate();
                    }
                }
            });

            // The view is both added to the container and returned as the key that
            // isViewFromObject compares against.
            container.addView(view);
            return view;
        }
    }

    /**
     * Shared by every OcrLayoutView through setLayoutUpdateListener in attachLayout; its callbacks
     * always act on the current page and the activity's buttons.
     */
    private OcrLayoutView.LayoutUpdateListener layoutListener = new OcrLayoutView.LayoutUpdateListener() {
        public boolean isEditable() {
            // Returns the activity field each time, so the overlay sees edit mode switch on and
            // off without being told directly.
            return editMode;
        }

        // After one block is created the tool is ended on both sides: the button highlight and
        // currentTool are cleared, and the current page's overlay is set back to tool -1, the same
        // pair of steps a second tap on a tool button performs.
        public void onBlockCreated(CropShape cropshape) {
            clearToolButtonSelection();
            OcrLayoutView ocrLayoutView = getLayoutView(currentPage);
            if(ocrLayoutView != null) {
                ocrLayoutView.setTool(-1);
            }
        }

        // Keeps the two guide-line buttons in step with the selection: nothing selected greys both
        // out, and a table grid overlay enables both only when it reports a removable guide. Any
        // other shape type leaves the buttons as they were.
        public void onBlockSelected(CropShape shape) {
            TextView tv;

            if(shape == null) {
                // A cleared selection also redraws the current overlay so any selection marks
                // disappear.
                OcrLayoutView ocrLayoutView = getLayoutView(currentPage);
                if(ocrLayoutView != null) {
                    ocrLayoutView.invalidate();
                }

                tv = findViewById(R.id.remove_line);
                tv.setEnabled(false);
                DocScannerUtil.tintTextView(tv, getResources().getColor(R.color.textColorDarkGray));

                tv = findViewById(R.id.delcellline);
                tv.setEnabled(false);
                DocScannerUtil.tintTextView(tv, getResources().getColor(R.color.textColorDarkGray));
            } else if(shape instanceof TableGridOverlay) {
                TableGridOverlay gridOverlay = (TableGridOverlay)shape;

                tv = findViewById(R.id.remove_line);
                // remove_line and delcellline are both enabled by the same canRemoveGuide test, so
                // they are always enabled or disabled together for a grid.
                if(gridOverlay.canRemoveGuide()) {
                    tv.setEnabled(true);
                    DocScannerUtil.tintTextView(tv, getResources().getColor(R.color.textColorPrimary));
                } else {
                    tv.setEnabled(false);
                    DocScannerUtil.tintTextView(tv, getResources().getColor(R.color.textColorDarkGray));
                }

                tv = findViewById(R.id.delcellline);
                if(gridOverlay.canRemoveGuide()) {
                    tv.setEnabled(true);
                    DocScannerUtil.tintTextView(tv, getResources().getColor(R.color.textColorPrimary));
                } else {
                    tv.setEnabled(false);
                    DocScannerUtil.tintTextView(tv, getResources().getColor(R.color.textColorDarkGray));
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Vector drawables from resources are enabled after setContentView, so only views created
        // later can rely on that setting.
        setContentView(R.layout.activity_officeimagepreview);
        android.support.v7.app.AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        Intent intent = getIntent();
        // Defaults to the first page when no position extra is given.
        currentPage = intent.getIntExtra("position", 0);

        topBar = findViewById(R.id.prevexcel_topbar);
        bottomBar = findViewById(R.id.prevoffice_bottombar);

        titleText = findViewById(R.id.tvtitle);
        scanLine = findViewById(R.id.imgv_scanline);

        // Every index this activity uses, including the adapter's pages, comes from this shared
        // singleton list.
        final ArrayList<ScannedFile> scannedFiles = SharedFileList.getInstance().getItems();

        // Example: position 2 with 10 files gives the title "3/10".
        String title = String.valueOf(currentPage + 1) + "/" + String.valueOf(scannedFiles.size());
        titleText.setText(title);

        LayoutPagerAdapter pagerAdapter = new LayoutPagerAdapter(this, scannedFiles);
        viewPager = findViewById(R.id.vp_previewofficeimage);

        viewPager.setAdapter(pagerAdapter);
        viewPager.setPageMargin(4);

        // Keeps up to three pages on each side of the current one instantiated; the save-all paths
        // can only export pages whose views exist, so this limit sets how many pages they cover.
        viewPager.setOffscreenPageLimit(3);
        // Selecting the intent's page after the adapter is set; the page listener is added
        // afterwards, so this initial selection does not go through onPageSelected.
        viewPager.setCurrentItem(currentPage);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {
                // Updating currentPage first matters because loadPageLayout and attachLayout both
                // read it to pick the file and view.
                currentPage = position;

                String title = String.valueOf(currentPage + 1) + "/" + String.valueOf(scannedFiles.size());
                titleText.setText(title);

                // Attaches the overlay of a page whose image loaded while it was still offscreen;
                // attachLayout's tag check stops a second binding.
                loadPageLayout(currentPage);
            }
        });

        // Each button gets its own listener class below; the edit toolbars' buttons are wired even
        // while their toolbars are hidden.
        ImageButton backspace = findViewById(R.id.prev_backspace);
        backspace.setOnClickListener(new BackButtonListener());

        TextView finish = findViewById(R.id.tvfinish);
        finish.setOnClickListener(new FinishListener());

        TextView sharecmd = findViewById(R.id.history_sharecmd);
        sharecmd.setOnClickListener(new ShareMenuListener());

        TextView viewoffice = findViewById(R.id.history_viewoffice);
        viewoffice.setOnClickListener(new ViewOfficeListener());

        TextView editlayout = findViewById(R.id.history_editlayoutcmd);
        editlayout.setOnClickListener(new EditLayoutListener());

        TextView exitedit = findViewById(R.id.exitedit);
        exitedit.setOnClickListener(new ExitEditListener());

        TextView exittbedit = findViewById(R.id.exittbedit);
        exittbedit.setOnClickListener(new ExitTableEditListener());

        TextView addtextregion = findViewById(R.id.addtextregion);
        addtextregion.setOnClickListener(new AddTextRegionListener());

        TextView addimageregion = findViewById(R.id.addimageregion);
        addimageregion.setOnClickListener(new AddImageRegionListener());

        TextView addtableregion = findViewById(R.id.addtableregion);
        addtableregion.setOnClickListener(new AddTableRegionListener());

        TextView delregion = findViewById(R.id.del_region);
        delregion.setOnClickListener(new DeleteRegionListener());

        TextView resetregion = findViewById(R.id.resetregion);
        resetregion.setOnClickListener(new ResetRegionListener());

        TextView addhorline = findViewById(R.id.add_horline);
        addhorline.setOnClickListener(new AddHorizontalLineListener());

        TextView addverline = findViewById(R.id.add_verline);
        addverline.setOnClickListener(new AddVerticalLineListener());

        TextView removeline = findViewById(R.id.remove_line);
        removeline.setOnClickListener(new RemoveLineListener());

        TextView delcellline = findViewById(R.id.delcellline);
        delcellline.setOnClickListener(new DeleteCellLineListener());

        TextView resettable = findViewById(R.id.resettable);
        resettable.setOnClickListener(new ResetTableListener());

        // Screen size is read here, after the adapter has been set, and used from then on by
        // attachLayout and the Picasso resize calls.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
    }

    /**
     * Reads only the image header with inJustDecodeBounds, so no pixels are allocated; the result
     * is the file's full pixel size, which attachLayout passes to the overlay as the original size
     * beside the displayed size. On any exception it logs and returns (-1, -1); a file that cannot
     * be decoded also yields -1 values from BitmapFactory.
     */
    protected Point getImageSize(File file) {
        FileInputStream is = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            is = new FileInputStream(file);
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, options);
            // The stream is closed here and again in finally, which covers the paths that throw
            // before reaching this line.
            is.close();
            int bitmapHeight = options.outHeight;
            int bitmapWidth = options.outWidth;
            return new Point(bitmapWidth, bitmapHeight);
        } catch (FileNotFoundException e) {
            Log.i("Util", "File not found: " + e.getMessage());
        } catch (Exception e) {
            Log.i("Util", "error:" + e.getMessage());
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                Log.i("Util", "error:" + e.getMessage());
            }
        }

        return new Point(-1, -1);
    }

    /**
     * Looks up the file by currentPage rather than by the view's position, so it must only be
     * called with the current page's view; both callers, the Picasso onSuccess check and
     * loadPageLayout, hold to that.
     */
    protected void attachLayout(final View view) {
        ArrayList<ScannedFile> scannedFiles = SharedFileList.getInstance().getItems();
        final ScannedFile scannedFile = scannedFiles.get(currentPage);
        final File imageFile = new File(scannedFile.getThumbnailPath());

        // The layout path is derived from the page's output file name, see getLayoutPath.
        final String layoutPath = getLayoutPath(scannedFile);
        final File layoutFile = new File(layoutPath);

        // Without a layout file the page shows the plain image and nothing is scheduled.
        if (!layoutFile.exists()) {
            return;
        }

        // The image is decoded again with the same request as the page view, so the Target
        // receives a bitmap with the displayed size and the overlay geometry can be worked out
        // from it.
        Target target = new Target() {
            @Override
            public void onPrepareLoad(Drawable drawable) {
            }

            @Override
            public void onBitmapFailed(Drawable drawable) {
            }

            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                // The layout-view tag is set only after a layout was bound, so returning here
                // stops a second load when the page is selected again or when both load paths fire
                // for the same view.
                OcrLayoutView ocrLayoutView = (OcrLayoutView)view.getTag(R.id.tag_layoutview);
                if(ocrLayoutView != null){
                    return;
                }

                final int imageWidth = bitmap.getWidth();
                final int imageHeight = bitmap.getHeight();
                // Centers the bitmap on the screen. Example: a 3000x4000 image fitted into
                // 1080x1440 scales by 0.36 to 1080x1440; on a 1080x1920 screen that gives xoffset
                // 0 and yoffset 240.
                final int xoffset = (screenWidth - imageWidth) / 2;
                final int yoffset = (screenHeight - imageHeight) / 2;

                // Reads the source file's full size on the main thread, right before the overlay
                // needs it.
                final Point originalSize = getImageSize(imageFile);

                String extension = DocScannerUtil.getFileExtension(layoutPath);
                // The layout file's extension decides the loader: document layouts yield a
                // PageLayout of regions, table layouts a TableGridBuilder of cells.
                if(extension.equals(".doclayout")) {
                    LayoutLoadTask.LoadCallback loadCallback = new LayoutLoadTask.LoadCallback() {
                        @Override
                        public void onLayoutReady(PageLayout pageLayout) {
                            // An empty layout binds nothing and leaves the tag unset, so a later
                            // attach will load the file again.
                            if(pageLayout.regions.size() > 0) {
                                final OcrLayoutView ocrLayoutView = view.findViewById(R.id.ocrlayoutview);
                                ocrLayoutView.setLayout(xoffset, yoffset, imageWidth, imageHeight, originalSize.x, originalSize.y, pageLayout);
                                ocrLayoutView.invalidate();
                                ocrLayoutView.setLayoutUpdateListener(layoutListener);
                                // Marks this view as bound; attachLayout checks this tag and
                                // destroyItem clears it.
                                view.setTag(R.id.tag_layoutview, ocrLayoutView);
                            }
                        }
                    };

                    LayoutLoadTask layoutLoadTask = new LayoutLoadTask(OfficeImagePreviewActivity.this, layoutPath, loadCallback);
                    // Loading runs in an AsyncTask, so the overlay appears only after the image
                    // itself has been shown.
                    layoutLoadTask.execute();
                } else if(extension.equals(".tblayout")) {
                    TableLayoutLoadTask.LoadCallback loadCallback = new TableLayoutLoadTask.LoadCallback() {
                        @Override
                        public void onLayoutReady(TableGridBuilder tableGridBuilder) {
                            // A grid with no cells is skipped the same way as an empty document
                            // layout.
                            if (tableGridBuilder.getCells().size() > 0) {
                                final OcrLayoutView ocrLayoutView = view.findViewById(R.id.ocrlayoutview);
                                // Table grids go through setTextLayout, document regions through
                                // setLayout, with the same offset, displayed size and original
                                // size arguments.
                                ocrLayoutView.setTextLayout(xoffset, yoffset, imageWidth, imageHeight, originalSize.x, originalSize.y, tableGridBuilder);
                                ocrLayoutView.invalidate();
                                ocrLayoutView.setLayoutUpdateListener(layoutListener);
                                view.setTag(R.id.tag_layoutview, ocrLayoutView);
                            }
                        }
                    };

                    TableLayoutLoadTask layoutLoadTask = new TableLayoutLoadTask(OfficeImagePreviewActivity.this, layoutPath, loadCallback);
                    layoutLoadTask.execute();
                }
            }
        };

        // Picasso delivers the bitmap to the Target on the main thread, so the overlay setup above
        // runs there.
        Picasso.with(OfficeImagePreviewActivity.this).load(imageFile).config(Bitmap.Config.RGB_565)
                .centerInside().resize(screenWidth, 1440).into(target);
    }

    /**
     * Does nothing when the page has no view in the pager yet; instantiateItem's load callback
     * covers that case once the view exists.
     */
    protected void loadPageLayout(int position) {
        View view = viewPager.findViewWithTag(String.valueOf(position));
        if(view == null) {
            return;
        }

        attachLayout(view);
    }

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
     * Reapplies the system UI layout flags whenever the configuration changes.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyFullscreenFlags();
    }

    /**
     * Maps an output document to its layout file in the recognize directory. Example:
     * ".../report.docx" becomes recognizeDir + "/report.doclayout", and ".xlsx" maps to
     * ".tblayout". Any other path, including one that already ends in a layout extension, is
     * returned unchanged, which is how FinishListener and confirmReocrPdf can find layout
     * extensions on getFilePath.
     */
    private String getLayoutPath(ScannedFile scannedFile) {
        String sourcePath = scannedFile.getFilePath();
        if(sourcePath.endsWith(".xlsx")) {
            sourcePath = DocScannerUtil.getRecognizeDirPath(OfficeImagePreviewActivity.this)
                    + File.separator
                    + DocScannerUtil.getFileNameWithoutExtension(scannedFile.getFilePath()) + ".tblayout";
        } else if(sourcePath.endsWith(".docx")) {
            sourcePath = DocScannerUtil.getRecognizeDirPath(OfficeImagePreviewActivity.this)
                    + File.separator
                    + DocScannerUtil.getFileNameWithoutExtension(scannedFile.getFilePath()) + ".doclayout";
        }

        return sourcePath;
    }

    /**
     * The line slides from half the parent height above its start to half below, once per 1500 ms
     * at constant speed, restarting from the top without end until stopScanAnimation clears it.
     */
    private void startScanAnimation() {
        scanLine.setVisibility(View.VISIBLE);

        TranslateAnimation translateAnimation = new TranslateAnimation(
                Animation.ABSOLUTE,
                0f,
                Animation.ABSOLUTE,
                0f,
                Animation.RELATIVE_TO_PARENT,
                -0.5f,
                Animation.RELATIVE_TO_PARENT,
                0.5f);
        translateAnimation.setDuration(1500);
        translateAnimation.setRepeatCount(Animation.INFINITE);
        translateAnimation.setRepeatMode(Animation.RESTART);

        translateAnimation.setInterpolator(new LinearInterpolator());
        scanLine.setAnimation(translateAnimation);
    }

    /**
     * Removing the animation and hiding the view; each result branch of the re-recognition tasks
     * calls this.
     */
    protected void stopScanAnimation() {
        scanLine.setAnimation(null);
        scanLine.setVisibility(View.GONE);
    }

    /**
     * Shown when a re-recognition result says the allowed count is used up. The text and button
     * depend on OcreJniLib.havelogindata: with login data the button leads to MemberActivity with
     * request code 17, otherwise to LoginActivity with request code 18. Login state is checked
     * again at click time, so the target matches the state then.
     */
    protected void showMemberDialog() {
        final AlertDialog alertDialog = new android.app.AlertDialog.Builder(this).create();
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_openmember, null);
        alertDialog.setView(dialogView);

        TextView tvcontent = dialogView.findViewById(R.id.tvcontent);
        Button bnopenmember = dialogView.findViewById(R.id.bnopenmember);

        if(OcreJniLib.havelogindata()) {
            tvcontent.setText("您已使用完识别次数，请您续费会员，重新购买识别次数");
            bnopenmember.setText("续费会员");
        } else {
            tvcontent.setText("此功能使用了第三方服务，您每次识别我们都要付出成本，所以非会员用户每天最多5次识别，您可以开通会员购买识别次数");
            bnopenmember.setText("登陆并开通会员");
        }

        bnopenmember.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                Intent intent;

                if(OcreJniLib.havelogindata()) {
                    intent = new Intent(OfficeImagePreviewActivity.this, MemberActivity.class);
                    intent.putExtra("requestsource", 17);
                    startActivityForResult(intent, 17);
                } else {
                    intent = new Intent(OfficeImagePreviewActivity.this, LoginActivity.class);
                    intent.putExtra("requestsource", 18);
                    startActivityForResult(intent, 18);
                }
            }
        });

        Button bncancel = dialogView.findViewById(R.id.bncancel);
        bncancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        // A BadTokenException here means the activity's window is no longer valid; it is logged
        // instead of crashing.
        try {
            alertDialog.show();
        } catch (WindowManager.BadTokenException ex) {
            TLogService.loge("docscanner", "ExcelImagePreviewActivity", ex);
        }
    }

    /**
     * Returns the overlay of the page tagged with this position, or null for -1 or a page not
     * instantiated. The view is returned whether or not a layout was ever bound to it, since only
     * attachLayout's tag records that.
     */
    private OcrLayoutView getLayoutView(int position) {
        if(position == -1){
            return null;
        }

        View view = viewPager.findViewWithTag(String.valueOf(position));

        OcrLayoutView ocrLayoutView = null;
        if(view != null) {
            ocrLayoutView = view.findViewById(R.id.ocrlayoutview);
        }

        return ocrLayoutView;
    }

    /**
     * Offers to re-recognise the whole PDF after a layout save. The extension of the first file's
     * path picks the task, so all pages are treated as one kind; every page path is sent, together
     * with the output path from the "ocrofficepath" extra. A first file with any other extension
     * makes the positive button do nothing.
     */
    private void confirmReocrPdf(final ArrayList<ScannedFile> scannedFiles) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("版式已修改, 是否要重新识别PDF?");
        builder.setTitle("提示");

        builder.setPositiveButton(R.string.alertdlg_positivebutton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String extension = DocScannerUtil.getFileExtension(scannedFiles.get(0).getFilePath());
                String outputPath = getIntent().getStringExtra("ocrofficepath");

                ArrayList<String> pages = new ArrayList<>();
                for(int i = 0; i < scannedFiles.size(); i++) {
                    pages.add(scannedFiles.get(i).getFilePath());
                }

                if(extension.equals(".tblayout")) {
                    PdfTableRedetectTask pdfTableRedetectTask = new PdfTableRedetectTask(pages, outputPath);
                    pdfTableRedetectTask.execute();
                } else if(extension.equals(".doclayout")) {
                    // Only the document variant needs the source PDF path, read from the
                    // "pdffilepath" extra.
                    String pdfFile = getIntent().getStringExtra("pdffilepath");
                    PdfDocRedetectTask pdfDocRedetectTask = new PdfDocRedetectTask(pages, pdfFile, outputPath);
                    pdfDocRedetectTask.execute();
                }
            }
        });

        builder.setNegativeButton(R.string.alertdlg_nagativebutton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        final AlertDialog alertDialog = builder.create();
        // The buttons are tinted in the show listener because AlertDialog only creates them once
        // the dialog is shown.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                Button nbutton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                nbutton.setTextColor(getResources().getColor(R.color.colorAccent));

                Button pbutton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                pbutton.setTextColor(getResources().getColor(R.color.colorAccent));
            }
        });

        try {
            alertDialog.show();
        } catch (WindowManager.BadTokenException ex) {
            TLogService.loge("docscanner", "ExcelImagePreviewActivity", ex);
        }
    }

    /**
     * Offers to re-recognise a single page: dataFile is the saved layout path, the thumbnail is
     * the image and the page's own file path is where the result is written. The output extension
     * picks the task: ".docx" goes to the document task, ".xlsx" to the table task, and any other
     * leaves the positive button with nothing to do.
     */
    private void confirmReocrLayout(final ScannedFile scannedFile, final String dataFile) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("版式已修改, 是否要重新识别?");
        builder.setTitle("提示");

        builder.setPositiveButton(R.string.alertdlg_positivebutton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String imageFile = scannedFile.getThumbnailPath();
                String outputPath = scannedFile.getFilePath();

                String extension = DocScannerUtil.getFileExtension(outputPath);
                if(extension.equals(".docx")) {
                    DocLayoutRedetectTask docLayoutRedetectTask = new DocLayoutRedetectTask(dataFile, imageFile, outputPath);
                    docLayoutRedetectTask.execute();
                } else if(extension.equals(".xlsx")) {
                    TableRedetectTask tableRedetectTask = new TableRedetectTask(dataFile, imageFile, outputPath);
                    tableRedetectTask.execute();
                }
            }
        });

        builder.setNegativeButton(R.string.alertdlg_nagativebutton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        final AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                Button nbutton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                nbutton.setTextColor(getResources().getColor(R.color.colorAccent));

                Button pbutton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                pbutton.setTextColor(getResources().getColor(R.color.colorAccent));
            }
        });

        try {
            alertDialog.show();
        } catch (WindowManager.BadTokenException ex) {
            TLogService.loge("docscanner", "ExcelImagePreviewActivity", ex);
        }
    }

    /**
     * Asks before saving the current page's document layout. Both buttons leave edit mode: the
     * toolbar is hidden, the bottom bar shown, paging re-enabled, editMode cleared and the
     * selection dropped. Confirm exports the layout and writes it with LayoutSaveTask; cancel
     * restores the snapshot taken by EditLayoutListener through undoLayout.
     */
    protected void saveDocLayout(final boolean confirmPdf) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("您确定要保存版式数据吗?");
        builder.setTitle("提示");

        builder.setPositiveButton(R.string.alertdlg_positivebutton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                HorizontalScrollView scrollView = findViewById(R.id.editlayout_bottoolbar);
                scrollView.setVisibility(View.GONE);

                RelativeLayout bottombar = findViewById(R.id.prevoffice_bottombar);
                bottombar.setVisibility(View.VISIBLE);

                viewPager.setCanSlide(true);
                editMode = false;

                OcrLayoutView ocrLayoutView = getLayoutView(currentPage);
                if(ocrLayoutView != null) {
                    ocrLayoutView.setSelectObject(null);
                }

                // Without an overlay on the current page there is nothing to export, so edit mode
                // ends without saving.
                if(ocrLayoutView != null) {
                    final ArrayList<ScannedFile> scannedFiles = SharedFileList.getInstance().getItems();
                    final ScannedFile scannedFile = scannedFiles.get(currentPage);
                    final String layoutPath = getLayoutPath(scannedFile);
                    final int sourceType = scannedFile.getSourceType();

                    // After the save, a page of source type 1 is offered single-page
                    // re-recognition; otherwise the PDF prompt appears only when confirmPdf is
                    // true. Either way the page is recorded in editedPages so FinishListener will
                    // save again.
                    LayoutSaveTask.SaveCallback saveCallback = new LayoutSaveTask.SaveCallback() {
                        @Override
                        public void onSaveComplete() {
                            if(sourceType == 1) {
                                confirmReocrLayout(scannedFile, layoutPath);
                            } else if(confirmPdf) {
                                confirmReocrPdf(scannedFiles);
                            }

                            // currentPage is read when the save completes, not when the dialog was
                            // confirmed.
                            editedPages.put(currentPage, 1);
                        }
                    };

                    // LayoutSaveTask takes parallel lists, so each layout sits at the same index
                    // as the path it is written to.
                    ArrayList<PageLayout> layouts = new ArrayList<>();
                    ArrayList<String> layoutPaths = new ArrayList<>();

                    PageLayout pageLayout = ocrLayoutView.exportLayout();
                    layouts.add(pageLayout);
                    layoutPaths.add(layoutPath);

                    LayoutSaveTask layoutSaveTask = new LayoutSaveTask(OfficeImagePreviewActivity.this, layouts, layoutPaths, saveCallback);
                    layoutSaveTask.execute();
                }
            }
        });

        builder.setNegativeButton(R.string.alertdlg_nagativebutton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();

                HorizontalScrollView scrollView = findViewById(R.id.editlayout_bottoolbar);
                scrollView.setVisibility(View.GONE);

                RelativeLayout bottombar = findViewById(R.id.prevoffice_bottombar);
                bottombar.setVisibility(View.VISIBLE);

                viewPager.setCanSlide(true);
                editMode = false;

                OcrLayoutView ocrLayoutView = getLayoutView(currentPage);
                if(ocrLayoutView != null) {
                    ocrLayoutView.setSelectObject(null);
                    ocrLayoutView.undoLayout();
                }
            }
        });

        final AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                Button nbutton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                nbutton.setTextColor(getResources().getColor(R.color.colorAccent));

                Button pbutton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                pbutton.setTextColor(getResources().getColor(R.color.colorAccent));
            }
        });

        try {
            alertDialog.show();
        } catch (WindowManager.BadTokenException ex) {
            TLogService.loge("docscanner", "ExcelImagePreviewActivity", ex);
        }
    }

    /**
     * Confirm saves the document layout of every instantiated page, not only the current one, then
     * always offers PDF re-recognition. Pages whose overlay has no regions, and pages outside the
     * pager's offscreen limit, are skipped. Example: ten pages with the first one current gives
     * views for pages 0 to 3 only.
     */
    protected void saveAllDocLayouts() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("您确定要保存版式数据吗?");
        builder.setTitle("提示");

        builder.setPositiveButton(R.string.alertdlg_positivebutton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                HorizontalScrollView scrollView = findViewById(R.id.editlayout_bottoolbar);
                scrollView.setVisibility(View.GONE);

                RelativeLayout bottombar = findViewById(R.id.prevoffice_bottombar);
                bottombar.setVisibility(View.VISIBLE);

                viewPager.setCanSlide(true);
                editMode = false;

                // Selection is dropped only on the current page; other pages' overlays are
                // exported as they are.
                OcrLayoutView ocrLayoutView = getLayoutView(currentPage);
                if(ocrLayoutView != null) {
                    ocrLayoutView.setSelectObject(null);
                }

                ArrayList<String> layoutPaths = new ArrayList<>();
                ArrayList<PageLayout> layouts = new ArrayList<>();

                final ArrayList<ScannedFile> scannedFiles = SharedFileList.getInstance().getItems();

                for(int i = 0; i < scannedFiles.size(); i++){
                    OcrLayoutView theView = getLayoutView(i);
                    if(theView == null) {
                        continue;
                    }

                    ScannedFile scannedFile = scannedFiles.get(i);

                    PageLayout pageLayout = theView.exportLayout();
                    // Pages with an empty region list are left out, so their layout files on disk
                    // are not overwritten.
                    if(pageLayout.regions.size() > 0) {
                        String layoutPath = getLayoutPath(scannedFile);
                        layoutPaths.add(layoutPath);
                        layouts.add(theView.exportLayout());
                    }
                }

                // Paths and layouts are added in pairs, so this passes whenever at least one page
                // qualified; with none, no task starts and no re-recognition prompt appears.
                if(layouts.size() == layoutPaths.size() && layoutPaths.size() > 0) {
                    LayoutSaveTask.SaveCallback saveCallback = new LayoutSaveTask.SaveCallback() {
                        @Override
                        public void onSaveComplete() {
                            confirmReocrPdf(scannedFiles);
                        }
                    };

                    LayoutSaveTask layoutSaveTask = new LayoutSaveTask(OfficeImagePreviewActivity.this, layouts, layoutPaths, saveCallback);
                    layoutSaveTask.execute();
                }
            }
        });

        builder.setNegativeButton(R.string.alertdlg_nagativebutton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();

                HorizontalScrollView scrollView = findViewById(R.id.editlayout_bottoolbar);
                scrollView.setVisibility(View.GONE);

                RelativeLayout bottombar = findViewById(R.id.prevoffice_bottombar);
                bottombar.setVisibility(View.VISIBLE);

                viewPager.setCanSlide(true);
                editMode = false;

                OcrLayoutView ocrLayoutView = getLayoutView(currentPage);
                if(ocrLayoutView != null) {
                    ocrLayoutView.setSelectObject(null);
                    // As in saveDocLayout, cancel restores the snapshot taken when editing began.
                    ocrLayoutView.undoLayout();
                }
            }
        });

        final AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                Button nbutton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                nbutton.setTextColor(getResources().getColor(R.color.colorAccent));

                Button pbutton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                pbutton.setTextColor(getResources().getColor(R.color.colorAccent));
            }
        });

        try {
            alertDialog.show();
        } catch (WindowManager.BadTokenException ex) {
            TLogService.loge("docscanner", "ExcelImagePreviewActivity", ex);
        }
    }

    /**
     * Table counterpart of saveAllDocLayouts: confirm writes the grid of every instantiated page
     * through SaveTableTask and then offers PDF re-recognition. Unlike the document version there
     * is no emptiness filter, so every page with a view is written. Cancel reloads the current
     * page's layout from its file.
     */
    protected void saveAllTableLayouts(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("您确定要保存版式数据吗?");
        builder.setTitle("提示");

        builder.setPositiveButton(R.string.alertdlg_positivebutton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Table editing uses its own toolbar, so this and the cancel branch hide
                // edittblayout_bottoolbar rather than the document toolbar.
                HorizontalScrollView scrollView = findViewById(R.id.edittblayout_bottoolbar);
                scrollView.setVisibility(View.GONE);

                RelativeLayout bottombar = findViewById(R.id.prevoffice_bottombar);
                bottombar.setVisibility(View.VISIBLE);

                viewPager.setCanSlide(true);
                editMode = false;

                OcrLayoutView ocrLayoutView = getLayoutView(currentPage);
                if(ocrLayoutView != null) {
                    ocrLayoutView.setSelectObject(null);
                }

                ArrayList<String> layoutPaths = new ArrayList<>();
                ArrayList<TableGridBuilder> gridBuilders = new ArrayList<>();

                final ArrayList<ScannedFile> scannedFiles = SharedFileList.getInstance().getItems();

                for(int i = 0; i < scannedFiles.size(); i++){
                    OcrLayoutView theView = getLayoutView(i);
                    if(theView == null) {
                        continue;
                    }

                    ScannedFile scannedFile = scannedFiles.get(i);
                    String layoutPath = getLayoutPath(scannedFile);

                    layoutPaths.add(layoutPath);
                    gridBuilders.add(theView.exportTextLayout());
                }

                if(gridBuilders.size() == layoutPaths.size() && layoutPaths.size() > 0) {
                    SaveTableTask.OnFinishedListener finishedListener = new SaveTableTask.OnFinishedListener() {
                        @Override
                        public void onFinished() {
                            confirmReocrPdf(scannedFiles);
                        }
                    };

                    SaveTableTask saveTableTask = new SaveTableTask(OfficeImagePreviewActivity.this, gridBuilders, layoutPaths, finishedListener);
                    saveTableTask.execute();
                }
            }
        });

        builder.setNegativeButton(R.string.alertdlg_nagativebutton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();

                HorizontalScrollView scrollView = findViewById(R.id.edittblayout_bottoolbar);
                scrollView.setVisibility(View.GONE);

                RelativeLayout bottombar = findViewById(R.id.prevoffice_bottombar);
                bottombar.setVisibility(View.VISIBLE);

                viewPager.setCanSlide(true);
                editMode = false;

                OcrLayoutView ocrLayoutView = getLayoutView(currentPage);
                if(ocrLayoutView != null) {
                    ocrLayoutView.setSelectObject(null);
                    // Table edits are discarded by reloading from the layout file, since no
                    // snapshot is taken for tables in EditLayoutListener.
                    ocrLayoutView.reloadLayout();
                }
            }
        });

        final AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                Button nbutton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                nbutton.setTextColor(getResources().getColor(R.color.colorAccent));

                Button pbutton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                pbutton.setTextColor(getResources().getColor(R.color.colorAccent));
            }
        });

        try {
            alertDialog.show();
        } catch (WindowManager.BadTokenException ex) {
            TLogService.loge("docscanner", "ExcelImagePreviewActivity", ex);
        }
    }

    /**
     * Single-page table counterpart of saveDocLayout: confirm exports the current grid and writes
     * it with SaveTableTask, cancel reloads the grid from its file. The completion step follows
     * the same rule, source type 1 goes to single-page re-recognition and otherwise confirmPdf
     * decides on the PDF prompt, then the page is marked in editedPages.
     */
    protected void saveTableLayout(final boolean confirmPdf){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("您确定要保存版式数据吗?");
        builder.setTitle("提示");

        builder.setPositiveButton(R.string.alertdlg_positivebutton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                HorizontalScrollView scrollView = findViewById(R.id.edittblayout_bottoolbar);
                scrollView.setVisibility(View.GONE);

                RelativeLayout bottombar = findViewById(R.id.prevoffice_bottombar);
                bottombar.setVisibility(View.VISIBLE);

                viewPager.setCanSlide(true);
                editMode = false;

                OcrLayoutView ocrLayoutView = getLayoutView(currentPage);
                if(ocrLayoutView != null){
                    ocrLayoutView.setSelectObject(null);
                }

                if(ocrLayoutView != null) {

                    final ArrayList<ScannedFile> scannedFiles = SharedFileList.getInstance().getItems();
                    final ScannedFile scannedFile = scannedFiles.get(currentPage);
                    final int sourceType = scannedFile.getSourceType();

                    final String tbLayoutPath = getLayoutPath(scannedFile);
                    // The grid is exported before the task is built, so it reflects the overlay at
                    // the moment of confirmation.
                    final TableGridBuilder tableGridBuilder = ocrLayoutView.exportTextLayout();

                    SaveTableTask.OnFinishedListener finishedListener = new SaveTableTask.OnFinishedListener() {
                        @Override
                        public void onFinished() {
                            if(sourceType == 1) {
                                confirmReocrLayout(scannedFile, tbLayoutPath);
                            } else if(confirmPdf) {
                                confirmReocrPdf(scannedFiles);
                            }

                            editedPages.put(currentPage, 1);
                        }
                    };

                    ArrayList<TableGridBuilder> builders = new ArrayList<>();
                    builders.add(tableGridBuilder);

                    ArrayList<String> paths = new ArrayList<>();
                    paths.add(tbLayoutPath);

                    SaveTableTask saveTableTask = new SaveTableTask(OfficeImagePreviewActivity.this, builders, paths, finishedListener);
                    saveTableTask.execute();
                }
            }
        });

        builder.setNegativeButton(R.string.alertdlg_nagativebutton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();

                HorizontalScrollView scrollView = findViewById(R.id.edittblayout_bottoolbar);
                scrollView.setVisibility(View.GONE);

                RelativeLayout bottombar = findViewById(R.id.prevoffice_bottombar);
                bottombar.setVisibility(View.VISIBLE);

                viewPager.setCanSlide(true);
                editMode = false;

                OcrLayoutView ocrLayoutView = getLayoutView(currentPage);
                if(ocrLayoutView != null){
                    ocrLayoutView.setSelectObject(null);
                    ocrLayoutView.reloadLayout();
                }
            }
        });

        final AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                Button nbutton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                nbutton.setTextColor(getResources().getColor(R.color.colorAccent));

                Button pbutton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                pbutton.setTextColor(getResources().getColor(R.color.colorAccent));
            }
        });

        try {
            alertDialog.show();
        } catch (WindowManager.BadTokenException ex) {
            TLogService.loge("docscanner", "ExcelImagePreviewActivity", ex);
        }
    }

    /**
     * Tints the given tool button with the accent color and records its id, so a second tap on it
     * and clearToolButtonSelection can recognise it.
     */
    private void setToolButtonSelected(int resource) {
        TextView tv = findViewById(resource);
        DocScannerUtil.tintTextView(tv, android.support.v4.content.ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));
        currentTool = resource;
    }

    /**
     * Puts the recorded tool button back to the primary text color and forgets it; with nothing
     * recorded, -1, it does nothing.
     */
    private void clearToolButtonSelection() {
        if(currentTool > 0) {
            TextView tv = findViewById(currentTool);
            DocScannerUtil.tintTextView(tv, android.support.v4.content.ContextCompat.getColor(getApplicationContext(), R.color.textColorPrimary));
            currentTool = -1;
        }
    }

    /**
     * Saves the document layout when leaving edit mode. Source type 0 passes confirmPdf false, so
     * no prompt follows the save; type 1 is sent to single-page re-recognition inside
     * saveDocLayout regardless of the flag; any other type gets the PDF prompt.
     */
    protected class ExitEditListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // A negative page index has no entry in the shared list to look up.
            if(currentPage < 0){
                return;
            }

            ArrayList<ScannedFile> scannedFiles = SharedFileList.getInstance().getItems();
            ScannedFile scannedFile = scannedFiles.get(currentPage);

            if(scannedFile.getSourceType() == 0) {
                saveDocLayout(false);
            } else {
                saveDocLayout(true);
            }
        }
    }

    /**
     * Same choice as ExitEditListener, but for table layouts through saveTableLayout.
     */
    protected class ExitTableEditListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            if(currentPage < 0){
                return;
            }

            ArrayList<ScannedFile> scannedFiles = SharedFileList.getInstance().getItems();
            ScannedFile scannedFile = scannedFiles.get(currentPage);

            if(scannedFile.getSourceType() == 0) {
                saveTableLayout(false);
            } else {
                saveTableLayout(true);
            }
        }
    }

    /**
     * Routes the share menu entries to the methods below; it returns false for every item,
     * including ones with no case here.
     */
    protected class PopupMenuItemListener implements android.support.v7.widget.PopupMenu.OnMenuItemClickListener {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.shareimage:
                    shareImage();
                    break;
                case R.id.sharefile:
                    shareFile();
                    break;
                case R.id.emailfile:
                    emailFile();
                    break;
                case R.id.editfile:
                    editFile();
                    break;
            }

            return false;
        }
    }

    /**
     * Shares only the current page's thumbnail image.
     */
    protected void shareImage() {
        ArrayList<ScannedFile> scannedFiles = SharedFileList.getInstance().getItems();
        ScannedFile scannedFile = scannedFiles.get(currentPage);

        ArrayList<String> imageList = new ArrayList<>();
        imageList.add(scannedFile.getThumbnailPath());

        DocScannerUtil.shareImages(imageList, this);
    }

    /**
     * Type 1 pages share their own file, type 0 pages the output path from the intent; any other
     * source type shares nothing. emailFile and editFile below use the same two-way choice.
     */
    protected void shareFile() {
        ArrayList<ScannedFile> scannedFiles = SharedFileList.getInstance().getItems();
        ScannedFile scannedFile = scannedFiles.get(currentPage);

        if(scannedFile.getSourceType() == 1) {
            DocScannerUtil.shareFile(scannedFile.getFilePath(), this);
        } else if(scannedFile.getSourceType() == 0){
            final String outputPath = getIntent().getStringExtra("ocrofficepath");
            DocScannerUtil.shareFile(outputPath, this);
        }
    }

    protected void emailFile() {
        ArrayList<ScannedFile> scannedFiles = SharedFileList.getInstance().getItems();
        ScannedFile scannedFile = scannedFiles.get(currentPage);

        // Passes a recipient array holding one empty string, so the mail is prepared without an
        // address.
        String[] recipients = {""};
        if(scannedFile.getSourceType() == 1) {
            DocScannerUtil.shareByEmail(scannedFile.getFilePath(), this, recipients);
        } else if(scannedFile.getSourceType() == 0){
            final String outputPath = getIntent().getStringExtra("ocrofficepath");
            DocScannerUtil.shareByEmail(outputPath, this, recipients);
        }
    }

    protected void editFile() {
        ArrayList<ScannedFile> scannedFiles = SharedFileList.getInstance().getItems();
        ScannedFile scannedFile = scannedFiles.get(currentPage);

        if(scannedFile.getSourceType() == 1) {
            DocScannerUtil.openFile(scannedFile.getFilePath(), this);
        } else if(scannedFile.getSourceType() == 0){
            final String outputPath = getIntent().getStringExtra("ocrofficepath");
            DocScannerUtil.openFile(outputPath, this);
        }
    }

    /**
     * Re-recognises the whole PDF as a document. The native call runs on the worker thread and
     * returns a JSON string whose "code" picks the outcome; on success the Base64 "Data" field,
     * when present, is decoded and written to outputPath. The code is returned even when writing
     * fails, and "" when the JSON cannot be parsed, which handleResult reports as the generic
     * failure.
     */
    private class PdfDocRedetectTask extends AsyncTask<Void, Void, String> {
        private ArrayList<String> pagePaths = new ArrayList<>();
        private String pdfPath;
        private String outputPath;

        /**
         * Runs on the background thread, so everything in requestRedetect, including the file
         * write, stays off the UI thread.
         */
        protected String doInBackground(Void... args) {
            return this.requestRedetect(args);
        }

        /**
         * Called on the UI thread with the code from doInBackground.
         */
        protected void onPostExecute(String result) {
            this.handleResult(result);
        }

        public PdfDocRedetectTask(ArrayList<String> pagePaths, String pdfPath, String outputPath) {
            this.pagePaths.addAll(pagePaths);
            this.pdfPath = pdfPath;
            this.outputPath = outputPath;
        }

        /**
         * Runs on the UI thread before the background work, so the scan line moves while the
         * request is running.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            startScanAnimation();
        }

        protected String requestRedetect(Void... args){
            String ocrResult = OcreJniLib.redetectpdfdoc(OfficeImagePreviewActivity.this, this.pdfPath, this.pagePaths.toArray(new String[0]));

            JSONObject jsonObject;
            String resultCode = "";

            try {
                jsonObject = new JSONObject(ocrResult);
                resultCode = jsonObject.getString("code");

                if(resultCode.equals("ok_reocrpdfdoc")) {
                    // A successful request is counted as a custom analytics hit before the file is
                    // written.
                    MANHitBuilders.MANCustomHitBuilder customBuilder = new MANHitBuilders.MANCustomHitBuilder("reocrpdfdoc");
                    MANServiceProvider.getService().getMANAnalytics().getDefaultTracker().send(customBuilder.build());

                    // The returned directory is only checked for null; the file itself goes to
                    // outputPath.
                    File ocrdir = DocScannerUtil.ensureOcrFileDir(OfficeImagePreviewActivity.this);

                    if(ocrdir != null) {
                        try {
                            if(jsonObject.has("Data")) {
                                byte[] fileData = Base64.decode(jsonObject.getString("Data"), Base64.DEFAULT);

                                File ocrfile = new File(this.outputPath);
                                FileOutputStream fos = new FileOutputStream(ocrfile);
                                BufferedOutputStream bos = new BufferedOutputStream(fos);

                                bos.write(fileData);
                                bos.flush();
                                bos.close();
                            }
                        }catch (IOException ex) {
                            TLogService.loge("docscanner", "ExcelImagePreviewActivity", ex);
                        } catch (Exception ex) {
                            TLogService.loge("docscanner", "ExcelImagePreviewActivity", ex);
                        }
                    }
                }
            } catch (JSONException ex) {
                TLogService.loge("docscanner", "ExcelImagePreviewActivity", ex);
            }

            return resultCode;
        }

        /**
         * On success with a non-empty output path it opens the written file in OcrViewOffice, then
         * after one second stops the animation and closes this activity. A used-up count shows the
         * member dialog unless the activity is finishing; any other code shows a toast whose text
         * depends on the known error suffixes, with a generic message otherwise.
         */
        protected void handleResult(String result){
            super.onPostExecute(result);

            if (result.equals("ok_reocrpdfdoc")) {
                if (!this.outputPath.isEmpty()) {
                    Intent intent = new Intent(OfficeImagePreviewActivity.this, OcrViewOffice.class);
                    intent.putExtra("tbsreaderfilepath", this.outputPath);
                    startActivity(intent);

                    // The delay is posted on the pager view, so the animation keeps running for a
                    // second while the viewer starts.
                    viewPager.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            stopScanAnimation();
                            OfficeImagePreviewActivity.this.finish();
                        }
                    }, 1000);
                }
            } else if (result.equals("err_reocrpdfdoc_exceedmax")) {
                if(!isFinishing()) {
                    showMemberDialog();
                }

                stopScanAnimation();
            } else {
                String msg = "识别文档失败";

                if (result.equals("err_reocrpdfdoc_invalidsign")) {
                    msg = "请求参数签名错误, 无效的请求参数, 请重新识别";
                } else if (result.equals("err_reocrpdfdoc_timeout")) {
                    msg = "请求服务超时, 请重新识别";
                } else if (result.equals("err_reocrpdfdoc_replayattack")) {
                    msg = "请求被认定为重复攻击, 拒接服务";
                }

                stopScanAnimation();

                Toast toast = Toast.makeText(OfficeImagePreviewActivity.this, msg, Toast.LENGTH_SHORT);
                // The toast text is enlarged by reaching into its default view, a LinearLayout with
                // the message TextView as its first child. A toast without a view (targets of API
                // 30 and later) is shown as it is.
                if(toast != null) {
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    LinearLayout toastLayout = (LinearLayout) toast.getView();
                    if(toastLayout != null) {
                        TextView messageTextView = (TextView) toastLayout.getChildAt(0);
                        messageTextView.setTextSize(16);
                    }
                    toast.show();
                }
            }
        }
    }

    /**
     * PDF table counterpart of PdfDocRedetectTask: it sends every page path without a PDF path and
     * uses the "ok_reocrpdftb" family of codes. The Base64 "Data" write to outputPath and the
     * result handling follow the same steps.
     */
    private class PdfTableRedetectTask extends AsyncTask<Void, Void, String> {
        private ArrayList<String> pagePaths = new ArrayList<>();
        private String outputPath;

        protected String doInBackground(Void... args) {
            return this.requestRedetect(args);
        }

        protected void onPostExecute(String result) {
            this.handleResult(result);
        }

        public PdfTableRedetectTask(ArrayList<String> pages, String outputPath) {
            this.pagePaths.addAll(pages);
            this.outputPath = outputPath;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            startScanAnimation();
        }

        protected String requestRedetect(Void... args){
            // Runs on the worker thread; the page order matches the shared list order built in
            // confirmReocrPdf.
            String ocrResult = OcreJniLib.redetectpdftable(OfficeImagePreviewActivity.this, this.pagePaths.toArray(new String[0]));

            JSONObject jsonObject;
            String resultCode = "";

            try {
                jsonObject = new JSONObject(ocrResult);
                resultCode = jsonObject.getString("code");

                if(resultCode.equals("ok_reocrpdftb")) {
                    MANHitBuilders.MANCustomHitBuilder customBuilder = new MANHitBuilders.MANCustomHitBuilder("reocrpdftable");
                    MANServiceProvider.getService().getMANAnalytics().getDefaultTracker().send(customBuilder.build());

                    File ocrdir = DocScannerUtil.ensureOcrFileDir(OfficeImagePreviewActivity.this);

                    if (ocrdir != null) {
                        try {
                            if (jsonObject.has("Data")) {
                                byte[] fileData = Base64.decode(jsonObject.getString("Data"), Base64.DEFAULT);

                                File ocrfile = new File(this.outputPath);
                                FileOutputStream fos = new FileOutputStream(ocrfile);
                                BufferedOutputStream bos = new BufferedOutputStream(fos);

                                bos.write(fileData);
                                bos.flush();
                                bos.close();
                            }
                        } catch (IOException ex) {
                            TLogService.loge("docscanner", "ExcelImagePreviewActivity", ex);
                        } catch (Exception ex) {
                            TLogService.loge("docscanner", "ExcelImagePreviewActivity", ex);
                        }
                    }
                }
            } catch (JSONException ex) {
                TLogService.loge("docscanner", "ExcelImagePreviewActivity", ex);
            }

            return resultCode;
        }

        /**
         * Same outcome rules as the document PDF task: open the file and finish after one second,
         * show the member dialog, or toast an error chosen by code.
         */
        protected void handleResult(String result){
            super.onPostExecute(result);

            if (result.equals("ok_reocrpdftb")) {
                if (!this.outputPath.isEmpty()) {
                    Intent intent = new Intent(OfficeImagePreviewActivity.this, OcrViewOffice.class);
                    intent.putExtra("tbsreaderfilepath", this.outputPath);
                    startActivity(intent);

                    viewPager.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            stopScanAnimation();
                            OfficeImagePreviewActivity.this.finish();
                        }
                    }, 1000);
                }
            } else if (result.equals("err_reocrpdftb_exceedmax")) {
                if(!isFinishing()) {
                    showMemberDialog();
                }

                stopScanAnimation();
            } else {
                String msg = "识别文档失败";

                if (result.equals("err_reocrpdftb_invalidsign")) {
                    msg = "请求参数签名错误, 无效的请求参数, 请重新识别";
                } else if (result.equals("err_reocrpdftb_timeout")) {
                    msg = "请求服务超时, 请重新识别";
                } else if (result.equals("err_reocrpdftb_replayattack")) {
                    msg = "请求被认定为重复攻击, 拒接服务";
                }

                stopScanAnimation();

                Toast toast = Toast.makeText(OfficeImagePreviewActivity.this, msg, Toast.LENGTH_SHORT);
                if(toast != null) {
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    LinearLayout toastLayout = (LinearLayout) toast.getView();
                    if(toastLayout != null) {
                        TextView messageTextView = (TextView) toastLayout.getChildAt(0);
                        messageTextView.setTextSize(16);
                    }
                    toast.show();
                }
            }
        }
    }

    /**
     * Re-recognises one table page from its edited layout file and thumbnail, writing the returned
     * spreadsheet over the page's own file path. Codes use the "reocrtblayout" family; the JSON,
     * Base64 and file-write steps match the PDF tasks.
     */
    private class TableRedetectTask extends AsyncTask<Void, Void, String> {
        private String layoutPath;
        private String imagePath;
        private String outputPath;

        protected String doInBackground(Void... args) {
            return this.requestRedetect(args);
        }

        protected void onPostExecute(String result) {
            this.handleResult(result);
        }

        public TableRedetectTask(String layoutPath, String imagePath, String outputPath) {
            this.layoutPath = layoutPath;
            this.imagePath = imagePath;
            this.outputPath = outputPath;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            startScanAnimation();
        }

        protected String requestRedetect(Void... args){
            // The output path is passed to the native call and the decoded "Data" is also written
            // to it.
            String ocrResult = OcreJniLib.redetecttable(OfficeImagePreviewActivity.this, this.layoutPath, this.imagePath, this.outputPath);

            JSONObject jsonObject;
            String retcode = "";

            try {
                jsonObject = new JSONObject(ocrResult);
                retcode = jsonObject.getString("code");

                if(retcode.equals("ok_reocrtblayout")) {
                    MANHitBuilders.MANCustomHitBuilder customBuilder = new MANHitBuilders.MANCustomHitBuilder("reocrtable");
                    MANServiceProvider.getService().getMANAnalytics().getDefaultTracker().send(customBuilder.build());

                    File ocrdir = DocScannerUtil.ensureOcrFileDir(OfficeImagePreviewActivity.this);

                    if(ocrdir != null) {
                        try {
                            if(jsonObject.has("Data")) {
                                byte[] fileData = Base64.decode(jsonObject.getString("Data"), Base64.DEFAULT);

                                File ocrfile = new File(this.outputPath);
                                FileOutputStream fos = new FileOutputStream(ocrfile);
                                BufferedOutputStream bos = new BufferedOutputStream(fos);

                                bos.write(fileData);
                                bos.flush();
                                bos.close();
                            }
                        } catch (IOException ex) {
                            TLogService.loge("docscanner", "ExcelImagePreviewActivity", ex);
                        } catch (Exception ex) {
                            TLogService.loge("docscanner", "ExcelImagePreviewActivity", ex);
                        }
                    }
                }
            } catch (JSONException ex) {
                TLogService.loge("docscanner", "ExcelImagePreviewActivity", ex);
            }

            return retcode;
        }

        /**
         * On success the rewritten page file opens in OcrViewOffice; failures use a table-specific
         * generic message when no known error code matches.
         */
        protected void handleResult(String result){
            super.onPostExecute(result);

            if (result.equals("ok_reocrtblayout")) {
                if (!this.outputPath.isEmpty()) {
                    Intent intent = new Intent(OfficeImagePreviewActivity.this, OcrViewOffice.class);
                    intent.putExtra("tbsreaderfilepath", this.outputPath);
                    startActivity(intent);

                    viewPager.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            stopScanAnimation();
                            OfficeImagePreviewActivity.this.finish();
                        }
                    }, 1000);
                }
            } else if (result.equals("err_reocrtblayout_exceedmax")) {
                if(!isFinishing()) {
                    showMemberDialog();
                }

                stopScanAnimation();
            } else {
                String msg = "识别表格失败";

                if (result.equals("err_reocrtblayout_invalidsign")) {
                    msg = "请求参数签名错误, 无效的请求参数, 请重新识别";
                } else if (result.equals("err_reocrtblayout_timeout")) {
                    msg = "请求服务超时, 请重新识别";
                } else if (result.equals("err_reocrtblayout_replayattack")) {
                    msg = "请求被认定为重复攻击, 拒接服务";
                }

                stopScanAnimation();

                Toast toast = Toast.makeText(OfficeImagePreviewActivity.this, msg, Toast.LENGTH_SHORT);
                if(toast != null) {
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    LinearLayout toastLayout = (LinearLayout) toast.getView();
                    if(toastLayout != null) {
                        TextView messageTextView = (TextView) toastLayout.getChildAt(0);
                        messageTextView.setTextSize(16);
                    }
                    toast.show();
                }
            }
        }
    }

    /**
     * Single-page document counterpart of TableRedetectTask, called for ".docx" outputs in
     * confirmReocrLayout, with the "reocrdoclayout" family of codes.
     */
    private class DocLayoutRedetectTask extends AsyncTask<Void, Void, String> {
        private String layoutPath;
        private String imagePath;
        private String outputPath;

        protected String doInBackground(Void... args) {
            return this.requestRedetect(args);
        }

        protected void onPostExecute(String result) {
            this.handleResult(result);
        }

        public DocLayoutRedetectTask(String layoutPath, String imagePath, String outputPath) {
            this.layoutPath = layoutPath;
            this.imagePath = imagePath;
            this.outputPath = outputPath;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            startScanAnimation();
        }

        protected String requestRedetect(Void... args){
            // Sends the edited layout, the thumbnail and the output path to the native layout
            // re-recognition.
            String ocrResult = OcreJniLib.redetectlayout(OfficeImagePreviewActivity.this, this.layoutPath, this.imagePath, this.outputPath);

            JSONObject jsonObject;
            String retcode = "";

            try {
                jsonObject = new JSONObject(ocrResult);
                retcode = jsonObject.getString("code");

                if(retcode.equals("ok_reocrdoclayout")) {
                    MANHitBuilders.MANCustomHitBuilder customBuilder = new MANHitBuilders.MANCustomHitBuilder("reocrdoc");
                    MANServiceProvider.getService().getMANAnalytics().getDefaultTracker().send(customBuilder.build());

                    File ocrdir = DocScannerUtil.ensureOcrFileDir(OfficeImagePreviewActivity.this);

                    if (ocrdir != null) {
                        try {
                            if (jsonObject.has("Data")) {
                                byte[] fileData = Base64.decode(jsonObject.getString("Data"), Base64.DEFAULT);

                                File ocrfile = new File(this.outputPath);
                                FileOutputStream fos = new FileOutputStream(ocrfile);
                                BufferedOutputStream bos = new BufferedOutputStream(fos);

                                bos.write(fileData);
                                bos.flush();
                                bos.close();
                            }
                        } catch (IOException ex) {
                            TLogService.loge("docscanner", "ExcelImagePreviewActivity", ex);
                        } catch (Exception ex) {
                            TLogService.loge("docscanner", "ExcelImagePreviewActivity", ex);
                        }
                    }
                }
            } catch (JSONException ex) {
                TLogService.loge("docscanner", "ExcelImagePreviewActivity", ex);
            }

            return retcode;
        }

        /**
         * Result handling matches TableRedetectTask, differing only in codes and the generic
         * failure text.
         */
        protected void handleResult(String result){
            super.onPostExecute(result);

            if (result.equals("ok_reocrdoclayout")) {
                if (!this.outputPath.isEmpty()) {
                    Intent intent = new Intent(OfficeImagePreviewActivity.this, OcrViewOffice.class);
                    intent.putExtra("tbsreaderfilepath", this.outputPath);
                    startActivity(intent);

                    viewPager.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            stopScanAnimation();
                            OfficeImagePreviewActivity.this.finish();
                        }
                    }, 1000);
                }
            } else if (result.equals("err_reocrdoclayout_exceedmax")) {
                if(!isFinishing()) {
                    showMemberDialog();
                }

                stopScanAnimation();
            } else {
                String msg = "识别文档失败";

                if (result.equals("err_reocrdoclayout_invalidsign")) {
                    msg = "请求参数签名错误, 无效的请求参数, 请重新识别";
                } else if (result.equals("err_reocrdoclayout_timeout")) {
                    msg = "请求服务超时, 请重新识别";
                } else if (result.equals("err_reocrdoclayout_replayattack")) {
                    msg = "请求被认定为重复攻击, 拒接服务";
                }

                stopScanAnimation();

                Toast toast = Toast.makeText(OfficeImagePreviewActivity.this, msg, Toast.LENGTH_SHORT);
                if(toast != null) {
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    LinearLayout toastLayout = (LinearLayout) toast.getView();
                    if(toastLayout != null) {
                        TextView messageTextView = (TextView) toastLayout.getChildAt(0);
                        messageTextView.setTextSize(16);
                    }
                    toast.show();
                }
            }
        }
    }

    protected class BackButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Closes the preview without saving, even while edit mode is on.
            OfficeImagePreviewActivity.this.finish();
        }
    }

    /**
     * Chooses by the current page's file extension. For ".xlsx" or ".docx", edit mode leads to a
     * single-page save with confirmPdf true, otherwise to the history screen. For layout files
     * from a PDF, any page marked in editedPages or active edit mode leads to saving all pages;
     * otherwise to history. Other extensions do nothing.
     */
    protected class FinishListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            ArrayList<ScannedFile> scannedFiles = SharedFileList.getInstance().getItems();
            ScannedFile scannedFile = scannedFiles.get(currentPage);
            final String ocrfilepath = scannedFile.getFilePath();

            final String extension = DocScannerUtil.getFileExtension(ocrfilepath);
            if(extension.equals(".xlsx") || extension.equals(".docx")) {
                if(editMode) {
                    if(extension.equals(".xlsx")) {
                        saveTableLayout(true);
                    } else if(extension.equals(".docx")) {
                        saveDocLayout(true);
                    }
                } else {
                    Intent intent = new Intent(OfficeImagePreviewActivity.this, OfficeHistoryActivity.class);
                    // CLEAR_TOP with SINGLE_TOP removes activities above an existing history
                    // screen and hands it this intent instead of creating a new one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    OfficeImagePreviewActivity.this.finish();
                }
            } else if(extension.equals(".tblayout") || extension.equals(".doclayout")) {
                // Example: saves completed on pages 1 and 3 give editedPages {1:1, 3:1}, so
                // editedCount is 2 and all layouts are saved again.
                int editedCount = 0;

                for(int i = 0; i < editedPages.size(); i++){
                    Integer pageEditCount = editedPages.valueAt(i);
                    if(pageEditCount != null) {
                        editedCount += pageEditCount.intValue();
                    }
                }

                if(editedCount > 0 || editMode){
                    if(extension.equals(".tblayout")) {
                        saveAllTableLayouts();
                    } else if(extension.equals(".doclayout")) {
                        saveAllDocLayouts();
                    }
                } else {
                    Intent intent = new Intent(OfficeImagePreviewActivity.this, OfficeHistoryActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    OfficeImagePreviewActivity.this.finish();
                }
            }
        }
    }

    protected class ShareMenuListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The theme wrapper applies popupMenuStyle to the menu, which is anchored to the
            // tapped share button.
            ContextThemeWrapper wrapper = new ContextThemeWrapper(OfficeImagePreviewActivity.this, R.style.popupMenuStyle);
            popupMenu = new android.support.v7.widget.PopupMenu(wrapper, view);

            popupMenu.getMenuInflater().inflate(R.menu.shareexcel_options, popupMenu.getMenu());
            popupMenu.setOnMenuItemClickListener(new PopupMenuItemListener());
            popupMenu.setGravity(Gravity.TOP|Gravity.RIGHT);

            popupMenu.show();
        }
    }

    /**
     * Opens the current page's document in OcrViewOffice and closes this activity. Type 1 pages
     * pass their own file path and type 0 pages the intent's output path; any other type starts
     * the viewer without a path.
     */
    protected class ViewOfficeListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            ArrayList<ScannedFile> scannedFiles = SharedFileList.getInstance().getItems();
            // Guards against an empty shared list or a page index past its end.
            if(scannedFiles.size() > 0 && scannedFiles.size() > currentPage){
                ScannedFile scannedFile = scannedFiles.get(currentPage);

                Intent intent = new Intent(OfficeImagePreviewActivity.this, OcrViewOffice.class);

                if(scannedFile.getSourceType() == 1) {
                    intent.putExtra("tbsreaderfilepath", scannedFile.getFilePath());
                } else if(scannedFile.getSourceType() == 0){
                    final String outputPath = getIntent().getStringExtra("ocrofficepath");
                    intent.putExtra("tbsreaderfilepath", outputPath);
                }

                startActivity(intent);
                OfficeImagePreviewActivity.this.finish();
            }
        }
    }

    /**
     * Enters edit mode only when the current page's layout file exists, otherwise it shows a
     * toast. Document layouts show the region toolbar and take a snapshot that undoLayout later
     * restores; table layouts show the table toolbar and call extractRegions. Both hide the bottom
     * bar, lock paging and set editMode, even when the page has no overlay view.
     */
    protected class EditLayoutListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            ArrayList<ScannedFile> scannedFiles = SharedFileList.getInstance().getItems();
            ScannedFile scannedFile = scannedFiles.get(currentPage);

            final String layoutPath = getLayoutPath(scannedFile);
            final String extension = DocScannerUtil.getFileExtension(layoutPath);

            File layoutFile = new File(layoutPath);

            if(layoutFile.exists()) {
                OcrLayoutView ocrLayoutView = getLayoutView(currentPage);

                if(extension.equals(".doclayout")) {
                    RelativeLayout bottombar = findViewById(R.id.prevoffice_bottombar);
                    bottombar.setVisibility(View.GONE);

                    HorizontalScrollView scrollView = findViewById(R.id.editlayout_bottoolbar);
                    scrollView.setVisibility(View.VISIBLE);

                    viewPager.setCanSlide(false);

                    editMode = true;

                    if(ocrLayoutView != null) {
                        ocrLayoutView.snapshotLayout();
                    }
                } else if(extension.equals(".tblayout")) {
                    RelativeLayout bottombar = findViewById(R.id.prevoffice_bottombar);
                    bottombar.setVisibility(View.GONE);

                    HorizontalScrollView scrollView = findViewById(R.id.edittblayout_bottoolbar);
                    scrollView.setVisibility(View.VISIBLE);

                    viewPager.setCanSlide(false);

                    editMode = true;

                    if(ocrLayoutView != null){
                        ocrLayoutView.extractRegions();
                    }
                }
            } else {
                Toast.makeText(OfficeImagePreviewActivity.this, "未找到版式数据", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Toggle for the region-adding tool: from any other tool it sets tool code 0 on the overlay,
     * drops the selection and moves the highlight here; tapping it again clears the highlight and
     * sets tool -1. The other tool buttons below follow the same pattern with their own codes.
     */
    private class AddTextRegionListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            OcrLayoutView ocrLayoutView = getLayoutView(currentPage);
            if(ocrLayoutView == null){
                return;
            }

            // currentTool holds a button id, so comparing with this button's id tells a first tap
            // from a second.
            if(currentTool != R.id.addtextregion) {
                ocrLayoutView.setTool(0);
                ocrLayoutView.setSelectObject(null);

                clearToolButtonSelection();
                setToolButtonSelected(R.id.addtextregion);
            } else {
                clearToolButtonSelection();
                ocrLayoutView.setTool(-1);
            }
        }
    }

    private class AddImageRegionListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            OcrLayoutView ocrLayoutView = getLayoutView(currentPage);
            if(ocrLayoutView == null){
                return;
            }

            // Same toggle with tool code 1.
            if(currentTool != R.id.addimageregion) {
                ocrLayoutView.setTool(1);
                ocrLayoutView.setSelectObject(null);

                clearToolButtonSelection();
                setToolButtonSelected(R.id.addimageregion);
            } else {
                clearToolButtonSelection();
                ocrLayoutView.setTool(-1);
            }
        }
    }

    private class AddTableRegionListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            OcrLayoutView ocrLayoutView = getLayoutView(currentPage);
            if(ocrLayoutView == null){
                return;
            }

            // Same toggle with tool code 2.
            if(currentTool != R.id.addtableregion) {
                ocrLayoutView.setTool(2);
                ocrLayoutView.setSelectObject(null);

                clearToolButtonSelection();
                setToolButtonSelected(R.id.addtableregion);
            } else {
                clearToolButtonSelection();
                ocrLayoutView.setTool(-1);
            }
        }
    }

    private class DeleteRegionListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            OcrLayoutView ocrLayoutView = getLayoutView(currentPage);
            if(ocrLayoutView == null){
                return;
            }

            // Acts on whatever the current page's overlay has selected; with no overlay the tap is
            // ignored.
            ocrLayoutView.deleteSelected();
        }
    }

    private class ResetRegionListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            OcrLayoutView ocrLayoutView = getLayoutView(currentPage);
            if(ocrLayoutView == null){
                return;
            }

            // Restores the snapshot taken when document editing began, without leaving edit mode.
            ocrLayoutView.undoLayout();
        }
    }

    private class AddHorizontalLineListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            OcrLayoutView ocrLayoutView = getLayoutView(currentPage);
            if(ocrLayoutView == null){
                return;
            }

            // Same toggle with tool code 5, for the table toolbar.
            if(currentTool != R.id.add_horline) {
                ocrLayoutView.setTool(5);
                ocrLayoutView.setSelectObject(null);

                clearToolButtonSelection();
                setToolButtonSelected(R.id.add_horline);
            } else {
                clearToolButtonSelection();
                ocrLayoutView.setTool(-1);
            }
        }
    }

    private class AddVerticalLineListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            OcrLayoutView ocrLayoutView = getLayoutView(currentPage);
            if(ocrLayoutView == null){
                return;
            }

            // Same toggle with tool code 6.
            if(currentTool != R.id.add_verline) {
                ocrLayoutView.setTool(6);
                ocrLayoutView.setSelectObject(null);

                clearToolButtonSelection();
                setToolButtonSelected(R.id.add_verline);
            } else {
                clearToolButtonSelection();
                ocrLayoutView.setTool(-1);
            }
        }
    }

    private class RemoveLineListener implements  View.OnClickListener {
        @Override
        public void onClick(View view) {
            OcrLayoutView ocrLayoutView = getLayoutView(currentPage);
            if(ocrLayoutView == null){
                return;
            }

            // Enabled only while a grid with a removable guide is selected, as set in
            // layoutListener.onBlockSelected.
            ocrLayoutView.resetSelectedBlock();
        }
    }

    private class DeleteCellLineListener implements  View.OnClickListener {

        @Override
        public void onClick(View view) {
            OcrLayoutView ocrLayoutView = getLayoutView(currentPage);
            if(ocrLayoutView == null){
                return;
            }

            // Same toggle with tool code 7; this button shares its enabled state with remove_line.
            if(currentTool != R.id.delcellline) {
                ocrLayoutView.setTool(7);
                ocrLayoutView.setSelectObject(null);

                clearToolButtonSelection();
                setToolButtonSelected(R.id.delcellline);
            } else {
                clearToolButtonSelection();
                ocrLayoutView.setTool(-1);
            }
        }
    }

    private class ResetTableListener implements  View.OnClickListener {
        @Override
        public void onClick(View view) {
            OcrLayoutView ocrLayoutView = getLayoutView(currentPage);
            if(ocrLayoutView == null){
                return;
            }

            // Drops all unsaved table edits on the current page by reloading its layout, while
            // edit mode stays on.
            ocrLayoutView.reloadLayout();
        }
    }

    /**
     * From API 16 the layout flags let the content extend under the status and navigation bars
     * while both stay visible; below that the flags are 0, which clears any system UI flags on the
     * decor view.
     */
    private void applyFullscreenFlags() {
        int flags = 0;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        }

        View decorView = getWindow().getDecorView();
        if(decorView != null) {
            decorView.setSystemUiVisibility(flags);
        }
    }
}
