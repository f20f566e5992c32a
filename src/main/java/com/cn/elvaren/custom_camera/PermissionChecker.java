/*
 * Wraps the AndroidX compat calls for checking one runtime permission and for asking for several,
 * so callers do not touch ContextCompat or ActivityCompat directly.
 */
package com.cn.elvaren.custom_camera;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * 权限检查与申请；申请结果回到 Activity 的 onRequestPermissionsResult
 */
public class PermissionChecker {

    public static boolean checkSelfPermission(Context context, String permission) {
        // True only for PERMISSION_GRANTED; a denied permission gives false.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
