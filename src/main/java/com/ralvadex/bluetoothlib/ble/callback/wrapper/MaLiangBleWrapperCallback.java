/*
 * Turns notification packets from a BLE device into DataEntity values and passes them to an
 * MLBleWrapperCallback, along with write success and notify outcomes. Other GATT and scan events
 * only reach the superclass and the log. When a RawDataCallback is set, it gets each
 * notification's bytes before any parsing. The packet's first byte picks one of three layouts, and
 * a packet too short for its layout is dropped without a callback.
 */
package com.ralvadex.bluetoothlib.ble.callback.wrapper;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.util.Log;

import com.ralvadex.bluetoothlib.ble.model.BleDevice;
import com.ralvadex.bluetoothlib.ble.model.DataEntity;
import com.ralvadex.bluetoothlib.ble.utils.ByteUtils;

public class MaLiangBleWrapperCallback extends BleWrapperCallback<BleDevice> {
    private final static String TAG = "MyBleWrapperCallback";
    /**
     * Receives parsed data and write or notify results; nothing here checks it for null, so it
     * must be set before packets or events arrive.
     */
    private MLBleWrapperCallback myCallback;
    /**
     * Optional and may stay null; it can be set through the second constructor or replaced later
     * through the setter.
     */
    private RawDataCallback mRawDataCallback;

    public void setRawDataCallback(RawDataCallback mRawDataCallback) {
        this.mRawDataCallback = mRawDataCallback;
    }

    public MaLiangBleWrapperCallback(MLBleWrapperCallback callback) {
        this.myCallback = callback;
    }

    public MaLiangBleWrapperCallback(MLBleWrapperCallback callback, RawDataCallback rawCallback) {
        this.myCallback = callback;
        this.mRawDataCallback = rawCallback;
    }

    @Override
    public void onChanged(BleDevice device, BluetoothGattCharacteristic characteristic) {
        super.onChanged(device, characteristic);
        // Raw bytes are forwarded before the length checks below, so the listener also sees empty
        // or short packets that are never decoded.
        if (mRawDataCallback != null && characteristic != null) {
            mRawDataCallback.onByteArray(characteristic.getValue());
        }
        byte[] value = characteristic == null ? null : characteristic.getValue();
        if (value == null || value.length == 0) {
            return;
        }
        // The (byte) casts are needed because value[0] is signed: 0x80 read from the packet is
        // -128 and would never equal the int literal 128.
        if (value[0] == 0X40 || value[0] == (byte) 0X80) {
            // The highest field read starts at offset 13, so at least 15 bytes are required.
            if (value.length < 15) {
                return;
            }
            //呼吸率
            short breathe = ByteUtils.toShort(value, 10);
            //心跳率
            short beat = ByteUtils.toShort(value, 8);
            //信号
            short body = ByteUtils.toShort(value, 13);

            // Masking gives an unsigned 0..255 level; for example 0xC8 becomes 200 instead of -56.
            short battery = (short) (value[12] & 0xFF);
            myCallback.onChanged(new DataEntity(battery, body, breathe, beat));
        } else if (value[0] == (byte) 0x82) {
            if (value.length < 3) {
                return;
            }
            short servoAngle = (short) (value[2] & 0xFF);
            // Only angles below 80 produce a callback, for example 0x4F (79), and battery is
            // reported as -1 to mark it; angles of 80 or more are ignored.
            if (servoAngle < 80) {
                myCallback.onChanged(new DataEntity(-1, 0, 0, 0));
            }
        } else if (value[0] == 0X55) {
            // Fields are read up to offset 9, so at least 11 bytes are required.
            if (value.length < 11) {
                return;
            }
            // This byte is not masked, unlike the battery byte in the 0x40/0x80 layout, so values
            // above 0x7F arrive negative.
            byte bodyBattery = value[4];
            short bodyCalm = ByteUtils.toShort(value, 5);
            short bodRestless = ByteUtils.toShort(value, 7);
            short bodyState = ByteUtils.toShort(value, 9);
            myCallback.onChanged(new DataEntity(bodyBattery, bodyCalm, bodRestless, bodyState));
        }
    }

    @Override
    public void onServicesDiscovered(BleDevice device, BluetoothGatt gatt) {
        super.onServicesDiscovered(device, gatt);
        Log.d(TAG, "onServicesDiscovered: ");
    }

    @Override
    public void onReadSuccess(BleDevice device, BluetoothGattCharacteristic characteristic) {
        super.onReadSuccess(device, characteristic);
    }

    @Override
    public void onWriteSuccess(BleDevice device, BluetoothGattCharacteristic characteristic) {
        super.onWriteSuccess(device, characteristic);
        // Successful writes are forwarded, while onWriteFailed below only logs.
        myCallback.onWriteSuccess(device, characteristic);
        Log.d(TAG, "onWriteSuccess: ");
    }

    @Override
    public void onWriteFailed(BleDevice device, int errorCode) {
        super.onWriteFailed(device, errorCode);
        Log.d(TAG, "onWriteFailed: ");
    }

    @Override
    public void onConnectionChanged(BleDevice device) {
        super.onConnectionChanged(device);
        Log.d(TAG, "onConnectionChanged: " + device.toString());
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop: ");
    }

    @Override
    public void onLeScan(BleDevice device, int rssi, byte[] scanRecord) {
        super.onLeScan(device, rssi, scanRecord);
        Log.d(TAG, "onLeScan: " + device.toString());
    }

    @Override
    public void onNotifySuccess(BleDevice device) {
        super.onNotifySuccess(device);
        myCallback.onNotifySuccess(device);
        Log.d(TAG, "onNotifySuccess: ");
    }

    @Override
    public void onNotifyFailed(BleDevice device, int errorCode) {
        // Unlike the other notify handlers, this one does not call the superclass before
        // forwarding.
        myCallback.onNotifyFailed(device, errorCode);
        Log.d(TAG, "onNotifyFailed: " + errorCode);
    }

    @Override
    public void onNotifyCanceled(BleDevice device) {
        super.onNotifyCanceled(device);
        myCallback.onNotifyCanceled(device);
        Log.d(TAG, "onNotifyCanceled: ");
    }

    @Override
    public void onReady(BleDevice device) {
        super.onReady(device);
        Log.d(TAG, "onReady: ");
    }

    @Override
    public void onDescWriteSuccess(BleDevice device, BluetoothGattDescriptor descriptor) {
        super.onDescWriteSuccess(device, descriptor);
        Log.d(TAG, "onDescWriteSuccess: ");
    }

    @Override
    public void onDescWriteFailed(BleDevice device, int errorCode) {
        super.onDescWriteFailed(device, errorCode);
        Log.d(TAG, "onDescWriteFailed: ");
    }

    @Override
    public void onDescReadFailed(BleDevice device, int errorCode) {
        super.onDescReadFailed(device, errorCode);
    }

    @Override
    public void onDescReadSuccess(BleDevice device, BluetoothGattDescriptor descriptor) {
        super.onDescReadSuccess(device, descriptor);
    }

    @Override
    public void onMtuChanged(BleDevice device, int mtu, int status) {
        super.onMtuChanged(device, mtu, status);
    }
}
