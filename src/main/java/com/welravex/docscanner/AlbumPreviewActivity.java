/*
 * Full-screen album preview where the user pages through images, marks them as selected and
 * imports them. At launch it copies either the selected pages (extra "preview" true) or all pages
 * from ScanPageModel into previewItems, and the "position" extra picks the first page shown. A
 * ViewPager shows the images and a horizontal ThumbnailAdapter strip lists the selected pages.
 * Paging highlights the matching thumbnail, and tapping a thumbnail moves the pager.
 * ToggleSelectListener edits the shared selected list and each item's selectedOrder, then updates
 * the strip and the import button. Request sources 30 and 31 allow a single image and import
 * through ImportPicOcrTask; source 50 just returns RESULT_OK.
 */
package com.welravex.docscanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AlbumPreviewActivity extends AppCompatActivity
{
    /**
     * Payload keys passed to notifyItemChanged, so bindPayloads updates only the highlight or the
     * dim overlay without reloading the thumbnail image.
     */
    public final String PAYLOAD_PAGESEL = "payloadpageselect";
    public final String PAYLOAD_UPITEM = "payloadupdateitem";
    private TextView titleView;
    /**
     * Index into previewItems of the page on screen; the pager listener updates it and the
     * thumbnail adapter reads it to decide which thumbnail is highlighted.
     */
    private int currentPosition;
    private ViewPager previewPager;
    /**
     * A snapshot taken at launch and never edited afterwards, so pages stay in the pager even
     * after they are deselected.
     */
    private ArrayList<ImageItem> previewItems;
    private TextView selectButton;
    private TextView importButton;
    private ThumbnailAdapter thumbnailAdapter;
    /**
     * True for request sources 30 and 31, where at most one image may be selected.
     */
    private boolean singleSelect;
    /**
     * True when the pager shows only the selected pages; it is also passed to the thumbnail
     * adapter as useAdapterPosition.
     */
    private boolean showingSelected;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_albumpreview);

        showingSelected = getIntent().getBooleanExtra("preview", false);

        currentPosition = getIntent().getIntExtra("position", 0);

        previewItems = new ArrayList<>();
        if(showingSelected)
        {
            previewItems.addAll(ScanPageModel.getInstance().getSelectedPages());
        }
        else
        {
            previewItems.addAll(ScanPageModel.getInstance().getPages());
        }

        ImageButton backButton=findViewById(R.id.prev_backspace);
        backButton.setOnClickListener(new CancelClickListener());

        titleView = findViewById(R.id.tvtitle);
        // An out-of-range position leaves the layout's default title; otherwise, for example,
        // position 2 of 5 shows "3/5".
        if (previewItems.size() > 0 && currentPosition >= 0 && currentPosition < previewItems.size())
        {
            String title = (currentPosition + 1) + "/" + previewItems.size();
            titleView.setText(title);
        }

        importButton=findViewById(R.id.prev_tvimport);
        importButton.setOnClickListener(new ImportClickListener());
        // The count comes from the shared selection, not from previewItems, because when browsing
        // all pages only some of them are selected.
        int selectedNum=ScanPageModel.getInstance().getSelectedPages().size();
        updateImportcmdTitle(selectedNum);

        selectButton = findViewById(R.id.cbselected);
        if (currentPosition >= 0 && currentPosition < previewItems.size())
        {
            // The checkbox view's enabled state is used to show whether the current page is
            // selected.
            boolean checkSelected = previewItems.get(currentPosition).selectedOrder >= 0;
            selectButton.setEnabled(checkSelected);
        }

        TextView toggleSelectButton = findViewById(R.id.tvselectedtitle);
        toggleSelectButton.setOnClickListener(new ToggleSelectListener());

        int requestSource = getIntent().getIntExtra("requestsource", 0);
        if (requestSource == 30 || requestSource == 31)
        {
            singleSelect = true;
        }
        else
        {
            singleSelect = false;
        }

        previewPager = findViewById(R.id.vp_previewimage);

        ImagePagerAdapter pagerAdapter=new ImagePagerAdapter(this,previewItems);
        previewPager.setAdapter(pagerAdapter);
        previewPager.setPageMargin(4);
        // Keeps two pages on each side of the current one inflated, so nearby swipes do not reload
        // images.
        previewPager.setOffscreenPageLimit(2);
        // Set before the listener is added, so onPageSelected does not fire for the first page;
        // this is why the title and checkbox are set by hand above.
        previewPager.setCurrentItem(currentPosition);
        previewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position)
            {
                currentPosition = position;

                if (position >= 0 && position < previewItems.size())
                {
                    String title = (position + 1) + "/" + previewItems.size();
                    titleView.setText(title);

                    // Each page change re-syncs the checkbox with the new page's selection state.
                    selectButton.setEnabled(previewItems.get(position).selectedOrder >= 0);

                    // Moves the thumbnail highlight to the new page, or clears it when that page
                    // has no thumbnail in the strip.
                    thumbnailAdapter.selectItem(previewItems.get(position));
                }
            }
        });

        RecyclerView thumbnailView = findViewById(R.id.rv_thumview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        thumbnailView.setLayoutManager(layoutManager);
        // The strip always starts from the selected pages, even when the pager shows all pages.
        thumbnailAdapter = new ThumbnailAdapter(this,ScanPageModel.getInstance().getSelectedPages(),showingSelected);
        thumbnailView.setAdapter(thumbnailAdapter);

    }

    @Override
    public void onBackPressed()
    {
        // As the on-screen back button does, listeners are told of the selection changes.
        ScanPageModel.getInstance().notifyChanged();
        super.onBackPressed();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    protected  class  CancelClickListener implements  View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // Notifies model listeners of any selection changes made here before returning
            // RESULT_CANCELED.
            ScanPageModel.getInstance().notifyChanged();
            setResult(RESULT_CANCELED);
            finish();
        }
    }
    private class ImportClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            int  requestSource=getIntent().getIntExtra("requestsource", 0);
            // Import proceeds only when exactly one page is selected; with none, the tap does
            // nothing (the button is also disabled then). The callback finishes with RESULT_OK
            // after the import task reports completion.
            if (requestSource == 30 || requestSource == 31)
            {
                final ArrayList<ImageItem> selectedItems = ScanPageModel.getInstance().getSelectedPages();
                int pagenum = selectedItems.size();
                if (pagenum == 1)
                {
                    ImportPicOcrTask.ImportCallback importCallback = new ImportPicOcrTask.ImportCallback()
                    {
                        @Override
                        public void onImported()
                        {
                            setResult(RESULT_OK);
                            finish();
                        }
                    };

                    ImportPicOcrTask task = new ImportPicOcrTask(AlbumPreviewActivity.this, requestSource, selectedItems.get(0), importCallback);
                    task.execute();
                }
            }
            else if(requestSource==50)
            {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    /**
     * Zero selected disables the button and shows the bare label in gray; a count of 3, for
     * example, enables it and appends "(3)".
     */
    public void  updateImportcmdTitle(int  selectedCount)
    {
        if (selectedCount == 0)
        {
            importButton.setEnabled(false);
            importButton.setText("导入");
            importButton.setTextColor(getResources().getColor(R.color.textColorDarkGray));
        }
        else
        {
            importButton.setEnabled(true);
            importButton.setText("导入(" + selectedCount + ")");
            importButton.setTextColor(getResources().getColor(R.color.textColorPrimary));
        }
    }

    protected class ToggleSelectListener implements View.OnClickListener
    {

        @Override
        public void onClick(View view)
        {
            // Guards against an empty or out-of-range preview list, in which case the tap is
            // ignored.
            if (currentPosition >= 0 && currentPosition < previewItems.size())
            {
                ArrayList<ImageItem> selectedItems = ScanPageModel.getInstance().getSelectedPages();

                ImageItem currentItem = previewItems.get(currentPosition);

                if (currentItem.isSelected())
                {
                    // 当前图片在选中状态

                    // 从选中组移除
                    selectedItems.remove(currentItem);

                    // 取消自己后面的选中项被选中时的index
                    for (int i = currentItem.selectedOrder - 1; i < selectedItems.size(); i++)
                    {
                        // Example: with A=1, B=2, C=3 selected, deselecting B leaves [A, C]; the
                        // loop starts at index 1 and gives C the order 2.
                        ImageItem item = selectedItems.get(i);
                        item.selectedOrder = i + 1;
                    }
                    // -1 marks the item as unselected, so the checks against selectedOrder
                    // elsewhere treat it as not chosen.
                    currentItem.selectedOrder = -1;
                    selectButton.setEnabled(false);

                    // In selected-only mode the thumbnail stays and only its dim overlay is
                    // refreshed; otherwise the strip mirrors the selection and the thumbnail is
                    // removed.
                    if(showingSelected)
                    {
                        thumbnailAdapter.refreshItem(currentItem);
                    }
                    else
                    {
                        thumbnailAdapter.removeItem(currentItem);
                    }
                }
                else
                {
                    // 当前图片处于未选中状态

                    // 如果是单个选择，只允许选择一个
                    boolean allowSelect = !(singleSelect && selectedItems.size() > 0);
                    // With single select and one page already chosen, nothing is replaced; the
                    // user has to deselect that page first.
                    if(allowSelect)
                    {
                        selectedItems.add(currentItem);
                        // The order is 1-based by pick sequence, so a third pick gets 3.
                        currentItem.selectedOrder = selectedItems.size();
                        selectButton.setEnabled(true);
                        if(showingSelected)
                        {
                            thumbnailAdapter.refreshItem(currentItem);
                        }
                        else
                        {
                            // Appended at the end, matching its place at the end of the shared
                            // selected list.
                            thumbnailAdapter.addItem(currentItem);
                        }
                    }
                    else
                    {
                        //弹出提示
                        int requestSource = getIntent().getIntExtra("requestsource", 0);
                        // Only sources 30 and 31 set singleSelect, so no other source reaches this
                        // branch.
                        if (requestSource == 30)
                        {
                            Toast.makeText(AlbumPreviewActivity.this, "表格识别最多只选1张", Toast.LENGTH_SHORT).show();
                        }
                        else if (requestSource == 31)
                        {
                            Toast.makeText(AlbumPreviewActivity.this, "文档识别最多只选1张", Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                // Runs after every toggle, including a refused one, so the button label always
                // matches the shared count.
                updateImportcmdTitle(selectedItems.size());
            }
        }
    }

    /**
     * Pager adapter that inflates one view per image position and removes it when the pager drops
     * that page.
     */
    class ImagePagerAdapter extends PagerAdapter
    {
        private Context context;
        private ArrayList<ImageItem> items;
        public ImagePagerAdapter(Context context,ArrayList<ImageItem> items)
        {
            super();
            this.context=context;
            this.items=items;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            View pageView;
            pageView= LayoutInflater.from(AlbumPreviewActivity.this).inflate(R.layout.page_previewimage, container, false);
            ImageView imageView;
            ImageItem imageItem = items.get(position);
            imageView=pageView.findViewById(R.id.iv_image_item);
            // fit() with centerCrop scales the image to the measured view, and RGB_565 uses half
            // the memory per pixel of ARGB_8888.
            Picasso.with(context)
                    .load(new File(imageItem.getPath()))
                    .fit()
                    .centerCrop()
                    .config(Bitmap.Config.RGB_565)
                    .into(imageView);
            container.addView(pageView);

            return pageView;
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            // Each page's key object is the inflated view itself, as returned by instantiateItem.
            return view == object;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            return String.valueOf(position + 1);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    /**
     * Thumbnail strip backed by its own copy of the list, so adding and removing thumbnails never
     * changes the model's list. selectedViews holds the highlighted thumbnail view keyed by
     * adapter position; the tap and payload code clear it before adding, so it normally holds one
     * entry.
     */
    class ThumbnailAdapter extends  RecyclerView.Adapter<ThumbnailAdapter.ThumbnailViewHolder>
    {
        private boolean useAdapterPosition;
        private ArrayList<ImageItem> items;
        private Context context;
        private SparseArray<View> selectedViews=new SparseArray<>();
        public ThumbnailAdapter(Context context,ArrayList<ImageItem> srcItems,boolean useAdapterPosition)
        {
            this.context=context;
            this.items=new ArrayList<>();
            this.items.addAll(srcItems);
            this.useAdapterPosition=useAdapterPosition;
        }

        @Override
        public int getItemCount()
        {
            return items.size();
        }

        @Override
        public ThumbnailViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            return createThumbnailHolder(parent,viewType);
        }

        @Override
        public void onBindViewHolder(ThumbnailViewHolder holder, int position)
        {
            bindThumbnail(holder, position);
        }

        /**
         * Overload used for partial updates; the payloads are handed to bindPayloads.
         */
        @Override
        public void onBindViewHolder(ThumbnailViewHolder holder, int position, final List list)
        {
            bindPayloads(holder, position, list);
        }

        @Override
        public void onViewRecycled(ThumbnailViewHolder holder)
        {
            // Clears the image so a recycled holder does not briefly show a stale bitmap.
            clearThumbnail(holder);
        }

        public ThumbnailViewHolder createThumbnailHolder(ViewGroup parent, int viewType)
        {
            ThumbnailViewHolder holder;

            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_preview_smallthumb, parent, false);
            holder = new ThumbnailViewHolder(v);

            return holder;
        }

        public void bindThumbnail(final ThumbnailViewHolder holder,int position)
        {
            final ImageItem item=items.get(position);

            // Thumbnails are square, with the width taken from the configured height.
            int height = (int)holder.thumbnail.getResources().getDimension(R.dimen.album_smallthumb_height);
            int  width = height;

            // NO_CACHE and NO_STORE decode each thumbnail from its file every time and keep
            // nothing in Picasso's memory cache.
            Picasso.with(context)
                    .load(new File(item.getPath()))
                    .resize(width, height)
                    .centerCrop()
                    .config(Bitmap.Config.RGB_565)
                    .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                    .into(holder.thumbnail);

            // In selected-only mode, a page with order 0 or below (deselected) shows the dim
            // overlay.
            if (useAdapterPosition)
            {
                if (item.selectedOrder <= 0)
                {
                    holder.foreground.setVisibility(View.VISIBLE);
                }
                else
                {
                    holder.foreground.setVisibility(View.GONE);
                }
            }

            // The comparison uses the index in previewItems, because the strip's own index differs
            // from the pager index when all pages are shown.
            if (currentPosition == previewItems.indexOf(item))
            {
                holder.itemView.setSelected(true);

                // Holders are rebound often, so the view is recorded only when it is not already
                // present.
                if (selectedViews.indexOfValue(holder.itemView)==-1)
                {
                    selectedViews.put(holder.getAdapterPosition(), holder.itemView);
                }
            }
            else
            {
                holder.itemView.setSelected(false);

                if (selectedViews.indexOfValue(holder.itemView) >= 0 )
                {
                    selectedViews.delete(holder.getAdapterPosition());
                }
            }

            holder.thumbnail.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Tapping a thumbnail that is not current moves the highlight from the old
                    // view to this one.
                    if (currentPosition != previewItems.indexOf(item))
                    {
                        if(selectedViews.size()==1)
                        {
                            int selkey = selectedViews.keyAt(0);
                            View selectedView=selectedViews.get(selkey);
                            if(selectedView!=null)
                            {
                                selectedView.setSelected(false);
                            }
                        }

                        selectedViews.clear();
                        selectedViews.put(holder.getAdapterPosition(), holder.itemView);
                        holder.itemView.setSelected(true);
                    }

                    // In selected-only mode the strip and the pager list the same pages in the
                    // same order, so the adapter position is the pager page; otherwise the item's
                    // position field is used.
                    if(useAdapterPosition)
                    {
                        previewPager.setCurrentItem(holder.getAdapterPosition(), false);
                    }
                    else
                    {
                        previewPager.setCurrentItem(item.position,false);
                    }
                }
            });
        }

        public void clearThumbnail(ThumbnailViewHolder holder)
        {
            holder.thumbnail.setImageDrawable(null);
        }

        /**
         * An empty payload list means a full bind; otherwise only the first payload is read.
         */
        public void bindPayloads(ThumbnailViewHolder holder,int position,List<Object> list)
        {
            if(list.isEmpty())
            {
                bindThumbnail(holder,position);
            }
            else
            {
                ImageItem imageItem = items.get(position);

                String payload = list.get(0).toString();
                if (!TextUtils.isEmpty(payload))
                {
                    if (TextUtils.equals(payload, PAYLOAD_PAGESEL))
                    {
                        // Clears the old highlight before deciding whether this holder is now the
                        // current page.
                        if (selectedViews.size() == 1)
                        {
                            int selkey = selectedViews.keyAt(0);
                            View selectedView = selectedViews.get(selkey);
                            if (selectedView != null)
                            {
                                selectedView.setSelected(false);
                            }
                            selectedViews.clear();
                        }

                        if (currentPosition == previewItems.indexOf(imageItem))
                        {
                            holder.itemView.setSelected(true);

                            selectedViews.put(holder.getAdapterPosition(), holder.itemView);
                        }
                        else
                        {
                            holder.itemView.setSelected(false);
                        }
                    }
                    else if (TextUtils.equals(payload, PAYLOAD_UPITEM))
                    {
                        // Only selected-only mode shows the overlay, so other modes ignore this
                        // payload.
                        if (useAdapterPosition)
                        {
                            if (imageItem.selectedOrder <= 0)
                            {
                                holder.foreground.setVisibility(View.VISIBLE);
                            }
                            else
                            {
                                holder.foreground.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Does nothing when the item is not in the strip.
         */
        public void removeItem(ImageItem item)
        {
            int  index=items.indexOf(item);
            if(index>=0)
            {
                this.items.remove(index);
                notifyItemRemoved(index);
            }
        }

        public void addItem(ImageItem item)
        {
            items.add(item);
            notifyItemInserted(items.size()-1);
        }

        public void refreshItem(ImageItem item)
        {
            // The index comes from previewItems. This is only called in selected-only mode, where
            // the strip and the preview list were built from the same selected pages and neither
            // is shortened, so the indices match.
            int index=previewItems.indexOf(item);
            notifyItemChanged(index,PAYLOAD_UPITEM);
        }

        /**
         * Moves the highlight to the thumbnail for the given page, clearing it when the page has
         * no thumbnail.
         */
        public void selectItem(ImageItem item)
        {
            int index=items.indexOf(item);
            if(index==-1)
            {
                // item is not among the thumbnails: clear the current highlight
                int selkey;
                View selView=null;
                if (selectedViews.size() == 1)
                {
                    selkey = selectedViews.keyAt(0);
                    selView = selectedViews.get(selkey);
                    if (selView != null)
                    {
                        selView.setSelected(false);
                    }
                    selectedViews.clear();
                }
            }
            else
            {
                notifyItemChanged(index,PAYLOAD_PAGESEL);
            }
        }

        /**
         * Holds the thumbnail image and the overlay view that dims deselected pages.
         */
        public class ThumbnailViewHolder extends RecyclerView.ViewHolder
        {
            private ImageView thumbnail;
            private ImageView foreground;

            public ThumbnailViewHolder(View view)
            {
                super(view);
                thumbnail=view.findViewById(R.id.iv_smallthumb);
                foreground=view.findViewById(R.id.iv_forgound);
            }
        }
    }
}
