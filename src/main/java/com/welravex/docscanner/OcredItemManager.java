package com.welravex.docscanner;

import java.util.ArrayList;

/**
 * Process-wide record of the pages recognised from PDFs in this run, one ScannedFile per page
 * (page image and layout file).
 */
public class OcredItemManager {
    private static OcredItemManager instance;
    private final ArrayList<ScannedFile> items = new ArrayList<ScannedFile>();

    public static synchronized OcredItemManager getInstance() {
        if (instance == null) {
            // Lazily created. The method is synchronized so two threads cannot each make an
            // instance.
            instance = new OcredItemManager();
        }
        return instance;
    }

    public synchronized void addItems(ArrayList<ScannedFile> newItems) {
        // New pages are appended without a duplicate check, so the list only grows.
        items.addAll(newItems);
    }
}
