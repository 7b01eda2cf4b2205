package com.welravex.docscanner;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

/**
 * The history of recognised files. It fills SharedFileList from the result folders whenever it
 * starts, hosts the HistoryFragment that lists them, and runs the select, select-all, delete and
 * cancel bar.
 */
public class OfficeHistoryActivity extends AppCompatActivity implements SelectableFileAdapter.MultiSelectListener {
    private HistoryFragment historyFragment;
    private View selectBar;
    private TextView selectCount;
    private TextView selectAll;
    /**
     * The last count the fragment reported. It decides whether the select-all button selects or
     * clears.
     */
    private int selectedNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment's list is read from SharedFileList while the layout inflates.
        loadHistory();
        setContentView(R.layout.activity_officehistory);
        historyFragment = (HistoryFragment) getSupportFragmentManager().findFragmentById(R.id.history_fragment);
        selectBar = findViewById(R.id.history_selectbar);
        selectCount = findViewById(R.id.history_selectcount);
        selectAll = findViewById(R.id.history_selectall);

        findViewById(R.id.history_backspace).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.history_select).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                historyFragment.enterSelection();
                notifyMultiSelect(historyFragment.getSelectedItems().size());
            }
        });
        selectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When every item is selected, the same button clears the selection instead.
                if (selectedNumber == SharedFileList.getInstance().getItems().size()) {
                    historyFragment.deselectAll();
                } else {
                    historyFragment.selectAll();
                }
            }
        });
        findViewById(R.id.history_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection is read before deleteSelected, because the result files are
                // deleted from these items.
                ArrayList<ScannedFile> selected = historyFragment.getSelectedItems();
                for (int i = 0; i < selected.size(); i++) {
                    deleteResult(selected.get(i));
                }
                historyFragment.deleteSelected();
                cancelSelection();
                // Reading the folders again keeps SharedFileList matching what is left on disk.
                historyFragment.updateEmptyState(loadHistory());
            }
        });
        findViewById(R.id.history_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelSelection();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reloaded on every start, so results made while this screen was away show up.
        historyFragment.setItems(loadHistory());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the latest intent.
        setIntent(intent);
        historyFragment.setItems(loadHistory());
    }

    /**
     * PDF results (each in a folder of ocrfile) come first, then single images (in ocrfile itself).
     * The list is also put into SharedFileList, where the preview screen reads it by position.
     */
    private ArrayList<ScannedFile> loadHistory() {
        ArrayList<ScannedFile> files = new ArrayList<>();
        DocScannerUtil.collectOcrDocuments(this, files);
        DocScannerUtil.collectRecognizeDocuments(this, files);
        SharedFileList.getInstance().setItems(files);
        return files;
    }

    @Override
    public void notifyMultiSelect(int number) {
        selectedNumber = number;
        selectBar.setVisibility(View.VISIBLE);
        selectCount.setText("已选择" + number + "项");
        // The label flips to 取消全选 once every item is selected.
        selectAll.setText(number == SharedFileList.getInstance().getItems().size() ? "取消全选" : "全选");
    }

    private void cancelSelection() {
        historyFragment.exitSelection();
        selectBar.setVisibility(View.GONE);
    }

    /**
     * A PDF result owns its folder in ocrfile and the folder of the same name in recognize (page
     * images and layouts); a single image's result has its picture and layout in recognize.
     */
    private void deleteResult(ScannedFile item) {
        File file = new File(item.getFilePath());
        String recognizeDir = DocScannerUtil.getRecognizeDirPath(this);
        // Source type 0 is a PDF result, held in its own folder of ocrfile.
        if (item.getSourceType() == 0) {
            deleteAll(new File(recognizeDir, file.getParentFile().getName()));
            deleteAll(file.getParentFile());
        } else {
            // Companion files share the result's base name.
            String base = DocScannerUtil.getFileNameWithoutExtension(file.getName());
            String[] extensions = {".jpg", ".doclayout", ".tblayout"};
            for (int i = 0; i < extensions.length; i++) {
                new File(recognizeDir, base + extensions[i]).delete();
            }
            file.delete();
        }
    }

    private static void deleteAll(File file) {
        // listFiles gives null for a plain file, which ends the recursion. Children go first
        // because a directory must be empty before it can be deleted.
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            deleteAll(children[i]);
        }
        file.delete();
    }
}
