/*
 * Checks storage and camera permissions in order and opens the camera screen once both are held.
 * If either storage permission is missing, it requests both with code 1 and stops for this call.
 * Otherwise the camera check runs.
 */
package com.cn.elvaren.custom_camera;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.util.Log;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * 类描述： 使用相机帮助类
 */
public class CameraHelper {

    /**
     * 判断所需权限并进行申请流程
     * 外部存储 相机
     */
    public static void checkPermissonsAndOpen(Context context) {
        // Any exception is caught and printed here, including a failed cast when the context is
        // not an Activity.
        try {
            //权限
            boolean isExternalStorage = PermissionChecker.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                    && PermissionChecker.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Log.e("kai", "isExternalStorage=" + isExternalStorage);
            //外部存储权限
            if (!isExternalStorage) {
                //申请获取权限
                PermissionChecker.requestPermissions((Activity) context,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                Log.e("kai", "requestExternalStorage");
            } else {//说明存储权限已经同意,进行相机权限判断
                // Only reached when both read and write storage permissions are already granted.
                requestRecommend(context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }



    /**
     * 根据手机类型判断相机的权限
     */
    @AfterPermissionGranted(2)
    private static void requestRecommend(Context context) {
        //判断设备类型及相机权限
        if (PermissionUtils.getInstance().hasCameraPermissions(context)) {
            Log.d("kai", "openCamera");
            // The camera opens only when the camera permission is held.
            openCamera(context);
        } else if (!RomUtils.isOppo() && !RomUtils.isVivo()) {
            // On OPPO or Vivo devices without camera permission, no branch runs, so nothing is
            // requested or opened.
            Log.d("kai", " EasyPermissions.requestPermissions");
            //主动请求相机权限
            EasyPermissions.requestPermissions((Activity) context, context.getString(R.string.permission_camra),
                    2, Manifest.permission.CAMERA);
        }

    }


    private static void openCamera(Context context) {
        // Casts the context to Activity and passes 2005 and the IDCARD_POSITIVE layer type to
        // CameraActivity.startMe.
        CameraActivity.startMe((Activity) context, 2005, CameraActivity.MongolianLayerType.IDCARD_POSITIVE);
    }

}
