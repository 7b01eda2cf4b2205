/*
 * Shows photo folders as RecyclerView rows. Each row has a name, an image count, a thumbnail of
 * the folder's first image and a radio button marking the selected folder. The platform callbacks
 * delegate to createHolder, bindHolder and clearHolder, which do the real work. Tapping a row
 * stores its position as the selection, rebinds every row so only that radio button stays checked,
 * and then passes the folder to the listener if one is set. The adapter reads the caller's folder
 * list directly, so changes to that list show up on the next bind.
 */
package com.welravex.docscanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class FolderAdapter extends RecyclerView.Adapter {

    /**
     * Starts at 0, so the first folder shows as checked before any tap. A position past the end of
     * the list leaves no row checked.
     */
    private int selectedPosition;
    private Context context;
    /**
     * This is the same list object the caller passed in; getItemCount and bindHolder read it on
     * every call.
     */
    private ArrayList<PhotoFolder> folders;
    private OnFolderClickListener folderClickListener;

    public FolderAdapter(Context context, ArrayList<PhotoFolder> folders) {
        this.context = context;
        this.folders = folders;
    }

    @Override
    public int getItemCount() {
        return folders.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((FolderViewHolder)holder, position);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Clearing the thumbnail on recycle stops a reused row from briefly showing the previous
        // folder's image before its next bind.
        clearHolder((FolderViewHolder) holder);
    }

    public FolderViewHolder createHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_album_fold, parent, false);
        return new FolderViewHolder(v);
    }

    public void bindHolder(final FolderViewHolder holder, final int position) {
        // Thumbnail target size in pixels. It is used for both width and height, so centerCrop
        // yields a square.
        int thumbSize = (int)holder.thumbView.getResources().getDimension(R.dimen.album_foldthumb_height);

        final PhotoFolder photoFolder = folders.get(position);
        holder.nameView.setText(photoFolder.getFolderName());
        holder.selectView.setChecked(position == selectedPosition);
        final ArrayList<ImageItem> images = photoFolder.getImages();
        // A null or empty image list goes to the else branch, which shows a zero count and clears
        // the thumbnail.
        if (images != null && images.size() > 0) {
            int imageCount = images.size();
            holder.countView.setText(imageCount + "张");
            // Only the first image of the folder is loaded as its cover.
            ImageItem imageItem = images.get(0);
            File imageFile = new File(imageItem.getPath());
            // The two memory policies skip the memory cache for both reading and writing, so every
            // bind decodes from disk. RGB_565 uses two bytes per pixel and drops alpha.
            Picasso.with(this.context)
                    .load(imageFile)
                    .resize(thumbSize, thumbSize)// resizes the image to these dimensions (in pixel)
                    .centerCrop()
                    .config(Bitmap.Config.RGB_565)
                    .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                    .into(holder.thumbView);
        }
        else
        {
            holder.countView.setText("0张");

            // Cleared explicitly because a recycled holder may still carry another folder's
            // thumbnail.
            holder.thumbView.setImageDrawable(null);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the holder's position at tap time instead of the position captured at
                // bind, which can be stale after the list changes. For a detached holder this is
                // NO_POSITION (-1), and then no row stays checked.
                selectedPosition = holder.getAdapterPosition();
                // Rebinds every row so the previously checked radio button is unchecked.
                notifyDataSetChanged();
                // The listener is optional; when it is null, only the selection changes.
                if (folderClickListener !=null) {
                    folderClickListener.onFolderClick(photoFolder);
                }
            }
        });
    }

    public void clearHolder(FolderViewHolder holder) {
        holder.thumbView.setImageDrawable(null);
    }

    public void setFolderClickListener(OnFolderClickListener listener) {
        folderClickListener = listener;
    }

    public interface OnFolderClickListener {
        void onFolderClick(PhotoFolder folder);
    }


    /**
     * Looks up the four child views once per inflated row, so binding does not repeat the
     * findViewById calls.
     */
    public static class FolderViewHolder extends RecyclerView.ViewHolder {
        private ImageView thumbView;
        private TextView nameView;
        private TextView countView;
        private RadioButton selectView;

        public FolderViewHolder(View v) {
            super(v);
            thumbView  = v.findViewById(R.id.iv_thumbfold);
            nameView   = v.findViewById(R.id.tv_foldername);
            countView  = v.findViewById(R.id.tv_imagecount);
            selectView = v.findViewById(R.id.rb_folder);
        }
    }
}
