/*
 * Shows the shared scanned-file list in a one-column RecyclerView through a SelectableFileAdapter,
 * and shows a hint in its place when the list is empty. The public selection and delete methods
 * forward straight to the adapter; the fragment keeps no selection state of its own. onCreateView
 * must run before any of them is called, because only setItems checks that the adapter exists.
 */
package com.welravex.docscanner;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class HistoryFragment extends Fragment {
    private RecyclerView recyclerView;
    private SelectableFileAdapter adapter;
    private TextView emptyHint;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // 加载布局文件
        View rootView = inflater.inflate(R.layout.fragment_ocrhistory, container, false);

        // 初始化RecyclerView
        recyclerView = rootView.findViewById(R.id.rv_excellist);
        ArrayList<ScannedFile> files = SharedFileList.getInstance().getItems();
        // The host activity must be an OfficeHistoryActivity, since it is cast and passed both as
        // the adapter's activity and as its multi-select listener. The adapter copies files into
        // its own list, so later changes to the shared list reach it only through setItems.
        adapter = new SelectableFileAdapter((OfficeHistoryActivity) getActivity(), files, (OfficeHistoryActivity) getActivity());
        // 创建GridLayoutManager，指定列数
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 1);
        recyclerView.setLayoutManager(gridLayoutManager);

        recyclerView.setAdapter(adapter);

        // 使用自定义的条目动画
        android.support.v7.widget.DefaultItemAnimator animator = new android.support.v7.widget.DefaultItemAnimator() {
            @Override
            public boolean canReuseUpdatedViewHolder(RecyclerView.ViewHolder item) {
                // Reusing the same holder for every change avoids the cross-fade between an old
                // and a new holder, so payload rebinds update the row in place.
                return true;
            }
        };
        recyclerView.setItemAnimator(animator);

        // 提示文字
        emptyHint = rootView.findViewById(R.id.tvnofileshint);

        // 初次加载时设置提示文字显示与否
        updateEmptyState(files);


        return rootView;
    }

    /**
     * An empty list hides the RecyclerView and shows the hint; a null list throws here.
     */
    public void updateEmptyState(ArrayList<ScannedFile> list) {
        if (list.size() == 0) {
            recyclerView.setVisibility(View.GONE);
            emptyHint.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyHint.setVisibility(View.GONE);
        }
    }

    // 通过Activity调用的方法
    public void enterSelection() {
        adapter.enterSelectionMode();
    }

    public void exitSelection() {
        adapter.exitSelectionMode();
    }

    public void selectAll() {
        adapter.selectAll();
    }

    public void deselectAll() {
        adapter.deselectAll();
    }

    ArrayList<ScannedFile> getSelectedItems() {
        //返回选中的item列表
        return adapter.getSelectedItems();
    }

    public void deleteSelected() {
        adapter.deleteSelected();
    }

    public void setItems(ArrayList<ScannedFile> list) {
        if (adapter != null) {
            adapter.setItems(list);
            updateEmptyState(list);
        }
    }
}
