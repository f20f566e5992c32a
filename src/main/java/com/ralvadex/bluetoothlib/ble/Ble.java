/*
 * Runs BLE through one shared instance: a timed scan, connections keyed by device address,
 * notification switching and characteristic writes. Per-address state lives in devices, gatts and
 * connectCallbacks, which connect fills and closed empties together; notify and write callbacks
 * are keyed only by characteristic UUID. A connection goes from connect to
 * onConnectionStateChange, discoverServices, onServicesDiscovered and onReady, after which
 * enableNotifyByUuid and writeByUuid find their characteristics through the stored BluetoothGatt.
 * init must run first: without a context getAdapter returns null and scanning or connecting fails.
 */
package com.ralvadex.bluetoothlib.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ralvadex.bluetoothlib.ble.callback.BleConnectCallback;
import com.ralvadex.bluetoothlib.ble.callback.BleNotifyCallback;
import com.ralvadex.bluetoothlib.ble.callback.BleWriteCallback;
import com.ralvadex.bluetoothlib.ble.callback.wrapper.BleWrapperCallback;
import com.ralvadex.bluetoothlib.ble.model.BleDevice;
import com.ralvadex.bluetoothlib.ble.model.BleRssiDevice;
import com.ralvadex.bluetoothlib.ble.utils.BtDeviceCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 低功耗蓝牙：扫描、按地址连接、通知、写入。每个事件同时交给调用方的回调和初始化时的总回调，
 * GATT 事件都切到主线程处理。
 */
public class Ble {
    private static final String TAG = "Ble";
    /**
     * Scan length in milliseconds, so a scan stops itself after 10 seconds.
     */
    public static final long SCAN_PERIOD = 10000;
    /** 通知开关写入的 Client Characteristic Configuration 描述符 */
    private static final UUID CCC_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Reported when the device, service, characteristic or descriptor cannot be found.
     */
    public static final int FAILED_NO_SERVICE = -1;

    private static final Ble INSTANCE = new Ble();
    /**
     * Main-looper handler for the scan timeout and for every posted GATT event.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Context context;
    /**
     * An empty subclass stands in until init, so wrapperCallback is not null for events before
     * then.
     */
    private BleWrapperCallback<BleDevice> wrapperCallback = new BleWrapperCallback<BleDevice>() {
    };
    private final Map<String, BleDevice> devices = new HashMap<>();
    private final Map<String, BluetoothGatt> gatts = new HashMap<>();
    private final Map<String, BleConnectCallback<BleDevice>> connectCallbacks = new HashMap<>();
    /**
     * One entry per characteristic UUID across all devices; a later registration for the same UUID
     * replaces the earlier one.
     */
    private final Map<UUID, BleNotifyCallback<BleDevice>> notifyCallbacks = new HashMap<>();
    private final Map<UUID, BleWriteCallback<BleDevice>> writeCallbacks = new HashMap<>();
    private ScanCallback scanCallback;
    private BtDeviceCallback btDeviceCallback;
    /**
     * Kept in a field so stopScan can cancel the pending timeout with removeCallbacks.
     */
    private final Runnable stopScanTask = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };

    private Ble() {
    }

    public static Ble getInstance() {
        return INSTANCE;
    }

    public void init(Context context, BleWrapperCallback<BleDevice> wrapperCallback) {
        // The application context keeps the singleton from holding an activity.
        this.context = context.getApplicationContext();
        this.wrapperCallback = wrapperCallback;
    }

    private BluetoothAdapter getAdapter() {
        // Before init there is no context, so every caller sees no adapter.
        if (context == null) {
            return null;
        }
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    public boolean isBleEnable() {
        BluetoothAdapter adapter = getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public List<BleDevice> getConnectedDevices() {
        List<BleDevice> connected = new ArrayList<>();
        for (BleDevice device : devices.values()) {
            if (device.isConnected()) {
                connected.add(device);
            }
        }
        return connected;
    }

    /**
     * 扫描 SCAN_PERIOD 毫秒后自动停止；蓝牙不可用时回调 onScanFailed
     */
    public void startScan(BtDeviceCallback callback) {
        // Ends any running scan and its timeout first, so only one scanCallback is active; the
        // previous caller gets its onStop.
        stopScan();
        BluetoothAdapter adapter = getAdapter();
        BluetoothLeScanner scanner = adapter != null && adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
        if (scanner == null) {
            // The failure goes only to this caller, and no scan or timeout is left pending.
            callback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
            return;
        }
        btDeviceCallback = callback;
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // A new BleRssiDevice is built for each result, so the same device can be reported
                // many times during one scan.
                BleRssiDevice device = new BleRssiDevice(result.getDevice().getAddress(), result.getDevice().getName());
                byte[] record = result.getScanRecord() == null ? null : result.getScanRecord().getBytes();
                btDeviceCallback.onLeScan(device, result.getRssi(), record);
                wrapperCallback.onLeScan(device, result.getRssi(), record);
            }

            @Override
            public void onScanFailed(int errorCode) {
                // Scan failures reach only the caller's callback, not wrapperCallback.
                btDeviceCallback.onScanFailed(errorCode);
            }
        };
        scanner.startScan(scanCallback);
        callback.onStart();
        // The timeout calls stopScan, which reports onStop to both callbacks.
        handler.postDelayed(stopScanTask, SCAN_PERIOD);
    }

    public void stopScan() {
        handler.removeCallbacks(stopScanTask);
        // No scan is running, so there is nothing to report; repeated stopScan calls send onStop
        // once.
        if (scanCallback == null) {
            return;
        }
        BluetoothAdapter adapter = getAdapter();
        // The system scan can only be stopped while the adapter is on; local state is cleared
        // either way.
        if (adapter != null && adapter.isEnabled() && adapter.getBluetoothLeScanner() != null) {
            adapter.getBluetoothLeScanner().stopScan(scanCallback);
        }
        scanCallback = null;
        btDeviceCallback.onStop();
        wrapperCallback.onStop();
    }

    public void connect(String address, BleConnectCallback<BleDevice> callback) {
        BluetoothAdapter adapter = getAdapter();
        // An invalid address fails at once and leaves nothing stored.
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            callback.onConnectFailed(new BleDevice(address, null), BluetoothGatt.GATT_FAILURE);
            return;
        }
        BluetoothDevice remote = adapter.getRemoteDevice(address);
        BleDevice device = new BleDevice(address, remote.getName());
        device.setConnectionState(BleDevice.CONNECTING);
        // The maps are filled before connectGatt, so the GATT callback can find this device when
        // its first event arrives.
        devices.put(address, device);
        connectCallbacks.put(address, callback);
        callback.onConnectionChanged(device);
        wrapperCallback.onConnectionChanged(device);
        // autoConnect false asks for a direct connection attempt now instead of waiting for the
        // device to appear.
        gatts.put(address, remote.connectGatt(context, false, gattCallback));
    }

    /**
     * 断开并释放连接；正在连接时算作取消连接
     */
    public void disconnect(String address) {
        BleDevice device = devices.get(address);
        BluetoothGatt gatt = gatts.get(address);
        if (device == null || gatt == null) {
            return;
        }
        BleConnectCallback<BleDevice> callback = connectCallbacks.get(address);
        // A device that is still connecting reports a cancel as well as the disconnect.
        if (device.isConnecting() && callback != null) {
            callback.onConnectCancel(device);
        }
        gatt.disconnect();
        // closed removes the device right away, so the state change this disconnect produces later
        // finds no device and is dropped.
        closed(address);
    }

    public void released() {
        stopScan();
        // The keys are copied because each disconnect removes its entry from gatts during the
        // loop.
        for (String address : new ArrayList<>(gatts.keySet())) {
            disconnect(address);
        }
        notifyCallbacks.clear();
        writeCallbacks.clear();
    }

    /**
     * Shared teardown for disconnect and for a failed or lost connection: it empties all three
     * address maps, closes the GATT and reports DISCONNECTED once, skipping devices already in
     * that state.
     */
    private void closed(String address) {
        BleDevice device = devices.remove(address);
        BluetoothGatt gatt = gatts.remove(address);
        BleConnectCallback<BleDevice> callback = connectCallbacks.remove(address);
        if (gatt != null) {
            gatt.close();
        }
        if (device != null && !device.isDisconnected()) {
            device.setConnectionState(BleDevice.DISCONNECTED);
            if (callback != null) {
                callback.onConnectionChanged(device);
            }
            wrapperCallback.onConnectionChanged(device);
        }
    }

    /**
     * Any missing step, from an unknown device to an absent characteristic, yields null.
     */
    private BluetoothGattCharacteristic find(BleDevice device, UUID serviceUuid, UUID characteristicUuid) {
        BluetoothGatt gatt = device == null ? null : gatts.get(device.getBleAddress());
        BluetoothGattService service = gatt == null || serviceUuid == null ? null : gatt.getService(serviceUuid);
        return service == null || characteristicUuid == null ? null : service.getCharacteristic(characteristicUuid);
    }

    /**
     * 打开或关闭通知，并写设备的 CCC 描述符；结果在描述符写完后回调
     */
    public void enableNotifyByUuid(BleDevice device, boolean enable, UUID serviceUuid, UUID characteristicUuid,
                                   BleNotifyCallback<BleDevice> callback) {
        BluetoothGattCharacteristic characteristic = find(device, serviceUuid, characteristicUuid);
        BluetoothGattDescriptor descriptor = characteristic == null ? null : characteristic.getDescriptor(CCC_DESCRIPTOR);
        // A missing descriptor is reported only to wrapperCallback.
        if (descriptor == null) {
            wrapperCallback.onNotifyFailed(device, FAILED_NO_SERVICE);
            return;
        }
        BluetoothGatt gatt = gatts.get(device.getBleAddress());
        // Stored before the descriptor write, so onDescriptorWrite and onCharacteristicChanged can
        // find it.
        notifyCallbacks.put(characteristicUuid, callback);
        // This only switches local delivery; the descriptor write below tells the device to send.
        gatt.setCharacteristicNotification(characteristic, enable);
        descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(descriptor);
    }

    public void writeByUuid(BleDevice device, byte[] data, UUID serviceUuid, UUID characteristicUuid,
                            BleWriteCallback<BleDevice> callback) {
        BluetoothGattCharacteristic characteristic = find(device, serviceUuid, characteristicUuid);
        if (characteristic == null) {
            callback.onWriteFailed(device, FAILED_NO_SERVICE);
            wrapperCallback.onWriteFailed(device, FAILED_NO_SERVICE);
            return;
        }
        // Registered before writing; onCharacteristicWrite removes it, so each callback gets one
        // result.
        writeCallbacks.put(characteristicUuid, callback);
        characteristic.setValue(data);
        // Android GATT runs one operation at a time, so a false return, for example while another
        // write is pending, is reported at once as GATT_FAILURE.
        if (!gatts.get(device.getBleAddress()).writeCharacteristic(characteristic)) {
            callback.onWriteFailed(device, BluetoothGatt.GATT_FAILURE);
            wrapperCallback.onWriteFailed(device, BluetoothGatt.GATT_FAILURE);
        }
    }

    /**
     * The system calls these on a binder thread; each one posts to handler, so the maps are read
     * on the main thread.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String address = gatt.getDevice().getAddress();
                    BleDevice device = devices.get(address);
                    BleConnectCallback<BleDevice> callback = connectCallbacks.get(address);
                    if (device == null) {
                        return;
                    }
                    Log.d(TAG, "onConnectionStateChange " + address + " status=" + status + " state=" + newState);
                    // On a successful connect the device is marked CONNECTED and services are
                    // discovered; onReady comes only after discovery.
                    if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                        device.setConnectionState(BleDevice.CONNECTED);
                        callback.onConnectionChanged(device);
                        wrapperCallback.onConnectionChanged(device);
                        gatt.discoverServices();
                        return;
                    }
                    // Any other outcome ends the connection. Only a non-success status counts as a
                    // connect failure; a clean disconnect is reported through closed as
                    // DISCONNECTED.
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        callback.onConnectFailed(device, status);
                    }
                    closed(address);
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String address = gatt.getDevice().getAddress();
                    BleDevice device = devices.get(address);
                    BleConnectCallback<BleDevice> callback = connectCallbacks.get(address);
                    // Only a successful discovery is reported, and onReady then follows for both
                    // callbacks.
                    if (device == null || status != BluetoothGatt.GATT_SUCCESS) {
                        return;
                    }
                    callback.onServicesDiscovered(device, gatt);
                    wrapperCallback.onServicesDiscovered(device, gatt);
                    callback.onReady(device);
                    wrapperCallback.onReady(device);
                }
            });
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            // Copied on the calling thread and set back on the characteristic in the posted task,
            // so listeners read this notification's value even if a later one changes the shared
            // characteristic in between.
            final byte[] value = characteristic.getValue() == null ? null : characteristic.getValue().clone();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    BleDevice device = devices.get(gatt.getDevice().getAddress());
                    if (device == null) {
                        return;
                    }
                    characteristic.setValue(value);
                    BleNotifyCallback<BleDevice> callback = notifyCallbacks.get(characteristic.getUuid());
                    if (callback != null) {
                        callback.onChanged(device, characteristic);
                    }
                    wrapperCallback.onChanged(device, characteristic);
                }
            });
        }

        // The overload that passes the value separately stores it on the characteristic and reuses
        // the path above.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            characteristic.setValue(value);
            onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    BleDevice device = devices.get(gatt.getDevice().getAddress());
                    // Removed even when the device is gone, so a stale callback does not answer a
                    // later write.
                    BleWriteCallback<BleDevice> callback = writeCallbacks.remove(characteristic.getUuid());
                    if (device == null) {
                        return;
                    }
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        if (callback != null) {
                            callback.onWriteSuccess(device, characteristic);
                        }
                        wrapperCallback.onWriteSuccess(device, characteristic);
                    } else {
                        if (callback != null) {
                            callback.onWriteFailed(device, status);
                        }
                        wrapperCallback.onWriteFailed(device, status);
                    }
                }
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    BleDevice device = devices.get(gatt.getDevice().getAddress());
                    if (device == null) {
                        return;
                    }
                    // A failed descriptor write also counts as a failed notify switch; both go
                    // only to wrapperCallback.
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        wrapperCallback.onDescWriteFailed(device, status);
                        wrapperCallback.onNotifyFailed(device, status);
                        return;
                    }
                    wrapperCallback.onDescWriteSuccess(device, descriptor);
                    // Only CCC writes switch notifications; other descriptors stop after the
                    // generic success.
                    if (!CCC_DESCRIPTOR.equals(descriptor.getUuid())) {
                        return;
                    }
                    BleNotifyCallback<BleDevice> callback = notifyCallbacks.get(descriptor.getCharacteristic().getUuid());
                    // The direction is read back from the written value: DISABLE means canceled,
                    // and any other value, such as the notification or indication enable, means
                    // success.
                    if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
                        if (callback != null) {
                            callback.onNotifyCanceled(device);
                        }
                        wrapperCallback.onNotifyCanceled(device);
                    } else {
                        if (callback != null) {
                            callback.onNotifySuccess(device);
                        }
                        wrapperCallback.onNotifySuccess(device);
                    }
                }
            });
        }
    };
}
