// Stand-in for AndroidPdfViewer's file source (not served by any registry): opens a PDF file.
package com.github.barteksc.pdfviewer.source;

import android.content.Context;

import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import org.apache.pdfbox.Loader;

import java.io.File;
import java.io.IOException;

public class FileSource {

    private final File file;

    public FileSource(File file) {
        this.file = file;
    }

    public PdfDocument createDocument(Context context, PdfiumCore core, String password) throws IOException {
        // The password is ignored here, unlike the library, which passes it to Pdfium.
        return new PdfDocument(Loader.loadPDF(file));
    }
}
