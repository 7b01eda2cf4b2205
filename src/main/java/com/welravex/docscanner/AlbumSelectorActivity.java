/*
 * Shows the device's images in a grid and lets the user pick them for preview or import. onCreate
 * wires the thumbnail grid, the folder list that the folder name toggles, and the preview and
 * import buttons, then loads the folders and shows the first. Each folder shown puts its images
 * into the shared ScanPageModel, which also holds the picks. The adapter reports pick counts back
 * so the buttons follow them. Import with exactly one pick runs ImportPicOcrTask, which closes
 * this screen when done.
 */
package com.welravex.docscanner;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The device's images (MediaStore) by folder, newest first, the first folder "全部" holding them
 * all. Sources 30 and 31 pick one image, to preview and import to the crop screen. The images
 * shown and the picks are ScanPageModel's, shared with AlbumPreviewActivity.
 */
public class AlbumSelectorActivity extends AppCompatActivity {
    /**
     * Columns of the thumbnail grid, also given to the spacing decoration so both agree.
     */
    private static final int SPAN = 3;
    private int requestSource;
    private ArrayList<PhotoFolder> folders = new ArrayList<>();
    private AlbumThumbAdapter thumbAdapter;
    private RecyclerView folderList;
    private TextView folderNameText;
    private TextView previewButton;
    private TextView importButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_albumselector);
        // 0 when the extra is absent; it goes to the adapter, the preview and the import task, and
        // is the preview's request code.
        requestSource = getIntent().getIntExtra("requestsource", 0);
        // the model lives as long as the process; picks of an earlier visit do not carry over
        ScanPageModel.getInstance().clearAll();

        RecyclerView thumbList = findViewById(R.id.album_rv_thumb);
        thumbList.setLayoutManager(new GridLayoutManager(this, SPAN));
        thumbList.addItemDecoration(new GridSpacingDecoration((int) getResources().getDimension(R.dimen.album_thumb_spacing), SPAN));
        thumbAdapter = new AlbumThumbAdapter(this, requestSource);
        thumbAdapter.setSelectionListener(new AlbumThumbAdapter.SelectionListener() {
            @Override
            public void onSelectionCountChanged(int selectCount) {
                updateButtons(selectCount);
            }
        });
        thumbList.setAdapter(thumbAdapter);

        // Must run before the folder adapter is built, since that adapter is given this list, and
        // before folders.get(0) below.
        loadFolders();
        folderList = findViewById(R.id.album_rv_folder);
        folderList.setLayoutManager(new LinearLayoutManager(this));
        FolderAdapter folderAdapter = new FolderAdapter(this, folders);
        folderAdapter.setFolderClickListener(new FolderAdapter.OnFolderClickListener() {
            @Override
            public void onFolderClick(PhotoFolder folder) {
                showFolder(folder);
                // Picking a folder also hides the list again.
                folderList.setVisibility(View.GONE);
            }
        });
        folderList.setAdapter(folderAdapter);

        folderNameText = findViewById(R.id.album_foldername);
        folderNameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                folderList.setVisibility(folderList.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
        findViewById(R.id.album_backspace).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        previewButton = findViewById(R.id.album_tvpreview);
        previewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AlbumSelectorActivity.this, AlbumPreviewActivity.class);
                intent.putExtra("preview", true);
                intent.putExtra("requestsource", requestSource);
                // requestSource is the request code, which onActivityResult compares with 30 and
                // 31.
                startActivityForResult(intent, requestSource);
            }
        });
        importButton = findViewById(R.id.album_tvimport);
        importButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<ImageItem> selectedItems = ScanPageModel.getInstance().getSelectedPages();
                // The button is enabled for any count above zero, but import acts only on exactly
                // one pick.
                if (selectedItems.size() == 1) {
                    new ImportPicOcrTask(AlbumSelectorActivity.this, requestSource, selectedItems.get(0),
                            new ImportPicOcrTask.ImportCallback() {
                                @Override
                                public void onImported() {
                                    finish();
                                }
                            }).execute();
                }
            }
        });
        // Index 0 always exists: loadFolders adds the all-images folder first, even when the query
        // yields no rows.
        showFolder(folders.get(0));
        // The picks were cleared above, so both buttons start disabled.
        updateButtons(0);
    }

    /**
     * Groups the images by bucket name into folders in first-seen order, adds each image to the
     * all-images folder too, then sorts every folder.
     */
    private void loadFolders() {
        PhotoFolder allImages = new PhotoFolder("全部");
        folders.add(allImages);
        HashMap<String, PhotoFolder> folderByName = new HashMap<>();
        // The columns are path, bucket name and date in that order, which the indexes 0, 1 and 2
        // below rely on.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                        MediaStore.Images.Media.DATE_MODIFIED}, null, null, null);
        // A null cursor leaves only the empty all-images folder.
        while (cursor != null && cursor.moveToNext()) {
            ImageItem item = new ImageItem(cursor.getString(0), cursor.getLong(2));
            String name = cursor.getString(1);
            // A null bucket name is a valid HashMap key, so such images still share one folder.
            PhotoFolder folder = folderByName.get(name);
            if (folder == null) {
                folder = new PhotoFolder(name);
                folderByName.put(name, folder);
                folders.add(folder);
            }
            folder.addImage(item);
            // The same ImageItem object sits in both folders, so a pick made in one folder shows
            // in the other.
            allImages.addImage(item);
        }
        if (cursor != null) {
            cursor.close();
        }
        for (PhotoFolder folder : folders) {
            folder.sortImages();
        }
    }

    /** The preview pages through the shown images by their position in this grid. */
    private void showFolder(PhotoFolder folder) {
        folderNameText.setText(folder.getFolderName());
        ArrayList<ImageItem> images = folder.getImages();
        for (int i = 0; i < images.size(); i++) {
            // Items are shared between folders, so an item's position is its index in the folder
            // shown last.
            images.get(i).position = i;
        }
        // The model is set before the adapter so its pages match the grid.
        ScanPageModel.getInstance().setPages(images);
        thumbAdapter.setItems(images);
    }

    private void updateButtons(int selectCount) {
        previewButton.setEnabled(selectCount > 0);
        importButton.setEnabled(selectCount > 0);
        // For example, 2 picks gives the label with "(2)" appended.
        importButton.setText(selectCount == 0 ? "导入" : "导入(" + selectCount + ")");
    }

    /** An import from the preview has started the crop screen; else the picks may have changed. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ((requestCode == 30 || requestCode == 31) && resultCode == RESULT_OK) {
            finish();
        } else {
            // The preview may have changed the picks in the shared model, so the grid's marks and
            // the buttons are refreshed.
            thumbAdapter.notifyDataSetChanged();
            updateButtons(ScanPageModel.getInstance().getSelectedPages().size());
        }
    }
}
