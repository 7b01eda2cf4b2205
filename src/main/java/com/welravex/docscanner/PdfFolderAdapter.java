/*
 * Lists FolderInfo entries in a RecyclerView with one inflated row per folder showing its name,
 * and reports row taps to a FolderClickListener set after construction. onCreateViewHolder and
 * onBindViewHolder hand off to createFolderHolder and bindFolder. Taps made while no listener is
 * set are ignored.
 */
package com.welravex.docscanner;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;

public class PdfFolderAdapter extends RecyclerView.Adapter{
    private Context context;
    /**
     * Held by reference, not copied: getItemCount and click handling read the caller's list live,
     * so a caller that changes it must notify the adapter itself.
     */
    private ArrayList<FolderInfo> folders;

    // 点击事件接口
    private FolderClickListener clickListener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindFolder((FolderViewHolder) holder, position);
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createFolderHolder(parent, viewType);
    }

    public PdfFolderAdapter(Context context, ArrayList<FolderInfo> folders) {
        this.context=context;
        this.folders=folders;
    }


    @Override
    public int getItemCount() {
        return folders.size();
    }

    public FolderViewHolder createFolderHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_pdf_folder, parent, false);
        return new FolderViewHolder(itemView);
    }

    public void bindFolder(FolderViewHolder holder, int position) {
        final FolderInfo folder = folders.get(position);
        holder.nameText.setText(folder.getName());
        folder.getIconResId();
        // 设置点击事件
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    // The click reads the holder's position at the time of the tap rather than the
                    // position it was bound with, so a row that has moved since binding still
                    // reports the folder now at that row.
                    int position = holder.getAdapterPosition(); // 直接获取当前位置
                    // 通知主界面跳转到子界面
                    clickListener.onFolderClick(folders.get(position));
                }
            }
        });
    }

    // ViewHolder
    public static class FolderViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        RadioButton radioButton;

        public FolderViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.tv_foldername);
            radioButton=itemView.findViewById(R.id.rb_folder);
        }

    }

    // 设置点击监听器
    public void setClickListener(FolderClickListener listener) {
        this.clickListener = listener;
    }

    // 点击事件接口
    public interface FolderClickListener {
        /**
         * Receives the FolderInfo at the tapped row's current position.
         */
        void onFolderClick(FolderInfo folder);
    }
}
