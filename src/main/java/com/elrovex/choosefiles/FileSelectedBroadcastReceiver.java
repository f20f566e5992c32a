/*
 * Hands each selection broadcast to one listener: the extra_data path list from the received
 * intent goes to onDataChangedListener, if one is set.
 */
package com.elrovex.choosefiles;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

/**
 * 接收 CommonUtils.sendSelectedData 发出的已选文件列表
 */
public class FileSelectedBroadcastReceiver extends BroadcastReceiver {
    private OnDataChangedListener onDataChangedListener;

    public interface OnDataChangedListener {
        void onDataChanged(List<String> listSelectedFiles);
    }

    /**
     * Only one listener is held; setting another replaces it.
     */
    public void setOnDataChangedListener(OnDataChangedListener onDataChangedListener) {
        this.onDataChangedListener = onDataChangedListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (onDataChangedListener != null) {
            // getStringArrayListExtra returns null when the extra is absent, so listeners can
            // receive null.
            onDataChangedListener.onDataChanged(intent.getStringArrayListExtra("extra_data"));
        }
    }
}
