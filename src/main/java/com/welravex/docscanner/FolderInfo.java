package com.welravex.docscanner;

import java.util.ArrayList;

/**
 * One folder of the PDF picker's panel: its path, the name shown and the PDFs it holds. A scanned
 * folder was listed directly from its directory; the others are filled from the media store.
 */
public class FolderInfo {
    private String path;
    private String name;
    private boolean scanned;
    /**
     * Starts empty. setFiles replaces it with the caller's own list, so later changes to either
     * list show in both.
     */
    private ArrayList<DocumentInfo> documents = new ArrayList<DocumentInfo>();

    public FolderInfo(String path, String name, boolean scanned) {
        this.path = path;
        this.name = name;
        this.scanned = scanned;
    }

    public String getPath() { return path; }
    public String getName() { return name; }
    public boolean isScanned() { return scanned; }

    // Returns the live list.
    public ArrayList<DocumentInfo> getDocuments() { return documents; }

    public void addFile(DocumentInfo file) {
        // No duplicate check; the same document can be added twice.
        documents.add(file);
    }

    public void setFiles(ArrayList<DocumentInfo> files) {
        documents = files;
    }

    // No folder has an icon of its own; the panel shows every folder alike.
    public int getIconResId() { return 0; }
}
