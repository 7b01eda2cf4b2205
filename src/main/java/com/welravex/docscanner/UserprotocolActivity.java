/*
 * Sets the shared text page layout and fills its single text view with the string resource that
 * pageText returns; subclasses override pageText to show other text.
 */
package com.welravex.docscanner;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * Shows the user protocol.
 */
public class UserprotocolActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_textpage);
        ((TextView) findViewById(R.id.tv_pagetext)).setText(pageText());
    }

    protected int pageText() {
        return R.string.userprotocol_text;
    }
}
