/*
 * Exposes a uniapp-callable Weex module that starts a camera flow and hands the captured photo's
 * path back to JavaScript. startCamera stores the JS callback and the instance context, then hands
 * off to CameraHelper.checkPermissonsAndOpen. When an activity result arrives with request code
 * 2005, the path is read from the "imagePath" extra, wrapped in a JSON object and passed to the
 * stored callback. Permission results are chained: a granted request 1 asks for camera access as
 * request 2, and a granted request 2 reopens via CameraHelper. Both result handlers read mContext
 * and mCallback, which only startCamera sets, so startCamera must run first.
 */
package com.cn.elvaren.custom_camera;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.io.File;

import pub.devrel.easypermissions.AfterPermissionGranted;

/**
 * 自定义插件
 */

public class CustomCameraPlugin extends WXModule {

    /**
     * The same key is used to read the extra from the result Intent and as the field name in the
     * JSON sent to JavaScript.
     */
    public static final String KEY_IMAGE_PATH = "imagePath";
    /**
     * Set only in startCamera; the permission handler casts it to Activity, so the Weex instance
     * context is expected to be an Activity.
     */
    private Context mContext;
    private JSCallback mCallback;

    /**
     * 提供给uniapp调用的自定义模块需要使用 @JSMethod(uiThread = true) 注解
     * 1.添加@JSMethod(uiThread = true)注解
     * 2.JSCallback callback 用于执行js回调
     *
     * @param callback
     */
    @JSMethod(uiThread = true)
    public void startCamera(JSCallback callback) {
        // Each call overwrites the stored callback, so only the latest caller receives the photo
        // path.
        mCallback = callback;
        mContext = mWXSDKInstance.getContext();
        CameraHelper.checkPermissonsAndOpen(mContext);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the camera screen's own result (code 2005, RESULT_OK) carries the path; any other
        // result, or one without the path, never invokes the JS callback.
        if (requestCode == 2005 && resultCode == Activity.RESULT_OK && data != null
                && data.getStringExtra(KEY_IMAGE_PATH) != null) {
            if (mCallback != null) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put(KEY_IMAGE_PATH, data.getStringExtra(KEY_IMAGE_PATH));
                Log.d("传给uniapp的照片路径", new File(data.getStringExtra(KEY_IMAGE_PATH)).toString());
                mCallback.invoke(jsonObject);
            }


        }

    }

    @AfterPermissionGranted(2)
    @Override
    public void onRequestPermissionsResult(int requestReslut, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestReslut, permissions, grantResults);
        // Only codes 1 and 2 are handled; any other request code falls through with nothing done.
        switch (requestReslut) {
            case 1:
                Log.e("kai", "requestReslut=STORAGE_PERMISSIONS");
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Camera access is requested only after the first grant succeeds; a denied
                    // request 1 ends the chain silently, with no toast.
                    PermissionChecker.requestPermissions((Activity) mContext, new String[]{Manifest.permission.CAMERA},
                            2);
                }
                break;
            case 2:
                Log.e("kai", "requestReslut=CAMERA_PERMISSIONS");
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.e("kai", "CameraHelper.checkPermissonsAndOpen");
                    CameraHelper.checkPermissonsAndOpen(mContext);
                } else {
                    // A denied or empty camera result shows a short toast, and the JS callback is
                    // never invoked.
                    Toast.makeText(mContext, mContext.getString(R.string.permission_camra), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
}
