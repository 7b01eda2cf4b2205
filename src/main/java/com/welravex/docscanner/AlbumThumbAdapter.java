/*
 * Shows album images as square thumbnails in a RecyclerView and keeps the user's picks in the list
 * returned by ScanPageModel.getInstance().getSelectedPages(). Tapping a cell's badge toggles its
 * selection. In single mode at most one item is selected; otherwise items are numbered in the
 * order they were picked and renumbered when one is removed. Badge-only redraws go through
 * notifyItemChanged with the payload token, which relies on each ImageItem.position holding that
 * item's adapter index. Tapping the image opens AlbumPreviewActivity for a result, using
 * requestSource as the request code.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AlbumThumbAdapter extends RecyclerView.Adapter<AlbumThumbAdapter.ThumbViewHolder> {

    /**
     * Caches the item_album_thumb views: selectText and foreground are the order label and overlay
     * redrawn by updateSelectionBadge, and selectBadge is the tap target that toggles selection.
     */
    public static class ThumbViewHolder extends RecyclerView.ViewHolder {
        ImageView thumb;
        TextView selectText;
        ImageView foreground;
        TextView selectBadge;

        public ThumbViewHolder(View itemView) {
            super(itemView);
            thumb = itemView.findViewById(R.id.iv_thumb);
            selectText = itemView.findViewById(R.id.tv_select);
            foreground = itemView.findViewById(R.id.iv_forgound);
            selectBadge = itemView.findViewById(R.id.tv_select_v);
        }
    }

    private FragmentActivity activity;
    /**
     * items is replaced wholesale by setItems; selectedItems is changed in place by the badge
     * handler and renumberFrom.
     */
    private ArrayList<ImageItem> items, selectedItems;
    /**
     * Boxed, but the constructor always assigns it, so the unboxing in the badge handler never
     * meets null.
     */
    private Boolean singleSelect;
    /**
     * Used both as the "requestsource" extra and as the request code passed to
     * startActivityForResult.
     */
    private int requestSource;
    private SelectionListener selectionListener;
    public interface  SelectionListener{
        void onSelectionCountChanged(int selectCount);
    }

    /**
     * Passed to notifyItemChanged so the three-argument onBindViewHolder redraws only the badge
     * instead of reloading the thumbnail.
     */
    public final String payload = "payloadselectitem";

    public AlbumThumbAdapter(FragmentActivity activity, int requestSource) {
        super();
        this.activity = activity;
        items = new ArrayList<>();
        this.requestSource = requestSource;
        selectedItems = ScanPageModel.getInstance().getSelectedPages();
        // 30 and 31 set singleSelect; false gives numbered multi-selection.
        if (requestSource == 30
                || requestSource == 31) {
            singleSelect = true;
        } else if (requestSource == 50) {
            singleSelect = false;
        } else {
            singleSelect = false;
        }

    }
    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onViewRecycled(ThumbViewHolder holder) {
        // Clears the old bitmap so a reused cell does not keep showing the previous image while
        // the new one loads.
        holder.thumb.setImageDrawable(null);
    }

    /**
     * Keeps the caller's list by reference and rebinds every cell; getItemCount and both bind
     * methods index into it.
     */
    public void setItems(ArrayList<ImageItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setSelectionListener(SelectionListener selectionListener){
        this.selectionListener = selectionListener;
    }

    @Override
    public void onBindViewHolder(final ThumbViewHolder holder, final int position) {
        // The dimension is converted to pixels and truncated; using it for both width and height
        // gives square, center-cropped thumbnails.
        final int colSize = (int)holder.thumb.getResources().getDimension(R.dimen.album_thumb_height);

        final ImageItem item = items.get(position);

        // RGB_565 stores 2 bytes per pixel instead of 4, and NO_CACHE with NO_STORE bypasses
        // Picasso's memory cache for both reading and writing, so every bind decodes the file
        // again.
        Picasso.with(activity).load(new File(item.getPath()))
                .resize(colSize, colSize)
                .centerCrop()
                .placeholder(R.drawable.ic_imageplaceholder)
                .config(Bitmap.Config.RGB_565)
                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                .into(holder.thumb);
        updateSelectionBadge(holder.selectText, holder.foreground, item);

        holder.selectBadge.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Deselect path. In multi mode the item must be removed before renumberFrom so
                // later items have already shifted down; with [A=1, B=2, C=3], tapping B removes
                // it and renumberFrom(2) sets C to 2.
                if(item.isSelected()) {

                    if(singleSelect){
                        item.selectedOrder = -1;
                        selectedItems.clear();

                    }else{
                        selectedItems.remove(item);
                        renumberFrom(item.selectedOrder);
                        item.selectedOrder = -1;
                    }
                } else{
                    // The previous single pick is reset and its cell redrawn through the payload
                    // before the new item takes order 1.
                    if(singleSelect) {
                        if(selectedItems.size()==1){
                            ImageItem previousItem = selectedItems.get(0);
                            previousItem.selectedOrder = -1;
                            selectedItems.clear();
                            notifyItemChanged(previousItem.position,payload);
                        }
                        selectedItems.add(item);
                        item.selectedOrder = 1;
                    }else{
                        selectedItems.add(item);
                        // The order equals the new list size, so the third pick gets 3.
                        item.selectedOrder = selectedItems.size();
                    }

                }

                // The tapped cell is redrawn directly rather than through a notification; the
                // listener receives the new count, 0 after the last deselect.
                updateSelectionBadge(holder.selectText, holder.foreground, item);
                if(selectionListener!=null){
                    selectionListener.onSelectionCountChanged(selectedItems.size());
                }
            }
        });

        holder.thumb.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // holder.getAdapterPosition() reflects the cell's current place, unlike the
                // captured position, which can go stale after list changes.
                Intent intent = new Intent(activity, AlbumPreviewActivity.class);
                intent.putExtra("preview", false);
                // holder.getAdapterPosition() is passed as the preview start position.
                intent.putExtra("position", holder.getAdapterPosition());
                intent.putExtra("requestsource",requestSource);
                activity.startActivityForResult(intent, requestSource);
            }
        });
    }

    @Override
    public void onBindViewHolder(final ThumbViewHolder holder, final int position, List<Object> payloads) {
        // An empty payload list means a full bind. Otherwise only the first payload is checked,
        // and any value other than the token leaves the cell unchanged.
        if(payloads.isEmpty()){
            onBindViewHolder(holder, position);
        }else{
            final ImageItem item = items.get(position);
            String action = payloads.get(0).toString();
            if(!TextUtils.isEmpty(action) && TextUtils.equals(action, payload)){
                updateSelectionBadge(holder.selectText, holder.foreground, item);
            }
        }
    }

    /**
     * Selected items show their order number and the overlay; unselected ones get an empty,
     * disabled label and a hidden overlay. Nothing changes if either view is null.
     */
    private void updateSelectionBadge(TextView selectText, ImageView foreground, ImageItem item){
        if(item.isSelected()){
            if(selectText!=null && foreground!=null){
                selectText.setEnabled(true);
                selectText.setText(String.valueOf(item.selectedOrder));
                foreground.setVisibility(View.VISIBLE);
            }
        }else{
            if(selectText!=null && foreground!=null) {
                selectText.setEnabled(false);
                selectText.setText("");
                foreground.setVisibility(View.GONE);
            }
        }
    }

    private void renumberFrom(int selectedOrder){
        // Orders are 1-based, so index selectedOrder-1 is the first item to shift after a removal.
        // Removing order 2 from [1,2,3] leaves the old third at index 1, renumbered to 2. Each
        // renumbered cell's badge is redrawn.
        for(int i=selectedOrder-1; i<selectedItems.size(); i++){
            selectedItems.get(i).selectedOrder = i + 1;
            notifyItemChanged(selectedItems.get(i).position, payload);
        }
    }


    @Override
    public ThumbViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView attaches item views itself.
        return new ThumbViewHolder(inflater.inflate(R.layout.item_album_thumb,parent, false));
    }


}
