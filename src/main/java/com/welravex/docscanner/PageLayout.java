/*
 * Holds a page's regions, each a numbered bounding rectangle. copy and clone build a new list that
 * holds the same Region objects, so changing a region's bounds through a copy also changes it in
 * the original.
 */
package com.welravex.docscanner;

import android.graphics.Rect;

import java.util.ArrayList;

public class PageLayout {

    public ArrayList<Region> regions;

    public PageLayout() {
        regions = new ArrayList<Region>();
    }

    public PageLayout copy() {
        PageLayout newLayout = new PageLayout();
        newLayout.regions.addAll(this.regions);
        return newLayout;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return this.copy();
    }

    protected static class Region {
        public Rect bounds;
        public int regionId;

        public Region(int id, Rect bounds) {
            this.regionId = id;
            this.bounds = bounds;
        }
    }
}
