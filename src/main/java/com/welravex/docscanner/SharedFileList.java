package com.welravex.docscanner;

import java.util.ArrayList;

/**
 * Process-wide holder that hands a file list from one screen to the next.
 */
public class SharedFileList {
    private static SharedFileList instance;
    private ArrayList<ScannedFile> items;
    private SharedFileList() {
        // 私有构造函数保证单例模式
        items = new ArrayList<>();
    }
    public static SharedFileList getInstance() {
        if (instance == null) {
            synchronized (SharedFileList.class) {
                if (instance == null) {
                    instance = new SharedFileList();
                }
            }
        }
        return instance;
    }
    /**
     * Copies the new list into the existing one, so references returned earlier by getItems see
     * the change. The live list itself is kept as it is.
     */
    public void setItems(ArrayList<ScannedFile> newItems) {
        if (newItems == items) {
            return;
        }
        items.clear();
        items.addAll(newItems);
    }
    public ArrayList<ScannedFile> getItems() {
        // Returns the live list, not a copy.
        return items;
    }
}
