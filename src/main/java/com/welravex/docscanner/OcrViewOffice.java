package com.welravex.docscanner;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.format.Formatter;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Shows the recognised file named by the "tbsreaderfilepath" extra (name, size, date) and hands it
 * to another app to open or share. Leaving it returns RESULT_OK, which closes the PDF viewer and
 * picker that led here.
 */
public class OcrViewOffice extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ocrviewoffice);
        // The result is set first, so leaving by the back key or the backspace button both return
        // RESULT_OK.
        setResult(RESULT_OK);

        final String filePath = getIntent().getStringExtra("tbsreaderfilepath");
        // The extra must be present. A missing file shows size 0 and an epoch date, because length
        // and lastModified return 0.
        File file = new File(filePath);
        ((TextView) findViewById(R.id.tv_filename)).setText(file.getName());
        ((TextView) findViewById(R.id.tv_filesize)).setText(Formatter.formatFileSize(this, file.length()));
        ((TextView) findViewById(R.id.tv_filedate)).setText(
                new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(file.lastModified())));

        findViewById(R.id.ocrview_backspace).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.bn_openfile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // filePath is final so that the click listeners can use it.
                DocScannerUtil.openFile(filePath, OcrViewOffice.this);
            }
        });
        findViewById(R.id.bn_sharefile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DocScannerUtil.shareFile(filePath, OcrViewOffice.this);
            }
        });
    }
}
