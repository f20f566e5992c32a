/*
 * Lists the visible files from six shared-storage folders in one flat RecyclerView, with each row
 * handled by PathAdapter and the picker options taken from the hosting activity's intent.
 * loadFiles is the hook InnerSdcardFragment overrides to browse folders instead. It runs inside
 * onCreateView after tvPath is bound, which the subclass relies on. selectAll forwards to the
 * adapter once the view exists.
 */
package com.elrovex.choosefiles;

import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elrovex.choosefiles.adapter.PathAdapter;
import com.elrovex.choosefiles.utils.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

/**
 * 常用文件页：共享存储里常用目录（下载、文档、图片、相机、影片、音乐）下的文件
 */
public class CommonUseFragment extends Fragment implements PathAdapter.OnFolderClickListener {
    /**
     * DIRECTORY_DCIM itself is not scanned, only its Camera subfolder.
     */
    private static final String[] COMMON_DIRS = {Environment.DIRECTORY_DOWNLOADS, Environment.DIRECTORY_DOCUMENTS,
            Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_DCIM + "/Camera", Environment.DIRECTORY_MOVIES,
            Environment.DIRECTORY_MUSIC};
    /**
     * File.isHidden is true for names starting with a dot, so entries such as .thumbnails are
     * skipped.
     */
    protected static final FileFilter VISIBLE_FILES = new FileFilter() {
        @Override
        public boolean accept(File file) {
            return !file.isHidden();
        }
    };
    protected PathAdapter pathAdapter;
    protected TextView tvPath;

    public static CommonUseFragment newInstance() {
        return new CommonUseFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_file_list, container, false);
        tvPath = view.findViewById(R.id.tv_path);
        RecyclerView rvFiles = view.findViewById(R.id.rv_files);
        rvFiles.setLayoutManager(new LinearLayoutManager(getContext()));
        // Runs after tvPath is set because the subclass's loadFiles writes to it;
        // getParcelableExtra gives null when chooseFiles had no options.
        pathAdapter = new PathAdapter(getActivity(), loadFiles(), getActivity().getIntent().getParcelableExtra("extra_options"), this);
        rvFiles.setAdapter(pathAdapter);
        return view;
    }

    protected List<File> loadFiles() {
        List<File> files = new ArrayList<>();
        // Files are appended folder by folder in this order, so downloads come first.
        for (String dir : COMMON_DIRS) {
            files.addAll(FileUtils.getRecentFilesByDir(Environment.getExternalStoragePublicDirectory(dir).getAbsolutePath(), VISIBLE_FILES, true, 0));
        }
        return files;
    }

    @Override
    public void onFolderClick(File folder) {
        // 常用文件页只列文件
    }

    public void selectAll(boolean all) {
        // pathAdapter is null until onCreateView has run, so a call before that is ignored.
        if (pathAdapter != null) {
            pathAdapter.selectAll(all);
        }
    }
}
