/*
 * Insets grid items so the gaps between columns come out equal, adds a top gap to the first row
 * only, and adds a bottom gap to every row.
 */
package com.welravex.docscanner;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    private int spacing;
    private final int gridSpan;

    public GridSpacingDecoration(int spacing, int gridSpan) {
        this.spacing = spacing;
        this.gridSpan =gridSpan;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (parent.getLayoutManager() instanceof GridLayoutManager) {
            GridLayoutManager layoutManager = (GridLayoutManager) parent.getLayoutManager();
            int spanCount = layoutManager.getSpanCount(); // 列数

            // 计算列索引
            int column = position % spanCount;

            // 设置间距 (统一宽度)
            outRect.left = spacing * (spanCount - column) / spanCount;
            // Together with the left inset, the right inset grows with the column, so the two
            // insets that meet between neighbours add up to spacing: with spacing 30 and 3
            // columns, column 0 gets left 30 and right 10, column 1 gets 20 and 20, and column 2
            // gets 10 and 30.
            outRect.right = spacing * (column + 1) / spanCount;

            // 设置上边间距 (仅第一行)
            if (position < spanCount) {
                outRect.top = spacing;
            }
            // 设置下边间距
            outRect.bottom = spacing;
        }
    }
}
