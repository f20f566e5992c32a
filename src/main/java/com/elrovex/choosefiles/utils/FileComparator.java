/*
 * Sorts folders before files, then by name ignoring case, so folder Zeta comes before file
 * alpha.txt.
 */
package com.elrovex.choosefiles.utils;

import java.io.File;
import java.util.Comparator;

/**
 * 文件夹在前，其余按名称排序（不区分大小写）
 */
public class FileComparator implements Comparator<File> {
    @Override
    public int compare(File f1, File f2) {
        if (f1.isDirectory() != f2.isDirectory()) {
            return f1.isDirectory() ? -1 : 1;
        }
        // Two folders or two files fall through to name order.
        return f1.getName().compareToIgnoreCase(f2.getName());
    }
}
