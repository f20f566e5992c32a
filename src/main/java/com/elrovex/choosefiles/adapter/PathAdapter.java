/*
 * Binds a list of files and folders to rows and keeps the user's choice in the static
 * MainActivity.listSelectedFiles, which every page reads, so a file checked on one page shows
 * checked on another. Folder taps go to the OnFolderClickListener. File taps and selectAll edit
 * the shared list within the limit from maxNum, pass the path through FileUtils.judgeMaxSize and
 * then broadcast the whole list with CommonUtils.sendSelectedData. setFiles swaps the list when a
 * folder changes.
 */
package com.elrovex.choosefiles.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elrovex.choosefiles.MainActivity;
import com.elrovex.choosefiles.R;
import com.elrovex.choosefiles.VideoPreviewActivity;
import com.elrovex.choosefiles.model.ParamEntity;
import com.elrovex.choosefiles.utils.CommonUtils;
import com.elrovex.choosefiles.utils.FileUtils;

import java.io.File;
import java.util.Date;
import java.util.List;

/**
 * 文件列表：点文件夹进入，点文件选中或取消，点视频缩略图预览
 */
public class PathAdapter extends RecyclerView.Adapter<PathAdapter.PathViewHolder> {

    public interface OnFolderClickListener {
        void onFolderClick(File folder);
    }

    private final Activity activity;
    private final ParamEntity paramEntity;
    private final OnFolderClickListener folderClickListener;
    /**
     * Not final because setFiles replaces it when InnerSdcardFragment changes folder.
     */
    private List<File> files;

    public PathAdapter(Activity activity, List<File> files, ParamEntity paramEntity, OnFolderClickListener folderClickListener) {
        this.activity = activity;
        this.files = files;
        this.paramEntity = paramEntity;
        this.folderClickListener = folderClickListener;
    }

    public void setFiles(List<File> files) {
        this.files = files;
        notifyDataSetChanged();
    }

    @Override
    public PathViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PathViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_file, parent, false));
    }

    @Override
    public void onBindViewHolder(final PathViewHolder holder, int position) {
        final File file = files.get(position);
        final String path = file.getAbsolutePath();
        String date = CommonUtils.dateToStrLong(new Date(file.lastModified()));
        holder.tvName.setText(file.getName());
        // Folders show only the date; files show the size, two spaces, then the date.
        holder.tvDetail.setText(file.isDirectory() ? date : FileUtils.getFileSizeStr(file) + "  " + date);
        holder.cbSelected.setVisibility(file.isDirectory() ? View.GONE : View.VISIBLE);
        // Rows are recycled, so the checkbox is set from the shared list on every bind instead of
        // being kept in the holder.
        holder.cbSelected.setChecked(MainActivity.listSelectedFiles.contains(path));
        holder.ivIcon.setVisibility(View.GONE);
        // Cleared first so a recycled row that showed a video does not keep that row's preview
        // click.
        holder.ivIcon.setOnClickListener(null);
        // Folders get type 0 and no icon. Type 1 rows show a small bitmap requested at 100 by 100.
        // Type 2 rows show a video frame, or dark grey when no frame is returned, and open
        // VideoPreviewActivity when the icon is tapped.
        int type = file.isFile() ? CommonUtils.getFileType(path) : 0;
        if (type == 1) {
            holder.ivIcon.setVisibility(View.VISIBLE);
            holder.ivIcon.setImageBitmap(CommonUtils.getSmallBitmap(path, 100, 100));
        } else if (type == 2) {
            holder.ivIcon.setVisibility(View.VISIBLE);
            Bitmap frame = CommonUtils.getPicByVideo(activity, path);
            if (frame != null) {
                holder.ivIcon.setImageBitmap(frame);
            } else {
                holder.ivIcon.setImageDrawable(new ColorDrawable(Color.DKGRAY));
            }
            holder.ivIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.startActivity(new Intent(activity, VideoPreviewActivity.class).putExtra("extra_data", path));
                }
            });
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (file.isDirectory()) {
                    folderClickListener.onFolderClick(file);
                } else {
                    // getAdapterPosition gives the row's current position, which may differ from
                    // the bound one after the list changes.
                    toggle(path, holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    /**
     * Selection limit: 1 in single mode, otherwise maxNum when positive, otherwise 30. With no
     * options at all paramEntity is null and the limit is 30; options that omit mutilyMode leave
     * it false, which gives 1.
     */
    private int maxNum() {
        if (paramEntity != null && !paramEntity.isMutilyMode()) {
            return 1;
        }
        return paramEntity != null && paramEntity.getMaxNum() > 0 ? paramEntity.getMaxNum() : 30;
    }

    private void toggle(String path, int position) {
        List<String> selected = MainActivity.listSelectedFiles;
        // Tapping a selected file always unselects it, even in single mode.
        if (selected.contains(path)) {
            selected.remove(path);
        } else if (maxNum() == 1) {
            // 单选：替换之前选中的文件
            selected.clear();
            selected.add(path);
            // notifyDataSetChanged repaints the row that lost its check, whose position is not
            // known here.
            notifyDataSetChanged();
        } else if (selected.size() < maxNum()) {
            selected.add(path);
        }
        notifyItemChanged(position);
        // selectAll below treats a path that is missing from the list after this call as the size
        // limit having been hit, so this call may remove it.
        FileUtils.judgeMaxSize(paramEntity, path, activity, this, position);
        CommonUtils.sendSelectedData(selected, activity);
    }

    /**
     * 全选本页文件（受个数和大小限制）或取消本页的选中
     */
    public void selectAll(boolean all) {
        List<String> selected = MainActivity.listSelectedFiles;
        for (File file : files) {
            String path = file.getAbsolutePath();
            // Unselecting removes only this page's paths and keeps choices from other folders or
            // pages.
            if (!all) {
                selected.remove(path);
            } else if (file.isFile() && !selected.contains(path) && selected.size() < maxNum()) {
                selected.add(path);
                FileUtils.judgeMaxSize(paramEntity, path, activity, null, -1);
                // The first file rejected by the size check ends the loop, so later files are not
                // tried.
                if (!selected.contains(path)) {
                    break;
                }
            }
        }
        notifyDataSetChanged();
        CommonUtils.sendSelectedData(selected, activity);
    }

    static class PathViewHolder extends RecyclerView.ViewHolder {
        final ImageView ivIcon;
        final TextView tvName;
        final TextView tvDetail;
        final CheckBox cbSelected;

        PathViewHolder(View itemView) {
            super(itemView);
            ivIcon = itemView.findViewById(R.id.iv_icon);
            tvName = itemView.findViewById(R.id.tv_name);
            tvDetail = itemView.findViewById(R.id.tv_detail);
            cbSelected = itemView.findViewById(R.id.cb_selected);
        }
    }
}
