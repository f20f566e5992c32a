/*
 * Keeps one eagerly created instance that holds a single spinner ProgressDialog shared by all
 * callers. startLoading reuses the existing dialog or builds one, and cancelProgressDialog
 * dismisses it and clears the field. A back-button cancel also clears the field through the
 * listener, so the next startLoading builds a fresh dialog.
 */
package com.cn.elvaren.custom_camera;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

/**
 * 加载窗工具类
 */

class LoadingUtil {

    private static LoadingUtil mLoadingUtil = new LoadingUtil();
    private ProgressDialog mProgressDialog;

    //防止外面new
    private LoadingUtil() {
    }

    public static LoadingUtil getLoadingUtil() {
        return mLoadingUtil;
    }

    /**
     * 开启加载框
     */
    public void startLoading(Context context) {
        Log.d("加载框", "startLoading");
        // The dialog stays bound to the context it was built with until it is dismissed or
        // cancelled with back.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(context);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setOnCancelListener(dialog -> mProgressDialog = null);
        }
        mProgressDialog.setMessage("照片处理中...");
        mProgressDialog.setCancelable(true);
        //显示加载框
        mProgressDialog.show();
    }

    /**
     * 取消加载框
     */
    public void cancelProgressDialog() {
        Log.d("加载框", "dismiss");
        // A dialog that exists but is not showing is left in place and reused by the next
        // startLoading.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }



    }


}
