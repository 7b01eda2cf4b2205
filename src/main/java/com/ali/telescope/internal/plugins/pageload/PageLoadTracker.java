/*
 * Estimates how long an Android page takes to load by repeatedly scanning its view tree and
 * measuring how much of the screen is covered by views that show content. onActivityStart builds
 * screen-sized column and row maps and Choreographer callbacks. After each global layout,
 * DrawTimeTracker times the next frame and calls scanAndScore, while checkLoadProgress runs extra
 * scans with time-based cut-offs. scanAndScore walks the tree through scanViewTree, which marks
 * the columns and rows of non-blank leaf views and accumulates structural counts, then turns the
 * marks into coverage percentages and decides whether to call finishLoad. finishLoad works once
 * per page until resetState clears the state; it derives the load time, fills a PageStat and sends
 * a PageLoadEvent, and rescans are requested as message 16 on pageMonitor.handler with a 100 ms
 * delay.
 */
package com.ali.telescope.internal.plugins.pageload;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.DrawableWrapper;
import android.graphics.drawable.PictureDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Choreographer;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsSeekBar;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ali.telescope.device.DeviceInfo;
import com.ali.telescope.device.ScreenUtils;
import com.ali.telescope.util.TelescopeLog;

import java.lang.reflect.Field;
import java.util.Arrays;

/**
 * 页面监控，继承这个类来监听不同的页面
 */
public class PageLoadTracker  {

    /**
     * Root of the view tree walked by scanAndScore; set by bindRootView, cleared by resetState,
     * and checked for null before every scan and every layout callback.
     */
    protected volatile View rootView;

    volatile View pendingView;

    /**
     * Read only in finishLoad: on a cold open whose startTime falls less than 2000 ms after a
     * positive pauseTime, the load is measured from pauseTime instead, and the field is then set
     * to 0 so it applies once.
     */
    long pauseTime = 0;
    long loadDuration = 0;
    /**
     * Millisecond time of the latest scan judged as progress, not only the first draw:
     * scanAndScore moves it forward while the score holds or grows, and finishLoad subtracts
     * startTime (or pauseTime) from it to get loadDuration.
     */
    long firstDrawTime = 0;

    /**
     * Number of ViewGroup nodes counted by the previous and the current scanViewTree walk; a score
     * that stops changing or jumps sharply drives finish decisions in scanAndScore.
     */
    int lastScore = 0;
    int currentScore = 0;
    /**
     * Scan counters: scans since half load, consecutive full scans with an equal score, and
     * consecutive full scans with unchanged node totals.
     */
    int halfLoadedFrames = 0;
    int sameScoreCount = 0;
    int unchangedCount = 0;
    int drawCountAfterContent = 0;
    /**
     * Global layouts seen for the current page; checkLoadProgress waits for the first one on cold
     * opens and uses one versus several layouts to choose its time limit.
     */
    short layoutCount;

    /**
     * One byte per screen column and row, set to 1 once a content view covers it. onActivityStart
     * points portraitMap at the longer array and landscapeMap at the shorter, so onGlobalLayout
     * can swap which one acts as widthMap or heightMap on rotation. Marks are cleared only in
     * resetState, so they accumulate over all scans of a page.
     */
    byte[] portraitMap;
    byte[] landscapeMap;
    byte[] widthMap;
    byte[] heightMap;

    /**
     * Horizontal and vertical coverage percentages of the latest scan after band smoothing; read
     * by checkLoadFinish and checkLoadProgress.
     */
    int coveragePercent;
    int lastDrawPercent;
    /**
     * Consecutive full scans in which vertical coverage did not change.
     */
    int stableCount;
    int idleCount;
    int pendingCheckCount;
    int booleanCount;
    boolean layoutChanged;
    boolean editTextFocused;
    /**
     * contentReady is set once coverage reaches 50% of columns and 70% of rows, halfLoaded at 50%
     * and 50%; after contentReady scanViewTree stops marking leaves, and both flags shorten the
     * waits in checkLoadProgress.
     */
    boolean contentReady;
    boolean halfLoaded;

    /**
     * Screen area fractions computed once in onActivityStart; for 1080 by 1920 they are 1,658,880,
     * 1,036,800 and 207,360 pixels.
     */
    int scanArea;
    int halfScreenArea;
    int tenthScreenArea;

    boolean scanDone;
    /**
     * Set by finishLoad and cleared only by resetState; while true, no scan, layout handling or
     * finish attempt does any work.
     */
    boolean finished;
    /**
     * Tree depth of the first visible RelativeLayout met in the walk, 0 if none; reset on each
     * layout.
     */
    short firstNestedDepth;

    protected PageMonitor pageMonitor;
    protected Context appContext = null;
    /**
     * Refreshed from pageMonitor.currentPageStat in onActivityStart and resetState, which also
     * moves the old value to previousPageStat; fillPageStat builds the reported event from it.
     */
    PageStat pageStat;
    PageStat previousPageStat;
    // 屏幕宽，高
    int screenWidth = -1;
    int screenHeight = -1;

    // View树最大深度为一个short
    short maxDepth = 1;
    /**
     * Number of LinearLayouts having at least one child with a positive weight.
     */
    short linearWeightCount;
    // RelativeLayout的嵌套最大层级
    short maxRelativeDepth;
    // View树中只含一个子view的个数
    short singleChildCount;
    // View个数*深度的累加
    short weightedViewCount;

    /**
     * Reset on each layout and in resetState; while true, checkLoadFinish and several
     * checkLoadProgress rules do not finish.
     */
    boolean scanStopped = false;

    /**
     * The support-library DrawableWrapper is looked up by name because it may not be on the class
     * path; when absent, drawableWrapperClass stays null and isBlankDrawable skips that test.
     */
    protected PageLoadTracker() {
        try {
            drawableWrapperClass = Class.forName("android.support.v4.graphics.drawable.DrawableWrapper");
        } catch (Throwable t) {
        }
    }

    /**
     * Takes the calling thread's Choreographer and opens its private mLastFrameTimeNanos field by
     * reflection for readFrameTime. It does nothing once choreographer is set, and a reflection
     * failure leaves lastFrameTimeField null, which turns readFrameTime into a no-op.
     */
    @SuppressLint("NewApi")
    void setupFrameMonitor() {
        if (DeviceInfo.getInstance().getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN && choreographer == null) {
            try {
                choreographer = Choreographer.getInstance();
                lastFrameTimeField = choreographer.getClass().getDeclaredField("mLastFrameTimeNanos");
                if (lastFrameTimeField != null) {
                    lastFrameTimeField.setAccessible(true);
                }

            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies the Choreographer's last frame time, in System.nanoTime units, into
     * reflectedFrameTime; onGlobalLayout calls it so DrawTimeTracker can measure from that frame
     * to its own callback.
     */
    @SuppressLint("NewApi")
    void readFrameTime() {
        if (DeviceInfo.getInstance().getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN && choreographer != null
                && lastFrameTimeField != null) {
            try {
                reflectedFrameTime = lastFrameTimeField.getLong(choreographer);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Queues DrawTimeTracker for the next frame; a non-null choreographer means onActivityStart
     * has run, which on these API levels also created drawCallback.
     */
    @SuppressLint("NewApi")
    void postDrawCallback() {
        if (DeviceInfo.getInstance().getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN && choreographer != null) {
            choreographer.postFrameCallback(drawCallback);
        }
    }

    /**
     * The setup guarded by appContext being null runs once: frame monitor, screen size and
     * coverage maps. On every call it also rebinds pageStat, zeroes frameDurations when present,
     * restarts FrameTimeTracker and takes startTime from pageMonitor.currentPage.
     */
    @SuppressLint("NewApi")
    protected void onActivityStart(final Activity activity) {

        if (appContext == null) {
            appContext = activity.getApplicationContext();
            setupFrameMonitor();
            if (screenWidth <= 0) {
                screenWidth = DeviceInfo.getInstance().getScreenWidth();
                screenHeight = DeviceInfo.getInstance().getScreenHeight();
                scanArea = (int) (screenWidth * screenHeight * 0.8f);
                halfScreenArea = screenWidth * screenHeight / 2;
                tenthScreenArea = screenWidth * screenHeight / 10;
                screenRect.left = 0;
                screenRect.right = screenWidth;
                screenRect.top = 0;
                screenRect.bottom = screenHeight;
                widthMap = new byte[screenWidth];
                heightMap = new byte[screenHeight];
                // Example: a 1080 by 1920 portrait screen makes the 1920-byte heightMap
                // portraitMap and the 1080-byte widthMap landscapeMap.
                if (screenHeight > screenWidth) {
                    portraitMap = heightMap;
                    landscapeMap = widthMap;
                } else {
                    portraitMap = widthMap;
                    landscapeMap = heightMap;
                }
            }
        }

        pageStat = pageMonitor.currentPageStat;

        if (DeviceInfo.getInstance().getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN && drawCallback == null) {
            drawCallback = new DrawTimeTracker();
        }

        if (frameDurations != null) {
            for (int i = 0; i < frameDurations.length; i++) {
                frameDurations[i] = 0;
            }
            frameIndex = 0;
            lastFrameTime = System.nanoTime() / 1000000l;
        }

        if (DeviceInfo.getInstance().getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN && choreographer != null) {
            if (frameCallback == null) {
                frameCallback = new FrameTimeTracker();
            }
            firstFrameTime = 0;
            lastFrameNanos = 0;
            // Removing before posting keeps a single FrameTimeTracker queued, since it reposts
            // itself every frame.
            choreographer.removeFrameCallback(frameCallback);
            choreographer.postFrameCallback(frameCallback);
        }
        startTime = this.pageMonitor.currentPage.startTime;
        scanDone = false;
        pendingView = null;
    }

    /**
     * For pages that are not cold opens the clock restarts when the root view is bound; cold
     * opens, and pages with no current stat, keep the start time taken in onActivityStart.
     */
    protected void bindRootView(Activity activity, View rootView) {
        this.rootView = rootView;
        if (this.pageMonitor.currentPageStat != null && !this.pageMonitor.currentPageStat.isColdOpen) {
            startTime = System.nanoTime() / 1000000l;
        }
    }

    /**
     * Prepares for a new page by clearing the root view, finish flags, structural and timing
     * counters and the coverage maps, and by removing both frame callbacks so no frame work
     * continues for the old page.
     */
    protected void resetState(Activity activity) {
        pendingView = null;
        rootView = null;
        previousPageStat = pageStat;
        pageStat = this.pageMonitor.currentPageStat;
        maxDepth = 1;
        loadDuration = 0;
        firstDrawTime = 0;
        lastScore = 0;
        singleChildCount = 0;
        maxRelativeDepth = 0;
        linearWeightCount = 0;
        finished = false;
        scanStopped = false;

        contentReady = false;
        halfLoaded = false;
        layoutPassCount = 0;
        totalDrawTime = 0;

        maxDrawTime = 0;
        childCountTotal = 0;
        drawCountAfterContent = 0;
        halfLoadedFrames = 0;
        sameScoreCount = 0;
        unchangedCount = 0;
        needsDrawMeasure = false;

        layoutCount = 0;
        halfLoadedFrames = 0;

        emptyTextViewCount = 0;
        if (widthMap != null) {
            Arrays.fill(widthMap, 0, widthMap.length, (byte) 0);
            Arrays.fill(heightMap, 0, heightMap.length, (byte) 0);
        }
        coveragePercent = 0;
        lastDrawPercent = 0;
        stableCount = 0;
        idleCount = 0;
        frameCount = 0;
        booleanCount = 0;
        lastFrameNanos = 0;
        firstFrameTime = 0;

        removeFrameCallbacks();
    }

    Class drawableWrapperClass;

    /**
     * A drawable counts as showing nothing when it is null, a solid color, a shape, a container or
     * a wrapper (the framework one on API 23+, the support one when found); animation, picture and
     * all other drawables count as content. The order matters: AnimationDrawable is itself a
     * DrawableContainer, so it must be tested first.
     */
    @SuppressLint("NewApi")
    boolean isBlankDrawable(Drawable d) {

        if (d != null) {
            if (d instanceof AnimationDrawable || d instanceof PictureDrawable) {
                return false;
            }
            if (DeviceInfo.getInstance().getSdkVersion() >= Build.VERSION_CODES.M && d instanceof DrawableWrapper) {
                return true;
            }

            if (d instanceof ColorDrawable || d instanceof ShapeDrawable
                    || d instanceof DrawableContainer) {
                return true;
            }

            if ((drawableWrapperClass != null && drawableWrapperClass.isAssignableFrom(d.getClass()))) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Recursive walk that returns the number of ViewGroup nodes, since leaves return 0 and each
     * group adds 1 to its children's sum. It adds to the structural fields rather than assigning
     * them, so onGlobalLayout zeroes them before the scan that follows a layout. depth is 1 at the
     * root; relativeDepth and weightedLinearDepth count the visible RelativeLayouts and weighted
     * LinearLayouts above the node.
     */
    private int scanViewTree(View child, short depth, short relativeDepth, short weightedLinearDepth) {
        depth++;
        boolean valid = false;
        if (child instanceof ViewGroup) {
            int count = 0;
            ViewGroup vg = (ViewGroup) child;
            int childCount = vg.getChildCount();

            // Only visible groups add RelativeLayout depth and visible children, but invisible
            // groups are still walked for counting.
            if (child.getVisibility() == View.VISIBLE) {
                valid = true;
            }

            if (childCount == 1) {
                singleChildCount += 1;
            }

            if (child instanceof RelativeLayout) {
                if (valid) {
                    if (firstNestedDepth == 0) {
                        firstNestedDepth = depth;
                    }
                    relativeDepth += 1;
                    if (maxRelativeDepth < relativeDepth) {
                        maxRelativeDepth = relativeDepth;
                    }
                }
            } else if (child instanceof LinearLayout) {
                // The loop stops at the first weighted child, so each LinearLayout adds at most
                // once to the weight counters.
                for (int i = 0; i < childCount; i += 1) {
                    LinearLayout.LayoutParams childLp = (LinearLayout.LayoutParams) vg
                            .getChildAt(i).getLayoutParams();
                    if (childLp.weight > 0) {
                        weightedLinearDepth += 1;
                        linearWeightCount++;
                        break;
                    }
                }
            }

            if (maxDepth < depth) {
                maxDepth = depth;
            }

            int visibleChildCount = 0;

            for (int i = 0; i < childCount; i += 1) {
                View childView = vg.getChildAt(i);
                if (valid && childView.getVisibility() == View.VISIBLE) {
                    visibleChildCount++;

                }
                count += scanViewTree(childView, depth, relativeDepth, weightedLinearDepth);

            }

            // Children below nested RelativeLayouts or weighted LinearLayouts weigh more: 3
            // visible children at combined nesting 1 add 3*2*1+1 = 7, the same group at nesting 0
            // adds 3+1 = 4.
            if(weightedLinearDepth + relativeDepth > 0) {
                weightedViewCount += visibleChildCount * 2 * (weightedLinearDepth + relativeDepth) + 1;
            } else {
                weightedViewCount += visibleChildCount+ 1;
            }

            // childCountTotal counts every child plus the group; visibleChildSum counts only
            // visible children of visible groups, plus one.
            childCountTotal += childCount + 1;
            count += 1;
            visibleChildSum += visibleChildCount + 1;
            return count;
        } else {
            // After contentReady leaves are no longer measured, while groups are still counted so
            // the score keeps following the tree.
            if (contentReady) {
                return 0;
            }
            if (child == null || child.getVisibility() != View.VISIBLE) {
                return 0;
            }

            // 用于控件可见性判定
            int width = child.getWidth();
            int height = child.getHeight();

            if (width <= 0 || height <= 0) {
                return 0;
            }

            boolean shouldSkip = false;
            // EditText and CompoundButton are both TextViews, so they are tested first; they are
            // always marked once visible and sized, and a focused EditText lets scanAndScore
            // finish early.
            if (child instanceof EditText) {
                hasEditText = true;
                if (child.isFocused()) {
                    editTextFocused = true;
                }
            } else if (child instanceof CompoundButton) {

            } else if (child instanceof TextView) {
                TextView textView = (TextView) child;

                // A TextView with a blank background, empty text and no compound drawables (the
                // array equals four nulls) shows nothing, so it is not marked and is counted in
                // emptyTextViewCount.
                if (isBlankDrawable(textView.getBackground())
                        && TextUtils.isEmpty(textView.getText())
                        && Arrays.equals(textView.getCompoundDrawables(), new Drawable[4])) {
                    shouldSkip = true;
                    emptyTextViewCount++;
                }

            } else if (child instanceof ImageView) {
                ImageView imageView = (ImageView) child;
                if (isBlankDrawable(imageView.getBackground())
                        && isBlankDrawable(imageView.getDrawable())) {
                    shouldSkip = true;
                }

                if (!shouldSkip) {
                    // Thin strips such as dividers are ignored: on a 1920-pixel-tall screen a view
                    // 2 pixels wide and 600 tall (at least 480) is skipped.
                    if ((width < 10 && height >= screenHeight / 4) ||
                            (height < 10 && width >= screenWidth / 4)) {
                        shouldSkip = true;
                    }
                }
            } else if (child instanceof AbsSeekBar) {
                if (child.getBackground() != null) {
                    shouldSkip = true;
                }
            } else {
                // A plain android.view.View with a content description is marked whatever its
                // background; any other view needs a non-blank background and must not be a thin
                // strip.
                if (child.getContentDescription() != null
                        && child.getClass().getName()
                        .equals("android.view.View")) {
                    shouldSkip = false;
                } else {
                    boolean blankBackground = isBlankDrawable(child
                            .getBackground());
                    if (blankBackground) {
                        shouldSkip = true;
                    } else if ((width < 10 && height >= screenHeight / 4) ||
                            (height < 10 && width >= screenWidth / 4)) {
                        shouldSkip = true;
                    }
                }
            }

            if (!shouldSkip) {
                // Columns from left to right edge and rows from top to bottom edge are set to 1,
                // starting at 0 for negative positions and capped at the last index; a view at x =
                // -20 with width 100 marks columns 0 to 79.
                child.getLocationOnScreen(location);
                // 标记控件在横向上占用的像素列
                int startX = location[0] >= 0 ? location[0] : 0;
                int endX = width + location[0];
                if (endX > widthMap.length - 1) {
                    endX = widthMap.length - 1;
                }
                if (endX > startX) {
                    try {
                        int end = endX > widthMap.length ? widthMap.length : endX;
                        Arrays.fill(widthMap, startX, end, (byte) 1);
                    } catch (Exception e) {
                    }
                }
                // 标记控件在纵向上占用的像素行
                int startY = location[1] >= 0 ? location[1] : 0;
                int endY = height + location[1];
                if (endY > heightMap.length - 1) {
                    endY = heightMap.length - 1;
                }
                if (endY > startY) {
                    try {
                        int end = endY > heightMap.length ? heightMap.length : endY;
                        Arrays.fill(heightMap, startY, end, (byte) 1);
                    } catch (Exception e) {
                    }
                }
            }
            return 0;
        }
    }

    /**
     * Uses the calling thread's Choreographer, so it reaches the callbacks only on the thread that
     * posted them; errors are ignored.
     */
    @SuppressLint("NewApi")
    void removeFrameCallbacks() {
        // Callbacks are posted and removed from API 16.
        if (DeviceInfo.getInstance().getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN) {
            try {
                if (drawCallback != null) {
                    Choreographer.getInstance().removeFrameCallback(drawCallback);
                }
                if (frameCallback != null) {
                    Choreographer.getInstance().removeFrameCallback(frameCallback);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Copies the structural and timing counters and loadDuration into the given stat, then sends a
     * PageLoadEvent built from this tracker's pageStat through the monitor's reporter; a null stat
     * skips both steps.
     */
    void fillPageStat(PageStat stat) {
        if (stat == null) {
            return;
        }
        stat.pageStartTime =  startTime;
        stat.totalDrawTime = totalDrawTime;
        stat.layoutTimes = layoutPassCount;
        stat.maxDrawTime = maxDrawTime;
        stat.weightedViewCount = weightedViewCount;
        stat.linearWeightCount = linearWeightCount;
        stat.maxDepth = maxDepth;
        stat.singleChildCount = singleChildCount;
        stat.pageLoadTime = (int) loadDuration;
        stat.firstRelativeDepth = firstNestedDepth;
        stat.maxRelativeDepth = maxRelativeDepth;
        stat.childCount = childCountTotal;
        stat.visibleChildCount =visibleChildSum;

        if (pageStat != null) {
            PageLoadEvent event = new PageLoadEvent(System.currentTimeMillis(), pageStat.pageName, pageStat.pageId, pageStat.pageLoadTime);
            this.pageMonitor.telescopeContext.reportManager.getReporter().send(event);
        }
    }

    /**
     * Finishes as soon as the last scan's vertical coverage exceeds 10%, unless already finished
     * or held back by layoutChanged or scanStopped.
     */
    void checkLoadFinish() {
        if (this.finished || layoutChanged || scanStopped) {
            return;
        }

        if (lastDrawPercent > 10) {
            finishLoad();
        }
    }

    /**
     * finished is set before anything else, so this body runs at most once per page, even when the
     * stat then turns out to be null. It also drops pending rescans (message 16) and clears
     * pageMonitor.loading.
     */
    @SuppressLint("NewApi")
    void finishLoad() {
        if (finished || pageMonitor == null) {
            return;
        }
        finished = true;
        PageStat stat = this.pageMonitor.currentPageStat;
        if (stat == null) {
            return;
        }

        // Example: on a cold open with pauseTime 1000, startTime 1800 and firstDrawTime 2600, the
        // load time is 1600 ms rather than 800 ms.
        if (stat.isColdOpen && pauseTime > 0 && this.startTime > pauseTime
                && this.startTime - pauseTime < 2000) {
            loadDuration = this.firstDrawTime - this.pauseTime;
            long lastStartTime = this.startTime;
            long lastPauseTime = this.pauseTime;
            this.pauseTime = 0;
        } else {
            loadDuration = this.firstDrawTime - this.startTime;
        }
        if (loadDuration < 0) {
            loadDuration = 0;
        }

        if (DeviceInfo.getInstance().getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN && frameCallback != null && choreographer != null) {
            try {
                choreographer.removeFrameCallback(frameCallback);
            } catch (Exception e) {

            }
        }
        fillPageStat(stat);

        if (this.pageMonitor.handler != null) {
            this.pageMonitor.handler.removeMessages(16);
        }

        if (pageStat != null) {
            TelescopeLog.i("pageload@LoadTimeCalculate", "time cost", "pageName=" + pageStat.pageName, "pageLoadTime=" + pageStat.pageLoadTime
                            + "", "isColdOpen=" + pageStat.isColdOpen + "", "pageStartTime=" + pageStat.pageStartTime);
        } else {
            TelescopeLog.e("pageload@LoadTimeCalculate", "mPageStat is null !!!");
        }
        pageMonitor.loading = false;
    }

    public static boolean isPortrait(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    Choreographer choreographer;

    ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    /**
     * Each listener keeps the page id it was made for, so layouts reported for an earlier page are
     * ignored.
     */
    ViewTreeObserver.OnGlobalLayoutListener createLayoutListener(int pageId) {
        return new LayoutListener(pageId);
    }

    /**
     * simple is true when called from checkLoadProgress; such scans skip the stability counters,
     * the timeout check and the firstDrawTime advance, so only draw-triggered scans count as
     * progress.
     */
    void scanAndScore(boolean simple) {
        if (rootView == null) {
            return;
        }

        // Builds the maps here when onActivityStart has not, as long as the screen size is known.
        if (widthMap == null || heightMap == null) {
            if (screenWidth > 0 && screenHeight > 0) {
                widthMap = new byte[screenWidth];
                heightMap = new byte[screenHeight];
            }
        }

        if (widthMap == null || heightMap == null) {
            return;
        }

        int lastChildCount = childCountTotal;
        int lastVisibleCount = visibleChildSum;

        int markedColumns = 0;
        int markedRows = 0;
        int bandedColumns = 0;

        try {
            currentScore = scanViewTree(rootView, (short) 0, (short) 0, (short) 0);
        } catch (Throwable ignore) {
        }
        int percentX = 0;
        int percentY = 0;


        long now = System.nanoTime() / 1000000l; // used to get firstDrawTime

        if (firstDrawTime <= 0) {
            this.firstDrawTime = now; // both firstDrawTime and now are ms
        }

        if (halfLoaded) {
            halfLoadedFrames++;
        }

        if (contentReady) {
            drawCountAfterContent++;
        }

        if (!simple) {
            if (lastChildCount == childCountTotal && lastVisibleCount == visibleChildSum) {
                unchangedCount++;
            } else {
                unchangedCount = 0;
            }
        }


        for (int i = 0; i < widthMap.length; i++) {
            if (widthMap[i] > 0) {
                markedColumns++;
            }
        }

        for (int i = 0; i < heightMap.length; i++) {
            if (heightMap[i] > 0) {
                markedRows++;
            }
        }

        // The status bar height is added to the raw row count here and its rows are marked in
        // heightMap further down for the banded count.
        int statusBarHeight = ScreenUtils.getStatusBarHeight(appContext);
        markedRows += statusBarHeight;

        // Raw percentages; for example 700 of 1080 marked columns gives 700*100/1080 = 64.
        percentX = markedColumns * 100 / widthMap.length;

        percentY = markedRows * 100 / heightMap.length;

        // Early exit for a nearly full screen: over 60% of columns and at least 80% of rows,
        // counted before banding.
        if (percentX > 60 && percentY >= 80) {
            this.firstDrawTime = now;
            finishLoad();
            return;
        }

        // Each axis is split into 20 bands, and a band counts as fully covered once 10 of its
        // lines are marked; with 1920 rows a band is 96 rows, so 10 marked rows in it add 96 to
        // bandedRows.
        int lineHeight = heightMap.length / 20;

        int lineWidth = widthMap.length / 20;


        // Column banding replaces percentX only when the raw value is below 50, raising pages
        // whose columns are sparse but spread out.
        if (percentX < 50) {
            // 注意当页面的主体内容在屏幕的中央时,这部分计算可能会浪费CPU资源
            for (int i = 0; i < widthMap.length; i = i + lineWidth) {
                boolean bandFilled = false;
                int markedInBand = 0;
                for (int j = 0; j < lineWidth; j++) {
                    if (i + j < widthMap.length) {

                        if (!bandFilled) {
                            if (widthMap[i + j] > 0) {
                                markedInBand++;
                                if (markedInBand == 10) {
                                    bandFilled = true;
                                    bandedColumns += lineWidth;

                                }
                            }
                        }
                    }
                }
            }
        }


        if (percentX < 50) {
            percentX = bandedColumns * 100 / widthMap.length;
        }

        // 状态栏所在的行视为已绘制
        for (int i = 0; i < statusBarHeight; i++) {
            heightMap[i] = 1;
        }
        int bandedRows = 0;
        for (int i = 0; i < heightMap.length; i = i + lineHeight) {
            boolean bandFilled = false;
            int markedInBand = 0;
            for (int j = 0; j < lineHeight; j++) {
                if (i + j < heightMap.length) {
                    if (!bandFilled) {
                        if (heightMap[i + j] > 0) {
                            markedInBand++;
                            if (markedInBand == 10) {
                                bandFilled = true;
                                bandedRows += lineHeight;
                                continue;
                            }
                        }
                    }

                }
            }
        }

        // Unlike percentX, the banded row value always replaces the raw one.
        percentY = bandedRows * 100 / heightMap.length;

        if (!simple) {
            if (lastDrawPercent == percentY) {
                stableCount++;
            } else {
                stableCount = 0;
            }
        }

        // Finishes when over 60% of columns are covered and rows reach 90%, or reach 80% after at
        // least three full scans with the same row value while the score has also held.
        if (percentX > 60 && (percentY >= 90 || (stableCount >= 3 && percentY >= 80 && sameScoreCount > 0))) {
            //成功
            this.firstDrawTime = now;
            finishLoad();
            return;
        }

        // A focused EditText finishes without moving firstDrawTime, so the load time ends at the
        // last progress scan.
        if (hasEditText && editTextFocused) {
            finishLoad();
            return;
        }

        // Both flags latch and stay true until resetState.
        if (!halfLoaded && percentX >= 50 && percentY >= 50) {
            halfLoaded = true;
        }

        if (!contentReady && percentX >= 50 && percentY >= 70) {
            contentReady = true;
        }

        coveragePercent = percentX;
        lastDrawPercent = percentY;


        // 定时器检测
        if (!simple) {
            // checkTimeout may call finishLoad; the scan continues, and the finished flag then
            // stops the rescheduling below.
            checkTimeout(now);

            if (lastScore == currentScore) {
                sameScoreCount++;
            } else {
                sameScoreCount = 0;
            }

        }

        int previousScore = lastScore;
        lastScore = currentScore;
        // A jump of at least 90% in ViewGroup count after two half-loaded scans ends loading:
        // previous 10 and current 19 gives 9*100/10 = 90.
        if (halfLoaded && halfLoadedFrames >= 2 && currentScore > previousScore && previousScore > 0) {
            if ((currentScore - previousScore) * 100 / previousScore >= 90) {
                finishLoad();
                return;
            }
        }

        // 跟上次得分进行比较，如果不低于上次则更新时间
        if (!simple && (previousScore <= currentScore || now - firstDrawTime <= 1000)) {
            this.firstDrawTime = now;
        }

        // 维持定时器
        if (!finished && this.pageMonitor.handler != null) {
            this.pageMonitor.handler
                    .sendEmptyMessageDelayed(16, 100); // 重新探测
        }

    }

    /**
     * Time-based fallback: runs a simple scan and the timeout check, then finishes on looser
     * thresholds depending on elapsed, the time since the last progress measured before the scan.
     * With detailed set it applies one coverage test and returns before its own rescheduling.
     */
    void checkLoadProgress(boolean detailed) {
        if (finished) {
            return;
        }
        // Cold opens wait for the first global layout before measuring.
        if (layoutCount == 0) {
            if (this.pageMonitor.currentPageStat.isColdOpen) {
                return;
            }
        }

        if (rootView == null) {
            return;
        }

        long now = System.nanoTime() / 1000000l; // used to get firstDrawTime
        long elapsed = now - firstDrawTime;

        scanAndScore(true);
        if (finished) {
            return;
        }
        checkTimeout(now);

        if (finished) {
            return;
        }

        if (detailed) {
            if (layoutCount >= 1 && !scanStopped && visibleChildSum > currentScore
                    && coveragePercent >= 10 && lastDrawPercent >= 5) {
                finishLoad();
            }
            return;
        }

        // Half loaded with 2000 ms since the last progress, or content ready with 1000 ms, ends
        // loading.
        if (contentReady || halfLoaded) {
            if (halfLoaded && elapsed >= 2000) {
                finishLoad();
                return;
            }
            if (contentReady && elapsed >= 1000) {
                finishLoad();
                return;
            }
        } else {

            // Without either flag, one layout needs 3000 ms, a third of the columns and 10% of the
            // rows; several layouts need 5000 ms, a third of the columns and 5% of the rows.
            if (layoutCount == 1
                    && visibleChildSum > currentScore && !scanStopped && elapsed >= 3000 && coveragePercent >= 33 && lastDrawPercent >= 10) {
                finishLoad();
                return;
            }

            if (layoutCount > 1) {
                if (!scanStopped && elapsed >= 5000 && coveragePercent >= 33 && lastDrawPercent >= 5) {
                    finishLoad();
                    return;
                }
            }
        }

        // Removing first keeps a single rescan pending, since scanAndScore has already posted one.
        if (this.pageMonitor.handler != null) {
            this.pageMonitor.handler.removeMessages(16);
            this.pageMonitor.handler.sendEmptyMessageDelayed(16, 100); // 0.1秒后重新探测
        }

    }

    /**
     * Two caps: 20 seconds without progress once a layout has happened, and a scan budget after
     * contentReady that grows with tree size. Example: childCountTotal 250 gives 250/100+1 = 3,
     * then 4 because 3 % 100 is non-zero, so the fifth scan after contentReady finishes.
     */
    void checkTimeout(long now) {
        if (now - firstDrawTime > ((long) 20 * 1000) && layoutCount > 0) {
            // 时间到，结束计时
            finishLoad();
            return;
        }
        int allowedDraws = childCountTotal / 100 + 1;
        if (allowedDraws % 100 > 0) {
            allowedDraws += 1;
        }

        if (contentReady && drawCountAfterContent > allowedDraws) {
            finishLoad();
            return;
        }
    }

    Field lastFrameTimeField;

    class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        int expectedId;

        public LayoutListener(int id) {
            expectedId = id;
        }

        @Override
        public void onGlobalLayout() {

            // With no current page the layout is still handled.
            if (pageMonitor.currentPage!= null && expectedId != pageMonitor.currentPage.id) {
                return;
            }
            if (finished || rootView == null || !rootView.getViewTreeObserver().isAlive()) {
                return;
            }

            // Swaps the maps so heightMap follows the screen's current vertical extent; their
            // marks carry over the swap.
            if (isPortrait(rootView.getContext())) {
                heightMap = portraitMap;
                widthMap = landscapeMap;
            } else {
                heightMap = landscapeMap;
                widthMap = portraitMap;
            }
            // Asks DrawTimeTracker to time and scan the next frame.
            needsDrawMeasure = true;
            layoutCount++;
            if (pageMonitor.handler != null) {
                pageMonitor.handler
                        .removeMessages(16);
            }

            // These totals are accumulated by scanViewTree, so they are zeroed before the scan
            // this layout triggers.
            maxDepth = 1;
            singleChildCount = 0;
            maxRelativeDepth = 0;
            linearWeightCount = 0;
            dismissCount = 0;
            scanStopped = false;
            lastRect.set(0, 0, 0, 0);
            firstNestedDepth = 0;
            weightedViewCount = 0;
            childCountTotal = 0;
            visibleChildSum = 0;
            hasEditText = false;
            pendingView = null;
            if (!finished) {
                layoutPassCount++;
            }
            pendingCheckCount = 0;
            layoutChanged = false;
            editTextFocused = false;
            // The frame time is read before posting, so the measured duration runs from that frame
            // to the next callback.
            readFrameTime();
            postDrawCallback();

            // Below API 16 there is no Choreographer, so the scan runs directly in the layout
            // callback.
            if (DeviceInfo.getInstance().getSdkVersion() < Build.VERSION_CODES.JELLY_BEAN) {
                scanAndScore(false);
            }
        }
    }

    /**
     * Set by each layout and consumed by DrawTimeTracker, so at most one frame per layout is timed
     * and scanned.
     */
    boolean needsDrawMeasure = false;

    @SuppressLint("NewApi")
    public class DrawTimeTracker implements Choreographer.FrameCallback {
        @Override
        public void doFrame(long ignore) {

            if (!needsDrawMeasure) {
                return;
            }
            needsDrawMeasure = false;

            long nowNanos = System.nanoTime();
            long dur = (nowNanos - reflectedFrameTime) / 1000000l; // ns to ms

            if (maxDrawTime < dur) {
                maxDrawTime = dur;
            }

            totalDrawTime += dur;


            if (DeviceInfo.getInstance().getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN) {
                scanAndScore(false);
            }

        }
    }


    /**
     * Set by scanViewTree when any EditText is measured and cleared on each layout.
     */
    boolean hasEditText;


    @SuppressLint("NewApi")
    public class FrameTimeTracker implements Choreographer.FrameCallback {

        @Override
        public void doFrame(long ignore) {

            if (PageLoadTracker.this.pageMonitor == null) {
                return;
            }
            long nowNanos = System.nanoTime();
            frameCount++;

            if (firstFrameTime == 0) {
                firstFrameTime = nowNanos;
            }

            if (lastFrameNanos > 0) {
                float dur = (nowNanos - lastFrameNanos) / 1000000.0f;
                if (frameDurations != null && frameIndex < frameDurations.length) {
                    frameDurations[frameIndex] = (short) dur;
                    frameIndex++;
                }
            }

            Choreographer.getInstance().postFrameCallback(frameCallback);
            lastFrameNanos = nowNanos;
        }
    }

    Choreographer.FrameCallback frameCallback;
    Choreographer.FrameCallback drawCallback;
    short[] frameDurations;

    long lastFrameNanos;
    long firstFrameTime;

    short frameIndex;
    int frameCount;

    // 反射得到的页面重新渲染的开始时间，切记这个时间为System.nanoTime
    long reflectedFrameTime;

    int dismissCount;
    Rect lastRect = new Rect();
    Rect viewRect = new Rect();
    Rect screenRect = new Rect();
    /**
     * Layout passes before finishing, reported as layoutTimes; totalDrawTime and maxDrawTime come
     * from DrawTimeTracker.
     */
    short layoutPassCount;
    long totalDrawTime;
    long maxDrawTime;
    // View树的总节点数
    int childCountTotal;
    int visibleChildSum;
    long lastFrameTime;
    /**
     * Origin of the load time; bindRootView sets it in ms from System.nanoTime, the clock
     * firstDrawTime uses.
     */
    long startTime;

    int emptyTextViewCount;
    /**
     * Reused buffer for getLocationOnScreen, so scans allocate no array per view.
     */
    int[] location = new int[2];
}
