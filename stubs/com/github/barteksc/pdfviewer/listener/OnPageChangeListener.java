// Stand-in for AndroidPdfViewer's page listener (not served by any registry).
package com.github.barteksc.pdfviewer.listener;

public interface OnPageChangeListener {
    void onPageChanged(int page, int pageCount);
}
