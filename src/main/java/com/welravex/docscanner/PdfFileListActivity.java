/*
 * Lists PDF files on external storage grouped by folder and lets the user pick one to open in
 * PdfViewerActivity. onCreate starts LoadPdfTask, which scans five fixed directories and then
 * queries MediaStore for PDF rows, grouping each file under its parent path. The result comes back
 * through FileListCallback, which fills the sliding folder panel and shows the combined folder
 * first. The folderPanelShown flag records whether the panel is up, and the slide methods and
 * toggle listener keep it in step with the animations. Import passes the first selected file and
 * the requestsource extra to the viewer, and a matching OK result closes this screen.
 */
package com.welravex.docscanner;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.ha.adapter.service.tlog.TLogService;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

public class PdfFileListActivity extends AppCompatActivity {

    private TextView importButton;
    private TextView folderNameText;
    private RecyclerView folderRecycler;
    private RecyclerView fileRecycler;

    private PdfListAdapter fileAdapter;

    /**
     * Folders from the last finished load; index 0 is always the combined folder that
     * doInBackground creates first.
     */
    private ArrayList<FolderInfo> folders;

    /**
     * True while the folder panel is up or sliding in; it decides which way the next toggle
     * animates.
     */
    private boolean folderPanelShown;

    private LoadPdfTask loadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdfselector);

        folderPanelShown = false;

        importButton = findViewById(R.id.pdf_tv_import);
        folderNameText = findViewById(R.id.tv_foldername);
        fileRecycler = findViewById(R.id.pdf_rv_thumb);
        fileAdapter = new PdfListAdapter(this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        fileRecycler.setLayoutManager(layoutManager);
        fileRecycler.setAdapter(fileAdapter);

        // Returning true makes change animations reuse the same ViewHolder instead of cross-fading
        // a second copy of the row.
        DefaultItemAnimator itemAnimator = new DefaultItemAnimator() {
            @Override
            public boolean canReuseUpdatedViewHolder(RecyclerView.ViewHolder holder) {
                return true;
            }
        };
        fileRecycler.setItemAnimator(itemAnimator);

        folderRecycler = findViewById(R.id.pdf_rv_folderselect);

        // deliverResult runs from onPostExecute on the UI thread, so the posted Runnable runs
        // straight away there.
        loadTask = new LoadPdfTask(this, new FileListCallback() {
            @Override
            public void onFilesLoaded(ArrayList<FolderInfo> folders) {
                PdfFileListActivity.this.folders = folders;
                PdfFileListActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showFolderList(PdfFileListActivity.this.folders);
                        // The list always holds at least the combined entry, so get(0) does not
                        // fail and the screen opens on every found PDF.
                        showFolder(PdfFileListActivity.this.folders.get(0));
                    }
                });
            }
        });
        loadTask.execute();

        // Starts the panel collapsed; the work is posted because the panel's height is only known
        // after layout.
        hideFolderPanel();

        findViewById(R.id.pdf_backspace).setOnClickListener(new BackClickListener());

        importButton = findViewById(R.id.pdf_tv_import);
        importButton.setOnClickListener(new ImportClickListener());

        findViewById(R.id.pdf_foldercmd).setOnClickListener(new FolderToggleListener());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // A load still running would dismiss its dialog on the destroyed window.
        loadTask.cancel(true);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The request code is the requestsource extra forwarded on import, so only callers that
        // arrived with 30 or 31 make this list close once the viewer returns OK.
        if ((requestCode == 30 || requestCode == 31)
                && resultCode == RESULT_OK) {
            finish();
        }
    }

    /**
     * Returns the second-to-last path segment, e.g. "/sdcard/Download/a.pdf" splits into "",
     * "sdcard", "Download", "a.pdf" and yields "Download"; null, empty or single-segment input
     * gives "".
     */
    private static String getParentDirName(String filePath) {
        if (filePath != null && !filePath.isEmpty()) {
            String[] parts = filePath.split(File.separator);
            if (parts.length < 2) {
                return "";
            } else {
                return parts[parts.length - 2];
            }
        } else {
            return "";
        }
    }

    /**
     * Cuts at the last slash, e.g. "/sdcard/Download/a.pdf" gives "/sdcard/Download"; a path with
     * no slash throws, which ends the cursor walk in doInBackground.
     */
    private static String getParentPath(String filePath) {
        return filePath.substring(0, filePath.lastIndexOf("/"));
    }

    /**
     * Linear search by exact path string; when nothing matches, a new unscanned folder is appended
     * to the list, so later rows with the same parent path land in it.
     */
    private static FolderInfo findOrCreateFolder(String folderPath, String folderName, List<FolderInfo> folderList) {

        if (!folderList.isEmpty()) {
            int count = folderList.size();

            for (int i=0;i<count; i++) {
                FolderInfo folderInfo = folderList.get(i);
                if (folderPath.equals(folderInfo.getPath())) {
                    return folderInfo;
                }
            }
        }

        FolderInfo newFolder = new FolderInfo(folderPath, folderName, false);
        folderList.add(newFolder);
        return newFolder;
    }

    // Folder List===========
    private void showFolderList(ArrayList<FolderInfo> folderList) {
        // Nothing is bound for a null or empty list; a tap on a folder switches the file list and
        // slides the panel away.
        if (folderList != null && folderList.size() > 0) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            folderRecycler.setLayoutManager(layoutManager);
            PdfFolderAdapter folderAdapter = new PdfFolderAdapter(this, folderList);
            folderAdapter.setClickListener(new PdfFolderAdapter.FolderClickListener() {
                @Override public void onFolderClick(FolderInfo folderInfo) {
                    showFolder(folderInfo);
                    slideOutFolderPanel();
                }
            });
            folderRecycler.setAdapter(folderAdapter);
        }
    }

    private void hideFolderPanel() {
        folderRecycler.post(new Runnable() {
            @Override public void run() {
                // Moving the panel down by its own height puts it just off its resting place,
                // which is the start point slideInFolderPanel animates from.
                folderRecycler.setTranslationY(folderRecycler.getHeight());
                folderRecycler.setVisibility(View.GONE);
                folderPanelShown = false;
            }
        });
    }

    private void showFolder(FolderInfo folderInfo) {
        if (folderInfo == null) {
            return;
        }
        folderNameText.setText(folderInfo.getName());
        // Resets the scroll so a newly chosen folder starts at its first file.
        fileRecycler.scrollToPosition(0);

        ArrayList<DocumentInfo> folderDocs = folderInfo.getDocuments();
        for (int i = 0; i < folderDocs.size(); i++) {
            folderDocs.get(i).setPageCount(i);
        }
        fileAdapter.setFiles(folderDocs);
    }

    /**
     * slideIn and slideOut set folderPanelShown too, so the flag matches the direction of the
     * animation that was just started.
     */
    private class FolderToggleListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (!folderPanelShown) {
                slideInFolderPanel();
                folderPanelShown = true;
            } else {
                slideOutFolderPanel();
                folderPanelShown = false;
            }
        }
    }

    private class BackClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            finish();
        }
    }

    private class ImportClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            // Only the first selected document is imported; with no selection a short toast is
            // shown instead of starting the viewer.
            ArrayList<DocumentInfo> selFiles = fileAdapter.getSelectedFiles();
            DocumentInfo docInfo;

            if (selFiles.size() > 0) {
                Intent intent = new Intent(PdfFileListActivity.this, PdfViewerActivity.class);

                // The same value is both sent on as an extra and used as the request code,
                // defaulting to 0 when the caller gave none.
                int requestSource = PdfFileListActivity.this.getIntent().getIntExtra("requestsource", 0);
                intent.putExtra("requestsource", requestSource);

                docInfo = selFiles.get(0);
                intent.putExtra("pdffilepath", docInfo.getName());

                PdfFileListActivity.this.startActivityForResult(intent, requestSource);
            } else {
                Toast.makeText(PdfFileListActivity.this, "请先选择一个PDF文件再导入", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Does nothing if the panel is already shown; it slides up from its full height to 0 over 300
     * ms.
     */
    private void slideInFolderPanel() {
        if (!folderPanelShown) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(folderRecycler, "translationY",
                    folderRecycler.getHeight(), 0).setDuration(300);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    // Made visible at the start so the panel is drawn while it rises.
                    folderRecycler.setVisibility(View.VISIBLE);
                }
            });
            animator.start();
            folderPanelShown = true;
        }
    }

    /**
     * Does nothing if the panel is hidden; the flag clears at once while the 300 ms slide down is
     * still running.
     */
    private void slideOutFolderPanel() {
        if (folderPanelShown) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(folderRecycler, "translationY",
                    0, folderRecycler.getHeight()).setDuration(300);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // Hidden only at the end so the panel stays drawn while it slides away.
                    folderRecycler.setVisibility(View.GONE);
                }
            });
            animator.start();
            folderPanelShown = false;
        }
    }

    /**
     * Builds the folder list off the UI thread behind a progress dialog; onPostExecute hands the
     * result to the callback, and a cancelled task skips onPostExecute, so the callback never
     * fires.
     */
    protected class LoadPdfTask extends AsyncTask<Void, Void, ArrayList<FolderInfo>> {

        private ProgressDialog progressDialog;

        private Context context;
        private FileListCallback callback;

        public LoadPdfTask(Context context, FileListCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("正在加载PDF文件列表");
            // Back on the dialog cancels the load and closes the dialog; returning false still
            // leaves the key to the dialog's own handling.
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode,
                                     KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        LoadPdfTask.this.cancel(true);
                        progressDialog.dismiss();
                    }
                    return false;
                }
            });
            // show fails with BadTokenException when the context's window can no longer host a
            // dialog; that case is logged and loading goes on without a visible dialog.
            try {
                progressDialog.show();
            } catch (WindowManager.BadTokenException bte) {
                TLogService.loge("docscanner", "LoadPdfAsyncTask", bte);
            }
        }

        /**
         * Order matters: the combined folder goes in first, then the five scanned folders, so the
         * MediaStore walk can find those folders by path and skip files already listed.
         */
        @Override
        protected ArrayList<FolderInfo> doInBackground(Void... params) {

            FolderInfo wxFolder, qqFolder, dingTalkFolder, downFolder, qqBrowserFolder;

            ContentResolver contentResolver = PdfFileListActivity.this.getContentResolver();
            Uri contentUri = MediaStore.Files.getContentUri("external");
            String[] projection = {MediaStore.Files.FileColumns.DATA};
            String selection = MediaStore.Files.FileColumns.MIME_TYPE + "=?";
            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            // The selection matches rows whose MIME type equals what MimeTypeMap gives for the pdf
            // extension, so a file is found only if the media store recorded that type.
            String mime = mimeTypeMap.getMimeTypeFromExtension("pdf");
            String[] selectionArgs = {mime};
            ArrayList<DocumentInfo> allFiles = new ArrayList<DocumentInfo>();

            ArrayList<FolderInfo> folderList = new ArrayList<FolderInfo>();
            // The empty path and unscanned flag mark the combined folder; it is filled only at the
            // end from allFiles.
            folderList.add(new FolderInfo("", "全部", false));

            // Each fixed folder is added even when empty or missing, so the panel always lists
            // these five sources after the combined entry.
            wxFolder = this.scanFolder(Environment.getExternalStorageDirectory() + File.separator + "Android/data/com.tencent.mm/MicroMsg/Download",
                    "微信", folderList);
            folderList.add(wxFolder);
            allFiles.addAll(wxFolder.getDocuments());

            qqFolder = this.scanFolder(Environment.getExternalStorageDirectory() + File.separator + "Android/data/com.tencent.mobileqq/Tencent/QQfile_recv",
                    "QQ", folderList);
            folderList.add(qqFolder);
            allFiles.addAll(qqFolder.getDocuments());

            dingTalkFolder = this.scanFolder(Environment.getExternalStorageDirectory() + File.separator + "DingTalk",
                    "钉钉", folderList);
            folderList.add(dingTalkFolder);
            allFiles.addAll(dingTalkFolder.getDocuments());

            downFolder = this.scanFolder(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath(),
                    "Download", folderList);
            folderList.add(downFolder);
            allFiles.addAll(downFolder.getDocuments());

            qqBrowserFolder = this.scanFolder(Environment.getExternalStorageDirectory() + File.separator + "QQBrowser/文档",
                    "QQ浏览器", folderList);
            folderList.add(qqBrowserFolder);
            allFiles.addAll(qqBrowserFolder.getDocuments());

            Cursor cursor = null;
            try {

                cursor = contentResolver.query(contentUri, projection, selection, selectionArgs, null);

                // A null cursor or zero rows leaves only the scanned results.
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        String filePath = cursor.getString(cursor.getColumnIndex(projection[0]));
                        DocumentInfo file = new DocumentInfo(filePath, 0L);

                        String folderName = getParentDirName(filePath);
                        // A row whose parent matches no scanned folder path gets its own folder,
                        // named after the last directory in the path.
                        String folderPath = getParentPath(filePath);
                        FolderInfo folder = findOrCreateFolder(folderPath, folderName, folderList);

                        // Folders built by scanFolder are marked scanned and already hold their
                        // directory listing, and their files are already in the combined list.
                        // Skipping them keeps a file from appearing twice.
                        if (!folder.isScanned()) {
                            folder.addFile(file);
                            allFiles.add(file);
                        }

                        cursor.moveToNext();
                    }
                }
            } catch (Exception e) {
                // Any failure during the query or walk is printed, and the folders and files
                // gathered so far are still returned.
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            // setFiles replaces whatever the combined folder held with the union of scanned and
            // queried files.
            FolderInfo allFolder = folderList.get(0);
            allFolder.setFiles(allFiles);

            return folderList;
        }

        @Override
        protected void onPostExecute(ArrayList<FolderInfo> result) {
            deliverResult(result);
        }

        /**
         * Lists only the direct children of folderPath whose names end in lower-case ".pdf";
         * subfolders are not searched and the folder is marked scanned.
         */
        protected FolderInfo scanFolder(String folderPath, String folderName, ArrayList<FolderInfo> folders) {

            FolderInfo folder = new FolderInfo(folderPath, folderName, true);

            File file = new File(folderPath);
            // A missing path or a plain file yields an empty folder rather than an error.
            if (file.isDirectory() && file.exists()) {
                File[] subFiles = file.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return name.endsWith(".pdf");
                    }
                });

                // listFiles returns null when the directory cannot be read, which also leaves the
                // folder empty.
                if (subFiles != null) {
                    for (int i = 0; i < subFiles.length; i++) {
                        folder.addFile(new DocumentInfo(subFiles[i].getPath(), 0L));
                    }
                }
            }

            return folder;
        }

        /**
         * The dialog is dismissed before the callback so the list appears without the loading
         * overlay; a null callback just drops the result.
         */
        protected void deliverResult(ArrayList<FolderInfo> folders) {

            progressDialog.dismiss();
            if (this.callback != null) {
                this.callback.onFilesLoaded(folders);
            }
        }
    }

    /**
     * Receives the finished list, with the combined folder at index 0 and the scanned and queried
     * folders after it.
     */
    public interface FileListCallback {
        public void onFilesLoaded(ArrayList<FolderInfo> folders);
    }
}
