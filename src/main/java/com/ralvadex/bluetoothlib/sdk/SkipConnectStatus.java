/*
 * SkipSDKManager.connect maps the three BleDevice int states onto these values.
 */
package com.ralvadex.bluetoothlib.sdk;

/**
 * 跳绳连接状态
 */
public enum SkipConnectStatus {
    Connected, Connecting, Disconnected
}
