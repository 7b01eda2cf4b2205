// Stand-in for pdfium-android (its native library is built for Android devices and cannot load in
// the JVM host): page count, page size and page rendering hand on to PDFBox.
package com.shockwave.pdfium;

import android.content.Context;
import android.graphics.Bitmap;

import org.apache.pdfbox.pdmodel.common.PDRectangle;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;

public class PdfiumCore {

    private final int densityDpi;

    public PdfiumCore(Context context) {
        densityDpi = context.getResources().getDisplayMetrics().densityDpi;
    }

    public int getPageCount(PdfDocument doc) {
        return doc.document.getNumberOfPages();
    }

    /** Checks that the page exists; the page is then addressed by its index. */
    public long openPage(PdfDocument doc, int pageIndex) {
        // Returns the page index, not a native page pointer. Sizes and rendering here work without
        // opening the page first, while pdfium-android needs openPage before them.
        doc.document.getPage(pageIndex);
        return pageIndex;
    }

    /** Page width in pixels at the screen's density. */
    public int getPageWidth(PdfDocument doc, int pageIndex) {
        return toPixels(cropBox(doc, pageIndex).getWidth());
    }

    /** Page height in pixels at the screen's density. */
    public int getPageHeight(PdfDocument doc, int pageIndex) {
        return toPixels(cropBox(doc, pageIndex).getHeight());
    }

    /**
     * Renders the page on white, scaled to drawSizeX x drawSizeY and placed at startX, startY of
     * the bitmap.
     */
    public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex, int startX, int startY,
                                 int drawSizeX, int drawSizeY) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        PDRectangle box = cropBox(doc, pageIndex);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        // PDFBox clears the page area with the background colour before drawing.
        graphics.setBackground(Color.WHITE);
        graphics.clearRect(0, 0, width, height);
        graphics.translate(startX, startY);
        try {
            doc.renderer.renderPageToGraphics(pageIndex, graphics,
                    drawSizeX / box.getWidth(), drawSizeY / box.getHeight());
        } catch (IOException e) {
            throw new IllegalStateException("cannot render page " + pageIndex, e);
        } finally {
            graphics.dispose();
        }
        int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    public void closeDocument(PdfDocument doc) {
        try {
            doc.document.close();
        } catch (IOException e) {
            throw new IllegalStateException("cannot close the document", e);
        }
    }

    private static PDRectangle cropBox(PdfDocument doc, int pageIndex) {
        return doc.document.getPage(pageIndex).getCropBox();
    }

    private int toPixels(float points) {
        return Math.round(points * densityDpi / 72f);
    }
}
