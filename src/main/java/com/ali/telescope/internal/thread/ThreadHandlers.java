/*
 * Provides lazily created, shared Handlers and Loopers for two background HandlerThreads and for
 * the main looper. Each nested holder class builds its thread only when one of its getters first
 * touches it. The JVM's class initialization runs that setup once, even under concurrent calls.
 */
package com.ali.telescope.internal.thread;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * 线程管理类,初始化
 * 实现是static方式初始化的handler,jvm保证只有一个线程进行类的初始化.这样就保证了线程安全了
 */

public class ThreadHandlers {

    private static class MainLooperHandlerHolder {
        /**
         * Bound to the application's main looper, not to the Telescope_Main_Thread background
         * thread.
         */
        public static Handler handler = new Handler(Looper.getMainLooper());
    }

    private static class MainThreadHolder {
        public static Handler handler;
        public static Looper looper;

        static {
            // getLooper waits for the started thread to prepare its Looper, so start must run
            // before it.
            HandlerThread handlerThread = new HandlerThread("Telescope_Main_Thread");
            handlerThread.start();
            looper = handlerThread.getLooper();
            handler = new Handler(looper);
        }
    }

    private static class ReportThreadHolder {
        public static Handler handler;
        public static Looper looper;

        static {
            HandlerThread handlerThread = new HandlerThread("Telescope_Report_Thread");
            handlerThread.start();
            looper = handlerThread.getLooper();
            handler = new Handler(looper);
        }
    }

    public static Looper getMainThreadLooper() {
        return MainThreadHolder.looper;
    }

    public static Handler getMainThreadHandler() {
        return MainThreadHolder.handler;
    }

    public static Looper getReportThreadLooper() {
        return ReportThreadHolder.looper;
    }

    public static Handler getReportThreadHandler() {
        return ReportThreadHolder.handler;
    }

    public static Handler getMainLooperHandler() {
        return MainLooperHandlerHolder.handler;
    }

}
