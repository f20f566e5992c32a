/*
 * Listener for notifications from one device; subclasses must handle each changed characteristic,
 * while the success and cancel hooks are optional no-ops.
 */
package com.ralvadex.bluetoothlib.ble.callback;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * 通知回调：特征值变化，通知打开或关闭
 */
public abstract class BleNotifyCallback<T> {
    public abstract void onChanged(T device, BluetoothGattCharacteristic characteristic);

    public void onNotifySuccess(T device) {
    }

    public void onNotifyCanceled(T device) {
    }
}
