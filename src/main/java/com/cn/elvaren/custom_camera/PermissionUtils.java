/*
 * One shared instance answers whether the app currently holds the CAMERA permission, going through
 * PermissionChecker.
 */
package com.cn.elvaren.custom_camera;

import android.Manifest;
import android.content.Context;

/**
 * 相机权限判断
 */
public class PermissionUtils {

    private static final PermissionUtils INSTANCE = new PermissionUtils();

    private PermissionUtils() {
    }

    public static PermissionUtils getInstance() {
        return INSTANCE;
    }

    public boolean hasCameraPermissions(Context context) {
        return PermissionChecker.checkSelfPermission(context, Manifest.permission.CAMERA);
    }
}
