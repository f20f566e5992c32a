/*
 * Implemented by callers of SkipSDKManager.scan; a failed scan also ends with onStop.
 */
package com.ralvadex.bluetoothlib.sdk;

/**
 * 扫描跳绳：开始、每根跳绳一次、结束
 */
public interface OnScanCallBack {
    void onScan(BleInfo result);

    void onStart();

    void onStop();
}
