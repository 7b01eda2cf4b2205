package com.ali.telescope.internal.plugins.pageload;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.ali.telescope.internal.report.ReportManager;
import com.ali.telescope.plugin.control.ActivityNamer;

/**
 * Follows the application's activities and has a PageLoadTracker measure each page's load time.
 * A page opened by creating its activity is a cold open; one shown again is a warm open.
 */
public class PageMonitor implements Application.ActivityLifecycleCallbacks {

    /** One shown page: its id and its start in System.nanoTime() milliseconds. */
    static class Page {
        /**
         * Numbered from 1 by this monitor, in the order pages start.
         */
        int id;
        long startTime;
    }

    /** Where the monitor's events go. */
    public static class TelescopeContext {
        public final ReportManager reportManager = new ReportManager();
    }

    final TelescopeContext telescopeContext = new TelescopeContext();
    final PageLoadTracker tracker = new PageLoadTracker();
    PageStat currentPageStat;
    Page currentPage;
    boolean loading;
    /**
     * Message 16 asks the tracker for a load check. It runs on the main thread, as the lifecycle
     * callbacks do, and every message counts as handled.
     */
    final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 16) {
                tracker.checkLoadProgress(false);
            }
            return true;
        }
    });

    /**
     * The last activity created and not yet started; only its next start is a cold open.
     */
    private Activity createdActivity;
    private long createdTime;
    private int pageCount;

    /** Starts measuring every activity of the application from now on. */
    public static PageMonitor start(Application application) {
        PageMonitor monitor = new PageMonitor();
        // The tracker reports back to this monitor, so the link is set before callbacks can
        // arrive.
        monitor.tracker.pageMonitor = monitor;
        application.registerActivityLifecycleCallbacks(monitor);
        return monitor;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        createdActivity = activity;
        // System.nanoTime() in milliseconds does not jump with the wall clock. For example,
        // 5,000,000,000 ns gives 5000 ms.
        createdTime = System.nanoTime() / 1000000L;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        boolean cold = activity == createdActivity;
        // Cleared at every start, so a later restart of the same activity counts as warm.
        createdActivity = null;
        Page page = new Page();
        page.id = ++pageCount;
        // A cold page's time runs from creation, so its load includes onCreate.
        page.startTime = cold ? createdTime : System.nanoTime() / 1000000L;
        PageStat stat = new PageStat();
        stat.pageName = ActivityNamer.DEFAULT.getActivityName(activity);
        stat.pageId = page.id;
        stat.isColdOpen = cold;
        currentPage = page;
        currentPageStat = stat;
        loading = true;

        // A check still pending from the previous page is dropped, so it cannot count against this
        // one.
        handler.removeMessages(16);
        // The old page's listener is removed before the field is replaced; after that nothing
        // could reach it to remove it.
        if (tracker.rootView != null) {
            tracker.rootView.getViewTreeObserver().removeOnGlobalLayoutListener(tracker.layoutListener);
        }
        tracker.resetState(activity);
        tracker.onActivityStart(activity);
        View rootView = activity.getWindow().getDecorView();
        tracker.bindRootView(activity, rootView);
        tracker.layoutListener = tracker.createLayoutListener(page.id);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(tracker.layoutListener);
        if (!cold) {
            // A warm page may get no new layout, so its first check is sent here.
            handler.sendEmptyMessageDelayed(16, 100);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Each pause overwrites the last; only the latest is kept.
        tracker.pauseTime = System.nanoTime() / 1000000L;
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
