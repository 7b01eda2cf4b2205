/*
 * Binds the scanned-file history to rows that show a Picasso-loaded thumbnail, the file name and
 * the date, and runs a selection mode held in selectMode, 0 normal and 1 selecting. In normal mode
 * a row tap opens the file viewer, a thumbnail tap opens an image preview, and a long press enters
 * selection mode and selects the row. In selection mode, taps on the row, checkbox or thumbnail
 * toggle the ScannedFile's own flag. Each change rebinds rows with selectPayload, so only the
 * checkbox and mask update, and it reports the selected count to the MultiSelectListener.
 */
package com.welravex.docscanner;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SelectableFileAdapter extends RecyclerView.Adapter {

    private FragmentActivity activity;                  // 上下文
    /**
     * A private copy of the list passed in, refilled by setItems; the ScannedFile objects inside
     * are shared with the caller, and so are their selection flags.
     */
    private ArrayList<ScannedFile> items; // 数据源
    /**
     * 0 for normal mode, 1 for selection mode; these are the only values assigned.
     */
    private int selectMode;                            // 选择模式
    private MultiSelectListener listener;               // 多选监听器

    /**
     * Sent with notifyItemChanged and notifyItemRangeChanged; the three-argument onBindViewHolder
     * matches it to rebind only the selection state.
     */
    public final String selectPayload = "payloadselectitem";

    public SelectableFileAdapter(FragmentActivity activity, ArrayList<ScannedFile> files, MultiSelectListener multiSelectListener) {
        items = new ArrayList<>();
        items.addAll(files);
        this.activity = activity;
        selectMode = 0;
        listener = multiSelectListener;
    }
    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public HistoryViewHolder createHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_excelhistory, parent, false);
        return new HistoryViewHolder(itemView);
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((HistoryViewHolder) holder, position);
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
        // RecyclerView calls this overload for every bind; applySelectionPayload falls back to a
        // full bind when there is no payload.
        applySelectionPayload((HistoryViewHolder) holder, position, payloads);
    }
    public void applySelectionPayload(HistoryViewHolder holder, int position, List<Object> payloads) {
        if (payloads.isEmpty()) {
            // 无payload，完整绑定
            bindItem(holder, position);
        } else {
            // 有payload，局部更新
            final ScannedFile item = items.get(position);
            // Only the first payload is examined; a payload other than selectPayload leaves the
            // row unchanged.
            String payload = payloads.get(0).toString();
            if (!TextUtils.isEmpty(payload) && TextUtils.equals(payload, selectPayload)) {
                // 批量选择状态
                if (selectMode == 1) {
                    // 多选模式局部更新选择状态
                    holder.checkBox.setVisibility(View.VISIBLE);
                    holder.checkBox.setChecked(item.isSelected());
                    if (item.isSelected()) {
                        holder.maskView.setVisibility(View.VISIBLE);
                    } else {
                        holder.maskView.setVisibility(View.GONE);
                    }
                } else {
                    // 正常模式清除多选状态
                    holder.checkBox.setVisibility(View.GONE);
                    // After exitSelectionMode every flag is false, so this hides each mask; an
                    // item that is still flagged keeps whatever mask state it had.
                    if (!item.isSelected()) {
                        holder.maskView.setVisibility(View.GONE);
                    }
                }
            }
        }
    }
    /**
     * Listeners capture this position's item but report holder.getAdapterPosition() when notifying, so the row
     * that gets refreshed is the holder's current one.
     */
    public void bindItem(HistoryViewHolder holder, int position) {
        int shortDimen = (int) holder.thumbnail.getResources().getDimension(R.dimen.DOC_THUMB_HEIGHT);
        final ScannedFile item = items.get(position);
        final String filePath = item.getFilePath();
        // The thumbnail is cut to a square of the DOC_THUMB_HEIGHT dimension, and Picasso's memory
        // cache is neither read nor written, so each bind decodes the file from disk; RGB_565 uses
        // 2 bytes per pixel instead of ARGB_8888's 4.
        Picasso
                .with(activity)
                .load(new File(item.getThumbnailPath()))
                .resize(shortDimen, shortDimen)
                .centerCrop()
                .placeholder(R.drawable.ic_imageplaceholder)
                .config(Bitmap.Config.RGB_565)
                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                .into(holder.thumbnail);

        holder.dateText.setText(item.getDate());
        File file = new File(filePath);
        holder.nameText.setText(file.getName());

        // 设置点击事件统一处理
        //item单击整个区域的点击事件
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (selectMode == 0) {
                    //非选择模式，单击打开文件，传递给tbs
                    Intent tbsIntent = new Intent(activity, OcrViewOffice.class);
                    tbsIntent.putExtra("tbsreaderfilepath", item.getFilePath());
                    activity.startActivity(tbsIntent);
                } else {
                    //选择模式，单击item选择设定/取消
                    boolean currentState = item.isSelected();
                    item.setSelected(!currentState);
                    // The payload limits the rebind to checkbox and mask, and the listener then
                    // receives a fresh count.
                    SelectableFileAdapter.this.notifyItemChanged(holder.getAdapterPosition(),selectPayload);
                    notifySelectionChanged();
                }
            }
        });
        //item长按整个区域的点击事件
        holder.itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (selectMode == 0) {
                    // 进入选择模式
                    enterSelectionMode();
                    // 长按点击项应选中
                    if(!item.isSelected()){
                        item.setSelected(true);
                    }
                    // enterSelectionMode has already queued a payload rebind of every row; this
                    // one follows the flag change on the pressed row.
                    SelectableFileAdapter.this.notifyItemChanged(holder.getAdapterPosition(),selectPayload);
                    notifySelectionChanged();
                }
                return true; // 消费事件，防止触发短按
            }
        });
        //check box点击事件
        //与单击整个区域的区别就是点击check box的时候仅响应事件不进行其他特殊操作如传递给tbs显示文件等
        holder.checkBox.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if (selectMode == 1) {
                    //选择模式，单击item选择设定/取消
                    boolean currentState = item.isSelected();
                    item.setSelected(!currentState);
                    SelectableFileAdapter.this.notifyItemChanged(holder.getAdapterPosition(),selectPayload);
                    notifySelectionChanged();
                }
            }
        });
        //预览图的点击事件
        //选择模式时和单击整个区域的处理一样
        //普通模式时是跳转到图片多页预览界面，预览选择的图片及与其同名文件夹中的图片
        holder.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectMode == 1) {
                    //选择模式，单击item选择设定/取消
                    boolean currentState = item.isSelected();
                    item.setSelected(!currentState);
                    SelectableFileAdapter.this.notifyItemChanged(holder.getAdapterPosition(),selectPayload);
                    notifySelectionChanged();
                } else {
                    if(item.getSourceType() == 1) {
                        // 跳转到图片预览
                        Intent previewintent = new Intent(activity, OfficeImagePreviewActivity.class);
                        previewintent.putExtra("position", holder.getAdapterPosition());
                        activity.startActivity(previewintent);
                    }else{
                        // Otherwise the file's parent folder name selects a same-named folder
                        // under the recognition directory, and that folder's layout files replace
                        // the shared list before the preview opens at index 0. The PDF path is
                        // built under the OCR directory from the same folder name and
                        // getFileNameWithoutExtension of the file with .pdf appended. Replacing
                        // the shared list does not change this adapter's rows, because they are a
                        // copy.
                        String folderName = new File(item.getFilePath()).getParentFile().getName();
                        String layoutfilepath = DocScannerUtil.getRecognizeDirPath(activity)
                                + File.separator + folderName;
                        ArrayList<ScannedFile> layoutfiles = new ArrayList<>();
                        DocScannerUtil.listLayoutFiles(new File(layoutfilepath), layoutfiles);
                        SharedFileList.getInstance().setItems(layoutfiles);
                        Intent previewintent = new Intent(activity, OfficeImagePreviewActivity.class);
                        previewintent.putExtra("position", 0);//从第一张开始
                        previewintent.putExtra("ocrofficepath", item.getFilePath());
                        previewintent.putExtra("pdffilepath", DocScannerUtil.getOcrFileDirPath(activity)
                                + File.separator + folderName + File.separator + DocScannerUtil.getFileNameWithoutExtension(item.getFilePath()) + ".pdf");
                        activity.startActivity(previewintent);
                    }
                }
            }
        });

        // 根据模式显示复选框和蒙版
        if (selectMode == 1) {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setChecked(item.isSelected());
            if (item.isSelected()) {
                holder.maskView.setVisibility(View.VISIBLE);
            } else {
                holder.maskView.setVisibility(View.GONE);
            }
        } else {
            holder.checkBox.setVisibility(View.GONE);
            if (!item.isSelected()) {
                holder.maskView.setVisibility(View.GONE);
            }
        }
    }

    // ViewHolder
    public static class HistoryViewHolder extends RecyclerView.ViewHolder {
        private ImageView thumbnail;
        private View maskView;
        private CheckBox checkBox;
        private TextView nameText;
        private TextView dateText;
        private LinearLayout itemLayout;

        public HistoryViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.iv_additem);
            maskView = itemView.findViewById(R.id.iv_mask);
            checkBox = itemView.findViewById(R.id.excelcheckbox);
            nameText = itemView.findViewById(R.id.text_excelname);
            dateText = itemView.findViewById(R.id.text_exceldate);
            itemLayout = itemView.findViewById(R.id.layout_excel);
        }
    }
    /**
     * Recounts the flags over all items on every call instead of keeping a running count, so the
     * reported number always matches the flags, including after deletes.
     */
    private void notifySelectionChanged() {
        int selectCount =0;
        for (int i = 0; i < items.size(); i++) {
            ScannedFile item = items.get(i);
            if(item.isSelected()){
                selectCount++;
            }
        }
        if (listener != null) {
            listener.notifyMultiSelect(selectCount);
        }
    }
    // 多选接口
    public interface MultiSelectListener {
        void notifyMultiSelect(int number);         // 通知发生了更改
    }
    // 进入选择模式方法
    public void enterSelectionMode() {
        // The mode is set before the notify, so the queued payload rebinds see selectMode 1 and
        // show the checkboxes; existing flags are kept.
        selectMode = 1;
        notifyItemRangeChanged(0,getItemCount(),selectPayload);//更新全部目录的选择模式
    }
    // 退出选择模式方法
    public void exitSelectionMode() {
        // Every flag is cleared before the notify, so the payload rebind in normal mode hides each
        // mask.
        selectMode = 0;
        // 清除所有选中状态
        for (int i = 0; i < items.size(); i++) {
            ScannedFile item = items.get(i);
            item.setSelected(false);
        }
        notifyItemRangeChanged(0,getItemCount(),selectPayload);//更新全部目录的选择模式
    }
    // 删除选中项目的方法
    public void deleteSelected() {
        // Walks backwards so that removing index i leaves the lower indices unchanged, and each
        // notifyItemRemoved reports a position that is still valid at that moment: with selected
        // items at 1 and 3, index 3 is removed first and then index 1.
        for (int i = items.size() - 1; i >= 0; i--) {
            ScannedFile item = items.get(i);
            if (item.isSelected()) {
                items.remove(i);
                notifyItemRemoved(i);
            }
        }
        // The listener receives 0 here, since every selected item has just been removed.
        notifySelectionChanged();
    }

    // 全选
    public void selectAll() {
        // Select-all also switches into selection mode, and it reports items.size() directly
        // instead of recounting.
        selectMode=1;
        for (int i = 0; i < items.size(); i++) {
            ScannedFile item = items.get(i);
            item.setSelected(true);
        }
        notifyItemRangeChanged(0,getItemCount(),selectPayload);
        if(listener!=null) {
            listener.notifyMultiSelect(items.size());
        }
    }

    // 取消全选
    public void deselectAll() {
        // Clears the flags but keeps selectMode, so the checkboxes stay visible and unchecked.
        for (int i = 0; i < items.size(); i++) {
            ScannedFile item = items.get(i);
            item.setSelected(false);
        }
        notifyItemRangeChanged(0,getItemCount(),selectPayload);
        if(listener!=null) {
            listener.notifyMultiSelect(0);
        }
    }

    // 设置新的数据源
    public void setItems(ArrayList<ScannedFile> newItems) {
        // The new list is copied, so later deletes never modify the caller's list;
        // notifyDataSetChanged redraws every row, and the selection mode is left as it is.
        items.clear();
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    // 返回选中列表
    public ArrayList<ScannedFile> getSelectedItems() {
        // Builds a new list in display order that holds the adapter's own ScannedFile objects.
        ArrayList<ScannedFile> selectedItems = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            ScannedFile item = items.get(i);
            if (item.isSelected()) {
                selectedItems.add(item);
            }
        }
        return selectedItems;
    }
}
