/*
 * Receives true when system Bluetooth turns on and false when it turns off.
 */
package com.ralvadex.bluetoothlib.ble.callback;

/**
 * 系统蓝牙开关变化
 */
public interface BleStatusCallback {
    void onBluetoothStatusChanged(boolean isEnabled);
}
