/*
 * Catch-all listener handed to Ble at init. Every method is an empty no-op, so a subclass
 * overrides only the events it cares about, as SkipSDKManager does with onChanged alone. The
 * events cover scanning, connection, service discovery, characteristic read, write and notify,
 * descriptor read and write, and MTU change, all generic over the device type.
 */
package com.ralvadex.bluetoothlib.ble.callback.wrapper;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * Ble 初始化时传入的总回调：Ble 处理的每个事件都会到这里，默认什么都不做
 */
public abstract class BleWrapperCallback<T> {
    public void onChanged(T device, BluetoothGattCharacteristic characteristic) {
    }

    public void onServicesDiscovered(T device, BluetoothGatt gatt) {
    }

    public void onReadSuccess(T device, BluetoothGattCharacteristic characteristic) {
    }

    public void onWriteSuccess(T device, BluetoothGattCharacteristic characteristic) {
    }

    public void onWriteFailed(T device, int errorCode) {
    }

    public void onConnectionChanged(T device) {
    }

    /**
     * This is the only event here with no device argument.
     */
    public void onStop() {
    }

    public void onLeScan(T device, int rssi, byte[] scanRecord) {
    }

    public void onNotifySuccess(T device) {
    }

    public void onNotifyFailed(T device, int errorCode) {
    }

    public void onNotifyCanceled(T device) {
    }

    public void onReady(T device) {
    }

    public void onDescWriteSuccess(T device, BluetoothGattDescriptor descriptor) {
    }

    public void onDescWriteFailed(T device, int errorCode) {
    }

    public void onDescReadFailed(T device, int errorCode) {
    }

    public void onDescReadSuccess(T device, BluetoothGattDescriptor descriptor) {
    }

    public void onMtuChanged(T device, int mtu, int status) {
    }
}
