/*
 * Listener for a characteristic write; success must be handled, while the failure hook with its
 * code is optional.
 */
package com.ralvadex.bluetoothlib.ble.callback;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * 写特征回调
 */
public abstract class BleWriteCallback<T> {
    public abstract void onWriteSuccess(T device, BluetoothGattCharacteristic characteristic);

    public void onWriteFailed(T device, int failCode) {
    }
}
