/*
 * Static facade over the Ble singleton for apps that integrate the older way. Call init first,
 * then scan, bind by address and unbind, and call released at the end. init also stores the
 * context and code that NetWorkUtil.skipRope later reuses.
 */
package com.ralvadex.bluetoothlib.ble.utils;

import android.content.Context;

import com.ralvadex.bluetoothlib.ble.Ble;
import com.ralvadex.bluetoothlib.ble.callback.BleConnectCallback;
import com.ralvadex.bluetoothlib.ble.callback.wrapper.BleWrapperCallback;
import com.ralvadex.bluetoothlib.ble.model.BleDevice;

/**
 * 旧版设备接入：初始化（含授权校验）、扫描、绑定、解绑、释放
 */
public class BtConnetUtil {

    /**
     * 用总回调初始化 Ble，并向授权服务器校验 code，结果写入 BluetoothGattUtils 的授权标记
     */
    public static void init(Context context, String code, BleWrapperCallback<BleDevice> wrapperCallback) {
        Ble.getInstance().init(context, wrapperCallback);
        // Only the application context is kept, so this static reference does not hold an Activity
        // that was passed in.
        NetWorkUtil.sContext = context.getApplicationContext();
        NetWorkUtil.sCode = code;
        // Cleared before the request so the flag reads false until the server answers; the
        // callback then sets it to the result, which is false on any network or parse failure.
        BluetoothGattUtils.getInstance().setEnable(false);
        NetWorkUtil.check(context, code, null, new NetWorkUtil.CheckCallback() {
            @Override
            public void onCall(boolean isSucc, String msg) {
                BluetoothGattUtils.getInstance().setEnable(isSucc);
            }
        });
    }

    public static void released() {
        Ble.getInstance().released();
    }

    public static void bleScanDevice(BtDeviceCallback callback) {
        Ble.getInstance().startScan(callback);
    }

    public static void bindingBleDevice(String address, BleConnectCallback<BleDevice> callback) {
        Ble.getInstance().connect(address, callback);
    }

    public static void unBindingBleDevice(String address) {
        Ble.getInstance().disconnect(address);
    }
}
