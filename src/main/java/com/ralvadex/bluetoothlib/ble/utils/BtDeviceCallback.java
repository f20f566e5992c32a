/*
 * Scan listener passed to Ble.startScan by BtConnetUtil and SkipSDKManager; all four methods must
 * be implemented.
 */
package com.ralvadex.bluetoothlib.ble.utils;

import com.ralvadex.bluetoothlib.ble.model.BleRssiDevice;

/**
 * 扫描回调：开始、每个扫描结果（含信号强度和广播数据）、失败、结束
 */
public interface BtDeviceCallback {
    void onStart();

    void onLeScan(BleRssiDevice device, int rssi, byte[] scanRecord);

    void onScanFailed(int errorCode);

    void onStop();
}
