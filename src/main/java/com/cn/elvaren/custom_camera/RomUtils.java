/*
 * Tells the phone maker apart from Build.MANUFACTURER.
 */
package com.cn.elvaren.custom_camera;

import android.os.Build;

/**
 * 按设备厂商判断系统类型
 */
public class RomUtils {

    public static boolean isOppo() {
        return isMaker("oppo");
    }

    public static boolean isVivo() {
        return isMaker("vivo");
    }

    private static boolean isMaker(String maker) {
        // Lower-cased substring match, so "OPPO" and "vivo" both hit; a null maker gives false.
        return Build.MANUFACTURER != null && Build.MANUFACTURER.toLowerCase().contains(maker);
    }
}
