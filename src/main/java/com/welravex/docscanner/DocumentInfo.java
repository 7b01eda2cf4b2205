/*
 * Plain holder for a document's name and timestamp, fixed at construction, plus a page count and a
 * selection flag that are changed later through setters.
 */
package com.welravex.docscanner;

public class DocumentInfo {
    private String name;            // 名称
    private long timestamp;         // 时间戳
    /**
     * Stays 0 until setPageCount is called.
     */
    private int pageCount;          // 页数
    private boolean selected = false;//选中状态

    public DocumentInfo(String name, long timestamp) {
        this.name = name;
        this.timestamp = timestamp;
    }
    public String getName() { return name; }
    // 选中状态相关方法
    public boolean isSelected() {
        return selected;
    }
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }
    public int getPageCount() {
        return pageCount;
    }
}
