/*
 * Listener for decoded device data. Parsed readings arrive as a DataEntity with no device
 * attached, while write and notify results keep the BleDevice. All five methods are abstract, so
 * an implementation must provide each one.
 */
package com.ralvadex.bluetoothlib.ble.callback.wrapper;

import android.bluetooth.BluetoothGattCharacteristic;

import com.ralvadex.bluetoothlib.ble.model.BleDevice;
import com.ralvadex.bluetoothlib.ble.model.DataEntity;

/**
 * MaLiangBleWrapperCallback 解析出的数据和转发的写入、通知结果
 */
public interface MLBleWrapperCallback {
    void onChanged(DataEntity dataEntity);

    void onWriteSuccess(BleDevice bleDevice, BluetoothGattCharacteristic characteristic);

    void onNotifySuccess(BleDevice device);

    void onNotifyFailed(BleDevice device, int errorCode);

    void onNotifyCanceled(BleDevice device);
}
