/*
 * Abstract listener for one connect call; only onConnectionChanged must be overridden, and the
 * other four events default to doing nothing.
 */
package com.ralvadex.bluetoothlib.ble.callback;

import android.bluetooth.BluetoothGatt;

/**
 * 连接回调：状态变化、失败、取消、发现服务、可用
 */
public abstract class BleConnectCallback<T> {
    public abstract void onConnectionChanged(T device);

    public void onConnectFailed(T device, int errorCode) {
    }

    public void onConnectCancel(T device) {
    }

    public void onServicesDiscovered(T device, BluetoothGatt gatt) {
    }

    public void onReady(T device) {
    }
}
