/*
 * Lists directory contents for the picker and narrows them by file size and by suffix, either one
 * level deep or recursively, and formats byte counts for display. Every listing starts from
 * getFileListByDirPath, which applies the caller's FileFilter and sorts with FileComparator. The
 * size-filtering methods then drop files on one side of a limit, while directories are kept,
 * skipped or descended into, depending on the method. The selected-size helpers read
 * MainActivity.listSelectedFiles, a shared static list of paths, and judgeMaxSize removes an entry
 * from it once the total passes the configured limit.
 */
package com.elrovex.choosefiles.utils;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import com.elrovex.choosefiles.MainActivity;
import com.elrovex.choosefiles.R;
import com.elrovex.choosefiles.adapter.PathAdapter;
import com.elrovex.choosefiles.model.ParamEntity;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class FileUtils {


    public static List<File> getFileListByDirPath(String path, FileFilter filter){
        File directory = new File(path);
        // listFiles returns null when the path is not a readable directory, which becomes an empty
        // list below; a null filter accepts every entry.
        File[] files = directory.listFiles(filter);

        List<File> result = new ArrayList<>();

        if (files == null) {
            return new ArrayList<>();
        }

        for (int i = 0; i < files.length; i++) {
            result.add(files[i]);
        }
        // Every listing method in this class inherits FileComparator's ordering from here.
        Collections.sort(result, new FileComparator());

        return result;
    }


    public static String cutLastSegmentOfPath(String path){
        // Drops everything from the last '/' onward: '/a/b/c' gives '/a/b', and '/a/b/' also gives
        // '/a/b'. The path must contain '/', otherwise lastIndexOf is -1 and substring throws.
        return path.substring(0, path.lastIndexOf("/"));
    }



    public static String getReadableFileSize(long size){
        if(size <= 0){
            return "0";
        }
        final String[] units = new String[] {"B", "KB", "MB", "GB", "TB"};
        // digitGroups is the floor of log base 1024 of the size, which indexes the unit: 1536
        // gives about 1.06, so 1 and 'KB', while 1048576 gives exactly 2 and 'MB'.
        int digitGroups = (int)(Math.log10(size)/Math.log10(1024));
        // '#' rounds to a whole number using half-even rounding, so 1536 bytes (1.5 KB) prints as
        // '2 KB'.
        return new DecimalFormat("#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    public static String getReadableFileSizeOneDecimal(long size){
        if(size <= 0){
            return "0";
        }
        final String[] units = new String[] {"B", "KB", "MB", "GB", "TB"};
        int digitGroups = (int)(Math.log10(size)/Math.log10(1024));
        // '#.0' keeps one decimal: 1536 prints as '1.5 KB' and 500 as '500.0 B'.
        return new DecimalFormat("#.0").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }



    /**
     * 获取已选总大小
     * @return  总大小
     */
    public static long getTotalFileSize() {
        long size = 0;
        // With a null or empty selection the total stays 0.
        if (MainActivity.listSelectedFiles != null && MainActivity.listSelectedFiles.size() > 0) {
            for (int i = 0; i < MainActivity.listSelectedFiles.size(); i++) {
                File file = new File(MainActivity.listSelectedFiles.get(i));
                if(file.exists()){
                    // Each file adds its whole length, without opening it. Paths that no longer
                    // exist add nothing.
                    size += file.length();
                }
            }
        }
        return size;
    }


    public static String getFileSizeStr(File file) {
        // The size is read from the open channel, so a missing or unreadable file throws, is
        // printed, and yields ''; try-with-resources closes the stream either way.
        try (FileInputStream fis = new FileInputStream(file)) {
            return getReadableFileSizeOneDecimal(fis.getChannel().size());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }


    public static long getFileLength(File file) {
        // -1 marks a null, missing or non-regular file, so callers can tell it apart from a real
        // empty file of length 0.
        if (!isFile(file)) return -1;
        return file.length();
    }

    public static boolean isFile(File file) {
        return file != null && file.exists() && file.isFile();
    }


    /**
     * 根据路径，返回文件的列表
     * @param path  路径
     * @param filter 文件过滤器
     * @param compress 为true时去掉小于size的文件，否则去掉大于size的文件
     * @param size 大小
     * @return 文件列表
     */
    public static List<File> getFileList(String path, FileFilter filter,boolean compress, long size){
        List<File> result = getFileListByDirPath(path, filter);

        // Only regular files are tested, so directories stay whatever size is. With compress true
        // and size 1024, a 500-byte file is removed and a 2048-byte one kept; with compress false
        // the result is reversed.
        for (Iterator<File> iter = result.iterator(); iter.hasNext();) {
            File file = iter.next();
            if (file.isFile()) {
                long length = getFileLength(file);
                if(compress){
                    if (length < size) {
                        iter.remove();
                    }
                }else {
                    if (length > size) {
                        iter.remove();
                    }
                }
            }
        }
        return result;
    }

    //#region[获取某个path下的所有文件]
    /**
     * 根据路径，返回文件的列表
     * @param path  路径
     * @param filter 文件过滤器
     * @param compress 为true时去掉小于size的文件，否则去掉大于size的文件
     * @param size 大小
     * @return 文件列表
     */
    public static List<File> getRecentFilesByDir(String path, FileFilter filter,boolean compress, long size){
        List<File> result = new ArrayList<>();
        List<File> list = getFileListByDirPath(path, filter);
        // Removals act on the intermediate list, which is discarded afterwards; result only
        // receives files that pass both the size check and the suffix check.
        for (Iterator<File> iter = list.iterator(); iter.hasNext();) {
            File file = iter.next();
            if (file.isFile()) {
                long length = getFileLength(file);
                if(compress){
                    if (length < size) {
                        iter.remove();
                    } else {
                        // A file is kept only if its suffix from getFileTypeStr is non-empty and
                        // shorter than six characters: 'report.pdf' passes, while 'notes' and
                        // 'data.backup' are dropped.
                        if(!TextUtils.isEmpty(CommonUtils.getFileTypeStr(file.getAbsolutePath())) && (CommonUtils.getFileTypeStr(file.getAbsolutePath()).length() < 6)) {
                            result.add(file);
                        }
                    }
                }else {
                    if (length > size) {
                        iter.remove();
                    } else {
                        if(!TextUtils.isEmpty(CommonUtils.getFileTypeStr(file.getAbsolutePath())) && (CommonUtils.getFileTypeStr(file.getAbsolutePath()).length() < 6)) {
                            result.add(file);
                        }
                    }
                }
            }else if(file.isDirectory()){
                // Subdirectories are searched with the same filter and limits, and their files are
                // appended after this level's; directories themselves never appear in the result,
                // and depth is bounded only by the tree.
                result.addAll(getRecentFilesByDir(file.getAbsolutePath(),filter,compress,size));
            }
        }
        return result;
    }
    //#endregion

    //#region[返回一级文件下面文件]

    /**
     * 根据路径，返回文件的列表
     * @param path  路径
     * @param filter 文件过滤器
     * @param compress 为true时去掉小于size的文件，否则去掉大于size的文件
     * @param size 大小
     * @return 文件列表
     */
    public static List<File> getOnlyFilesByDir(String path, FileFilter filter,boolean compress, long size){
        List<File> result = new ArrayList<>();
        List<File> list = getFileListByDirPath(path, filter);
        // Applies the same per-file checks as getRecentFilesByDir, but subdirectories are neither
        // kept nor searched, so only this level's files are returned.
        for (Iterator<File> iter = list.iterator(); iter.hasNext();) {
            File file = iter.next();
            if (file.isFile()) {
                long length = getFileLength(file);
                if(compress){
                    if (length < size) {
                        iter.remove();
                    } else {
                        if(!TextUtils.isEmpty(CommonUtils.getFileTypeStr(file.getAbsolutePath())) && (CommonUtils.getFileTypeStr(file.getAbsolutePath()).length() < 6)) {
                            result.add(file);
                        }
                    }
                }else {
                    if (length > size) {
                        iter.remove();
                    } else {
                        if(!TextUtils.isEmpty(CommonUtils.getFileTypeStr(file.getAbsolutePath())) && (CommonUtils.getFileTypeStr(file.getAbsolutePath()).length() < 6)) {
                            result.add(file);
                        }
                    }
                }
            }
        }
        return result;
    }
    //#endregion

    //#region[返回拿完所有文件夹的数据]

    /**
     * 根据路径，返回文件的列表
     * @param path  路径
     * @param filter 文件过滤器
     * @param compress 为true时去掉小于size的文件，否则去掉大于size的文件
     * @param size 大小
     * @param deep 为true时不按后缀过滤当前目录下的文件
     * @return 文件列表
     */
    public static List<File> getDeepFilesByDir(String path, FileFilter filter,boolean compress, long size,boolean deep){
        List<File> result = new ArrayList<>();
        List<File> list = getFileListByDirPath(path, filter);
        for (Iterator<File> iter = list.iterator(); iter.hasNext();) {
            File file = iter.next();
            if (file.isFile()) {
                long length = getFileLength(file);
                if(compress){
                    if (length < size) {
                        iter.remove();
                    } else {
                        // deep only lifts the suffix check for files at this level; the size check
                        // still applies.
                        if(deep){
                            result.add(file);
                        }else {
                            if(!TextUtils.isEmpty(CommonUtils.getFileTypeStr(file.getAbsolutePath())) && (CommonUtils.getFileTypeStr(file.getAbsolutePath()).length() < 6)) {
                                result.add(file);
                            }
                        }
                    }
                }else {
                    if (length > size) {
                        iter.remove();
                    } else {
                        if(deep){
                            result.add(file);
                        }else {
                            if(!TextUtils.isEmpty(CommonUtils.getFileTypeStr(file.getAbsolutePath())) && (CommonUtils.getFileTypeStr(file.getAbsolutePath()).length() < 6)) {
                                result.add(file);
                            }
                        }
                    }
                }
            }else if(file.isDirectory()){
                // Subdirectories go through getRecentFilesByDir, which always applies the suffix
                // check, so deep has no effect below the top level.
                result.addAll(getRecentFilesByDir(file.getAbsolutePath(),filter,compress,size));
            }
        }
        return result;
    }
    //#endregion


    /**
     *  判断是否超出最大值
     */
    public static void judgeMaxSize(ParamEntity paramEntity, String path, Activity activity, PathAdapter pathAdapter, int position){
        // A null entity or null limit means no check is made; getMaxSize is unboxed for the
        // comparison below.
        if (paramEntity != null && paramEntity.getMaxSize() != null) {
            // The total is recomputed from every selected file's length. If it exceeds the limit,
            // the just-selected path is removed and its row redrawn.
            if (getTotalFileSize() > paramEntity.getMaxSize()) {
                // remove(Object) drops the first entry equal to path.
                if (MainActivity.listSelectedFiles.contains(path)) {
                    MainActivity.listSelectedFiles.remove(path);
                }
                // The toast shows the limit, not the current total, formatted with one decimal,
                // for example '10.0 MB'.
                Toast.makeText(activity, activity.getString(R.string.lfile_OutMaxSize, getReadableFileSizeOneDecimal(paramEntity.getMaxSize())), Toast.LENGTH_SHORT).show();
                if (pathAdapter != null) {
                    // Only the touched row is rebound, so that row alone reflects the path having
                    // left the list.
                    pathAdapter.notifyItemChanged(position);
                }
            }
        }
    }



    public static DocumentFile getDoucmentFile(Context context, String pathStr) {
        // Strips one trailing slash, then removes the primary-storage prefix and encodes each
        // remaining '/' as %2F; no other character is encoded. For
        // '/storage/emulated/0/Android/data/pkg/' this gives 'Android%2Fdata%2Fpkg'.
        String newPath = pathStr.endsWith("/") ? pathStr.substring(0, pathStr.length() - 1) : pathStr;
        String catchPath = newPath.replace("/storage/emulated/0/", "").replace("/", "%2F");
        // 将路径转换为Android/data授权树下的文档Uri
        Uri file = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata/document/primary%3A" + catchPath);

        // fromSingleUri only wraps the Uri; whether the document exists or can be read becomes
        // known only when the returned object's methods are called.
        return DocumentFile.fromSingleUri(context, file);
    }
}
