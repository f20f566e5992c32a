/*
 * Exposes Bluetooth scanning, connection and command sending to uni-app script code, and replies
 * through UniJSCallback with JSON strings. Scan results are kept in a static list that binding
 * reads for the device name. A static write characteristic is set when services are discovered and
 * cleared on disconnect, and setMode only sends while it is set. The expected order is init, then
 * scan, then bind, then setMode once services are found. All of this static state is shared by
 * every module instance.
 */
package com.ralvadex.myplugin;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.ralvadex.bluetoothlib.ble.callback.BleConnectCallback;
import com.ralvadex.bluetoothlib.ble.callback.wrapper.MLBleWrapperCallback;
import com.ralvadex.bluetoothlib.ble.callback.wrapper.MaLiangBleWrapperCallback;
import com.ralvadex.bluetoothlib.ble.model.BleDevice;
import com.ralvadex.bluetoothlib.ble.model.BleRssiDevice;
import com.ralvadex.bluetoothlib.ble.model.DataEntity;
import com.ralvadex.bluetoothlib.ble.model.ScanRecord;
import com.ralvadex.bluetoothlib.ble.utils.BluetoothGattUtils;
import com.ralvadex.bluetoothlib.ble.utils.BtConnetUtil;
import com.ralvadex.bluetoothlib.ble.utils.BtDeviceCallback;
import com.ralvadex.bluetoothlib.ble.utils.NetWorkUtil;
import com.taobao.weex.annotation.JSMethod;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.List;

public class MLBluetoothModule extends UniModule {


    /**
     * Rebuilt on each scan and only appended to, with one entry per address. It stays null until
     * the first scan.
     */
    private static List<BleRssiDevice> bleRssiDevices;
    String TAG = "MLTestModule";

    private static BluetoothGatt bluetoothGatt;
    /**
     * Set on service discovery. Because it is static, a disconnect seen by any binding clears it
     * for every caller.
     */
    private static BluetoothGattCharacteristic writeCharacteristic;
    /**
     * Linear search by exact address over the last scan. It returns null when no scan has run or
     * the address was not seen.
     */
    private BleRssiDevice getDevice(String address){
        if (bleRssiDevices != null){
            for (BleRssiDevice bleRssiDevice : bleRssiDevices) {
                if (bleRssiDevice.getBleAddress().equals(address)){
                    return bleRssiDevice;
                }
            }
        }
        return null;
    }


    //    发送消息
    /**
     * 按模式向写特征发送指令：1 发送模式1，2、3 带参数 value 发送模式2、模式3
     * @param mode
     * @param value
     * @param callback
     */

    @UniJSMethod(uiThread = true)
    public void setMode(int mode,int value,UniJSCallback callback){
        // writeCharacteristic only serves as a gate here, and the mode object does the sending.
        // Any mode other than 1, 2 or 3 sends nothing but still reports status 0.
        BtDeviceStatuaBean btDeviceStatuaBean = new BtDeviceStatuaBean();
        if (writeCharacteristic == null){
            btDeviceStatuaBean.statua = -1;
            btDeviceStatuaBean.msg = "服务获取失败";
            callback.invoke(JSON.toJSONString(btDeviceStatuaBean));
            return;
        }


        if (mode ==1){
            BluetoothGattUtils.getInstance().getMode().setMode1();
        }else if (mode ==2){
            BluetoothGattUtils.getInstance().getMode().setNewMode2(value);
        }else if (mode ==3){
            BluetoothGattUtils.getInstance().getMode().setNewMode3(value);
        }

        btDeviceStatuaBean.statua = 0;
        btDeviceStatuaBean.msg = "指令已发送";
        callback.invoke(JSON.toJSONString(btDeviceStatuaBean));
    }


    @UniJSMethod(uiThread = true)
    public void showToast(String code){
        Log.e(TAG,"showToast--" +code);
        Toast.makeText(mUniSDKInstance.getContext(),code,Toast.LENGTH_SHORT).show();
    }

    /**
     * Requested together by requestPermission. mRequestCode identifies that request.
     */
    String[] permissions = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
    };
    List mPermissionList = new ArrayList<>();
    int mRequestCode = 1;



    @JSMethod(uiThread = true)
    public void init(String code,UniJSCallback callback) {
        // The permission request is asynchronous, so init goes on before the user answers.
        requestPermission();
        Log.e(TAG,"init" +
                "--code:" +code);
        // invokeAndKeepAlive keeps the script callback open, so it receives one JSON DataEntity
        // for each onChanged. The other notify events are ignored.
        BtConnetUtil.init(mUniSDKInstance.getContext(),code,new MaLiangBleWrapperCallback(new MLBleWrapperCallback() {
            @Override
            public void onWriteSuccess(BleDevice bleDevice, BluetoothGattCharacteristic characteristic) {

            }

            @Override
            public void onNotifySuccess(BleDevice device) {

            }

            @Override
            public void onNotifyFailed(BleDevice device, int errorCode) {

            }

            @Override
            public void onChanged(DataEntity dataEntity) {
                String s = JSON.toJSONString(dataEntity);
                Log.e(TAG,"跳绳数据：" +s);
                callback.invokeAndKeepAlive(s);
            }

            @Override
            public void onNotifyCanceled(BleDevice device) {

            }
        }));
    }
    @JSMethod(uiThread = true)
    public void released(){
        // Delegates to the library and leaves the static scan list and write characteristic as
        // they are.
        BtConnetUtil.released();
    }



    //请求权限
    public void requestPermission() {
        // Collects the ungranted permissions, but if any are missing it asks for the whole array
        // again. Nothing is requested when the context is not an Activity, since
        // requestPermissions needs one.
        mPermissionList.clear();
//判断哪些权限未授予
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(permission);
            }
        }
        /**
         * 判断是否为空
         */
        if (!mPermissionList.isEmpty() &&  mUniSDKInstance.getContext() instanceof Activity) {//未授予的权限为空，表示都授予了

            ActivityCompat.requestPermissions((Activity)mUniSDKInstance.getContext(),permissions,mRequestCode);
        }
    }


    /**
     * 获取蓝牙设备列表
     * @param callback
     */
    @JSMethod(uiThread = false)
    public void bleScanDevice(UniJSCallback callback) {
        Log.i(TAG,"获取蓝牙列表方法执行");
        // A new list is made for each scan, so devices from an earlier scan are forgotten and
        // reported again.
        bleRssiDevices = new ArrayList<>();
        BtConnetUtil.bleScanDevice(new BtDeviceCallback() {
            @Override
            public void onStart() {
                Log.i(TAG,"蓝牙onStart");
            }


            @Override
            public void onLeScan(BleRssiDevice device, int rssi, byte[] scanRecord) {

                // For a known address, the RSSI is refreshed at most once per second and nothing
                // is sent to script. For example, if the last update was at 1000 ms, a new value
                // at 1500 ms is dropped and one at 2100 ms is stored.
                for (int i = 0; i < bleRssiDevices.size(); i++) {
                    BleRssiDevice bleDevice = bleRssiDevices.get(i);
                    if (TextUtils.equals(bleDevice.getBleAddress(), device.getBleAddress())) {
                        if (bleDevice.getRssi() != rssi) {
                            if (System.currentTimeMillis() - bleDevice.getRssiUpdateTime() > 1000) {
                                bleDevice.setRssiUpdateTime(System.currentTimeMillis());
                                bleDevice.setRssi(rssi);
                            }

                        }
                        return;
                    }
                }
                //设置信号
                device.setScanRecord(ScanRecord.parseFromBytes(scanRecord));
                device.setRssi(rssi);

                // Only a first sighting parses the scan record and gets reported, once per address
                // per scan, as BtDeviceBean JSON.
                bleRssiDevices.add(device);
                BtDeviceBean btDeviceBean = new BtDeviceBean(device.getBleName(),device.getBleAddress());
                String json = JSON.toJSONString(btDeviceBean);
                Log.i(TAG,"蓝牙列表" + json);
                callback.invokeAndKeepAlive(json);
            }
            @Override
            public void onScanFailed(int errorCode ) {
                Log.i(TAG,"onScanFailed");
            }
            @Override
            public void onStop() {
                Log.i(TAG,"onStop");
            }
        });
    }

    /**
     * 绑定蓝牙设备
     * @param btAdress 蓝牙mac地址
     * @param callback 回调
     */
    @JSMethod(uiThread = true)
    public void bindingBleDevice(String btAdress, UniJSCallback callback) {
        NetWorkUtil.skipRope(btAdress);
        BtDeviceStatuaBean btDeviceStatuaBean = new BtDeviceStatuaBean();

        // The name comes from the last scan and is null if the address was not scanned. The same
        // bean is reused by every callback below, so address and name stay while status and
        // message are overwritten.
        BleRssiDevice scannedDevice = getDevice(btAdress);
        btDeviceStatuaBean.btName = scannedDevice == null ? null : scannedDevice.getBleName();
        btDeviceStatuaBean.btAdress = btAdress;

        // When the check fails, status 4 is reported and no connection is attempted.
        boolean enable = BluetoothGattUtils.getInstance().getEnable();
        if (!enable){
            btDeviceStatuaBean.msg = "连接失败，验证未通过";
            btDeviceStatuaBean.statua = 4;
            callback.invokeAndKeepAlive(JSON.toJSONString(btDeviceStatuaBean));
            return;
        }

        BtConnetUtil.bindingBleDevice(btAdress, new BleConnectCallback<BleDevice>() {
            @Override
            public void onConnectionChanged(BleDevice device) {
                // A state that matches none of the three branches resends the bean's previous
                // status and message.
                if(device.isConnected()){
                    btDeviceStatuaBean.statua = 1;
                    btDeviceStatuaBean.msg = "已连接";
                    Log.v(TAG,"已连接" );
                }else if(device.isConnecting()){
                    Log.v(TAG,"连接中..." );
                    btDeviceStatuaBean.msg = "连接中";
                    btDeviceStatuaBean.statua = 2;
                }else if(device.isDisconnected()){
                    Log.v(TAG,"未连接" );
                    // 断开（含解除绑定）后写特征失效，setMode 回 -1
                    writeCharacteristic = null;
                    btDeviceStatuaBean.msg = "未连接";
                    btDeviceStatuaBean.statua = 3;
                }
                String json = JSON.toJSONString(btDeviceStatuaBean);
                callback.invokeAndKeepAlive(json);
            }

            @Override
            public void onConnectFailed(BleDevice device, int errorCode) {
                super.onConnectFailed(device, errorCode);
                Log.v(TAG,"连接异常");
                btDeviceStatuaBean.msg = "连接异常";
                btDeviceStatuaBean.statua = 4;
                String json = JSON.toJSONString(btDeviceStatuaBean);
                callback.invokeAndKeepAlive(json);

            }

            @Override
            public void onConnectCancel(BleDevice device) {
                super.onConnectCancel(device);
                Log.v(TAG,"连接取消" );
                btDeviceStatuaBean.msg = "连接取消";
                btDeviceStatuaBean.statua = 5;
                String json = JSON.toJSONString(btDeviceStatuaBean);
                callback.invokeAndKeepAlive(json);
            }

            @Override
            public void onReady(BleDevice device) {
                super.onReady(device);
                Log.v(TAG,"连接成功");
                btDeviceStatuaBean.msg = "连接成功";
                btDeviceStatuaBean.statua = 6;
                String json = JSON.toJSONString(btDeviceStatuaBean);
                callback.invokeAndKeepAlive(json);
            }

            @Override
            public void onServicesDiscovered(BleDevice device, BluetoothGatt gatt) {
                super.onServicesDiscovered(device, gatt);
                // No script callback is made here; this step only arms setMode. If the lookup
                // yields null, setMode keeps reporting -1.
                bluetoothGatt = gatt;
                writeCharacteristic = BluetoothGattUtils.getInstance().getMode().getWriteCharacteristic(gatt);

            }
        });
    }

    /**
     * 解除绑定
     * @param btAdress
     */
    @JSMethod(uiThread = true)
    public void unBindingBleDevice(String btAdress){
        // Returns nothing to script. State changes are reported only through the callback passed
        // to bindingBleDevice.
        BtConnetUtil.unBindingBleDevice(btAdress);
    }
}
