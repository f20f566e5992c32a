/*
 * Turns the common-files page into a folder browser rooted at shared storage. currentPath holds
 * the folder shown. loadFiles lists that folder and refreshes the path bar. showFolder changes
 * currentPath, reloads the adapter and resets MainActivity's select-all state.
 */
package com.elrovex.choosefiles;

import android.os.Environment;
import android.view.View;

import com.elrovex.choosefiles.utils.FileUtils;

import java.io.File;
import java.util.List;

/**
 * 内部存储页：从存储根目录浏览，点文件夹进入，点路径栏返回上一级
 */
public class InnerSdcardFragment extends CommonUseFragment {
    private String rootPath;
    private String currentPath;

    public static InnerSdcardFragment newInstance() {
        return new InnerSdcardFragment();
    }

    @Override
    protected List<File> loadFiles() {
        // Only the first load fixes the root; later loads keep the folder the user navigated to.
        if (currentPath == null) {
            rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            currentPath = rootPath;
        }
        tvPath.setVisibility(View.VISIBLE);
        tvPath.setText(getString(R.string.lfile_up, currentPath));
        // The listener is set again on each load but reads currentPath when clicked, so it always
        // climbs from the folder shown.
        tvPath.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At the root the tap does nothing, so browsing never goes above the storage root.
                if (!currentPath.equals(rootPath)) {
                    showFolder(FileUtils.cutLastSegmentOfPath(currentPath));
                }
            }
        });
        return FileUtils.getFileListByDirPath(currentPath, VISIBLE_FILES);
    }

    @Override
    public void onFolderClick(File folder) {
        showFolder(folder.getAbsolutePath());
    }

    /** Shows another folder; the select-all icon goes back to none, as nothing there is chosen by it. */
    private void showFolder(String path) {
        currentPath = path;
        pathAdapter.setFiles(loadFiles());
        ((MainActivity) getActivity()).setSelectedAllStatus(0);
    }
}
