/*
 * Describes one scanned file in the history list: thumbnail path, file path, display date and
 * source type are fixed at construction, and a selection flag is toggled by the adapter.
 */
package com.welravex.docscanner;

public class ScannedFile {

    private String thumbnailPath;   // Thumbnail path
    private String filePath;        // File path
    private boolean selected = false;//选中状态
    private String date;
    /**
     * SelectableFileAdapter treats 1 as opening the image preview directly; any other value loads
     * layout files first.
     */
    private int sourceType;
    public ScannedFile(String thumbnailPath, String filePath, String date,int sourceType) {
        this.filePath = filePath;
        this.thumbnailPath = thumbnailPath;
        this.date = date;
        this.selected = false;
        this.sourceType = sourceType;
    }

    String getThumbnailPath() { return thumbnailPath;}
    String getFilePath() { return filePath;}
    String getDate() { return date; }
    // 选中状态相关方法
    public boolean isSelected() {
        return selected;
    }
    public void setSelected(boolean selected) {
        this.selected = selected;
    }
    public int getSourceType() {
        return sourceType;
    }
}
