// Stand-in for AndroidPdfViewer's PDFView (not served by any registry): shows one page of a PDF at
// a time, rendered by the PdfiumCore stand-in; a swipe turns the page, and every page shown is
// reported to the page-change listener.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.source.FileSource;
import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import java.io.File;
import java.io.IOException;

public class PDFView extends ImageView {

    private final PdfiumCore core;
    private final GestureDetector gestures;
    private PdfDocument document;
    private int pageCount;
    private int currentPage;
    private boolean swipeEnabled;
    private OnPageChangeListener pageChangeListener;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        core = new PdfiumCore(context);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return swipeEnabled;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                float velocity = Math.abs(velocityY) > Math.abs(velocityX) ? velocityY : velocityX;
                // Up or left shows the next page, down or right the previous one.
                return showPage(velocity < 0 ? currentPage + 1 : currentPage - 1);
            }
        });
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public int getPageCount() {
        return pageCount;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return swipeEnabled && gestures.onTouchEvent(event);
    }

    private boolean showPage(int page) {
        if (document == null || page < 0 || page >= pageCount) {
            return false;
        }
        int pageWidth = core.getPageWidth(document, page);
        int pageHeight = core.getPageHeight(document, page);
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = Math.max(1, width * pageHeight / pageWidth);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        core.renderPageBitmap(document, bitmap, page, 0, 0, width, height);
        setImageBitmap(bitmap);
        currentPage = page;
        if (pageChangeListener != null) {
            pageChangeListener.onPageChanged(page, pageCount);
        }
        return true;
    }

    public class Configurator {
        private final File file;
        private int defaultPage;
        private boolean swipe = true;
        private OnPageChangeListener onPageChange;

        Configurator(File file) {
            this.file = file;
        }

        public Configurator enableSwipe(boolean enable) {
            swipe = enable;
            return this;
        }

        /** There is no zoom, so a double tap does nothing either way. */
        public Configurator enableDoubletap(boolean enable) {
            return this;
        }

        /** Annotations are drawn as part of the page either way. */
        public Configurator enableAnnotationRendering(boolean enable) {
            return this;
        }

        public Configurator defaultPage(int page) {
            defaultPage = page;
            return this;
        }

        /** One page is shown at a time, so there is no space between pages to set. */
        public Configurator spacing(int spacing) {
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener listener) {
            onPageChange = listener;
            return this;
        }

        /**
         * Opens and renders on the calling thread, and a file that cannot be opened is only
         * logged. AndroidPdfViewer decodes in the background and hands errors to its onError
         * listener.
         */
        public void load() {
            swipeEnabled = swipe;
            pageChangeListener = onPageChange;
            try {
                document = new FileSource(file).createDocument(getContext(), core, null);
                pageCount = core.getPageCount(document);
                showPage(defaultPage);
            } catch (IOException e) {
                Log.e("PDFView", "cannot open " + file, e);
            }
        }
    }
}
