/*
 * Receives connect results, including an immediate Disconnected when not authorized.
 */
package com.ralvadex.bluetoothlib.sdk;

/**
 * 连接状态变化和对应的跳绳（没有已绑定的跳绳时为 null）
 */
public interface SkipConnectCallBack {
    void onConnectionChanged(SkipConnectStatus status, BleInfo bleInfo);
}
