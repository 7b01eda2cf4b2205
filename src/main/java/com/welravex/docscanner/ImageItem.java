/*
 * Holds an image's file path and timestamp, plus two public fields that the album adapter mutates:
 * position, the index used for change notifications, and selectedOrder, the 1-based pick number or
 * -1 when unselected.
 */
package com.welravex.docscanner;

public class ImageItem {
    private String path;
    private long timestamp;
    public int position;
    public int selectedOrder = -1;

    public ImageItem(String path, long timestamp) {
        this.path = path;
        this.timestamp = timestamp;
    }

    public String getPath() {
        return path;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isSelected(){
        return selectedOrder >= 0;
    }

}
