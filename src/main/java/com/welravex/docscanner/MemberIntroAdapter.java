/*
 * Lists membership features: one header row at position 0, then one row for each title/description
 * pair taken from a flat string array. getItemViewType returns 0 for the header and 1 for every
 * other row. onCreateViewHolder inflates the matching layout, and onBindViewHolder fills only
 * type-1 rows, since the header has no data.
 */
package com.welravex.docscanner;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class MemberIntroAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Entries alternate title and description; with an odd length, the last entry is never shown
     * because getItemCount divides by two.
     */
    private String[] items = null;

    public MemberIntroAdapter(){
        items = new String[]{"表格识别：", "将图片中表格识别成Excel表格",
                "文档识别", "将图片转换为WORD文件，精确保留图像、表格、文字等原图片的版式,支持多节,多栏,图文绕排复杂版式",
                "编辑版式", "支持用户编辑版式，编辑完成后将重新识别，更精确转换EXCEL表格或WORD文件"};
    }

    class HeaderViewHolder extends RecyclerView.ViewHolder{
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {
        private TextView title, description;
        public ItemViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.tv_itemheader);
            description = itemView.findViewById(R.id.tv_itemdesc);
        }
    }

    @Override
    public int getItemCount() {
        // Six entries give 3 pairs plus the header, so 4 rows.
        return items.length/2+1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh = null;
        // Any other view type would return null, but getItemViewType only produces 0 or 1.
        if(viewType==0){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_member_header, parent, false);
            vh = new HeaderViewHolder(view);
        }else if(viewType==1){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_member_info, parent, false);
            vh = new ItemViewHolder(view);
        }
        return  vh;
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(holder.getItemViewType()==1){
            ItemViewHolder ivh = (ItemViewHolder)holder;
            // Row 2 reads indices 2 and 3; the header offset is removed by subtracting 1 before
            // doubling.
            ivh.title.setText(items[(position-1)*2]);
            ivh.description.setText(items[(position-1)*2+1]);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0? 0 : 1;
    }
}
