package com.welravex.docscanner;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.github.barteksc.pdfviewer.source.FileSource;
import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PdfiumCoreTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void countsMeasuresAndRendersPagesOfAPdf() throws Exception {
        File file = folder.newFile("two.pdf");
        try (PDDocument pdf = new PDDocument()) {
            PDPage page = new PDPage(new PDRectangle(144, 72));
            pdf.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
                content.addRect(0, 0, 72, 72); // left half black
                content.fill();
            }
            pdf.addPage(new PDPage(PDRectangle.A4));
            pdf.save(file);
        }
        Context context = RuntimeEnvironment.getApplication();
        PdfiumCore core = new PdfiumCore(context);
        PdfDocument doc = new FileSource(file).createDocument(context, core, null);

        assertEquals(2, core.getPageCount(doc));
        int dpi = context.getResources().getDisplayMetrics().densityDpi;
        assertEquals(2 * dpi, core.getPageWidth(doc, 0));
        assertEquals(dpi, core.getPageHeight(doc, 0));

        Bitmap bitmap = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        core.renderPageBitmap(doc, bitmap, 0, 0, 0, 100, 50);
        assertEquals(Color.BLACK, bitmap.getPixel(25, 25));
        assertEquals(Color.WHITE, bitmap.getPixel(75, 25));
    }
}
