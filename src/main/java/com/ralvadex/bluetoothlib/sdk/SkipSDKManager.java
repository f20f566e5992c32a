/*
 * Single entry point for rope apps, held as one eager singleton. initSDK stores the context,
 * routes every characteristic change from Ble into onFrame, and starts a licence check whose
 * result gates connect. Commands go out through the BlueModeUtil fetched from BluetoothGattUtils
 * on each use. Replies come back as frames that onFrame checks and routes to the last progress
 * listener, to every battery listener, or to the last offline listener. Bound ropes live in
 * BleDao, and connect uses only the first one listed. Mode commands record their kind in
 * BluetoothGattUtils.endMode so that stopSkip knows which stop to send.
 */
package com.ralvadex.bluetoothlib.sdk;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ralvadex.bluetoothlib.ble.Ble;
import com.ralvadex.bluetoothlib.ble.callback.BleConnectCallback;
import com.ralvadex.bluetoothlib.ble.callback.BleStatusCallback;
import com.ralvadex.bluetoothlib.ble.callback.wrapper.BleWrapperCallback;
import com.ralvadex.bluetoothlib.ble.model.BleDevice;
import com.ralvadex.bluetoothlib.ble.model.BleRssiDevice;
import com.ralvadex.bluetoothlib.ble.utils.BluetoothGattUtils;
import com.ralvadex.bluetoothlib.ble.utils.BtDeviceCallback;
import com.ralvadex.bluetoothlib.ble.utils.ByteUtils;
import com.ralvadex.bluetoothlib.ble.utils.NetWorkUtil;
import com.ralvadex.bluetoothlib.sdk.net.OnSkipCheckCallBack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 跳绳 SDK：授权校验、扫描、绑定（BleDao 保存）、连接、跳绳模式、离线数据、电量。
 * 跳绳发来的帧为 编码、长度、数据、CRC（BlueModeUtil.getCRC 算前面的字节，高字节在前），
 * 02 进度（个数、秒数各两字节），03 电量（百分比一字节），04 离线记录（每条 模式一字节、个数、秒数各两字节）；
 * 长度或 CRC 不符的帧丢弃。
 */
public class SkipSDKManager {
    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static final SkipSDKManager INSTANCE = new SkipSDKManager();
    private static final int FRAME_PROGRESS = 0x02;
    private static final int FRAME_BATTERY = 0x03;
    private static final int FRAME_OFFLINE = 0x04;

    /**
     * Application context from initSDK. It is null until then, which checkLicense, getAllSkip,
     * deleteSkip and setBleStatusCallback each check.
     */
    private Context context;
    private String appcode;
    /**
     * Reset to false by initSDK and set by each licence answer; connect refuses to dial while it
     * is false.
     */
    private boolean authSucc;
    /**
     * Replaced by each goSkip call, so only the latest listener gets progress; while it is null,
     * progress frames are dropped.
     */
    private OnSkipCallBack skipCallBack;
    /**
     * Replaced by each getOffLineDatas call; while it is null, offline frames are dropped.
     */
    private SkipOfflineDateCallBack offlineDateCallBack;
    /**
     * Every listener added stays here and is told about each battery frame.
     */
    private final List<BatteryCallBack> batteryCallBacks = new ArrayList<>();
    private BleStatusCallback bleStatusCallback;
    private BroadcastReceiver bleStatusReceiver;

    private SkipSDKManager() {
    }

    public static SkipSDKManager getInstance() {
        return INSTANCE;
    }

    /**
     * Looked up on every call instead of being cached, so no helper reference is kept in this
     * class.
     */
    private BluetoothGattUtils.BlueModeUtil mode() {
        return BluetoothGattUtils.getInstance().getMode();
    }

    public void initSDK(Context context, String appcode, OnSkipCheckCallBack callBack) {
        // Only the application context is kept, so the singleton does not retain an Activity that
        // was passed in.
        this.context = context.getApplicationContext();
        this.appcode = appcode;
        authSucc = false;
        // Only onChanged is overridden: each characteristic value, whichever device it comes from,
        // is handed to onFrame for checking.
        Ble.getInstance().init(context, new BleWrapperCallback<BleDevice>() {
            @Override
            public void onChanged(BleDevice device, BluetoothGattCharacteristic characteristic) {
                onFrame(characteristic.getValue());
            }
        });
        // Runs after context and appcode are assigned, because checkLicense reads both.
        checkLicense(callBack);
    }

    public void checkLicense(final OnSkipCheckCallBack callBack) {
        // Without initSDK there is no context or code, so the caller is answered at once and no
        // request is made.
        if (context == null) {
            callBack.onCall(false, "initSDK first");
            return;
        }
        NetWorkUtil.check(context, appcode, null, new NetWorkUtil.CheckCallback() {
            @Override
            public void onCall(boolean isSucc, String msg) {
                // Set before the caller is told, so a connect made inside the callback already
                // sees the new value.
                authSucc = isSucc;
                callBack.onCall(isSucc, msg);
            }
        });
    }

    public boolean isAuthSucc() {
        return authSucc;
    }

    /**
     * @param options 跳绳 JSON：{"name": ..., "address": ..., "alias": ...}；授权服务器通过后才保存
     */
    public void addSkip(final Activity activity, String options, String appCode, final AddSkipCallBack callBack) {
        final JSONObject skip = JSON.parseObject(options);
        final String address = skip.getString("address");
        // A missing address fails at once without contacting the server; name and alias may be
        // null.
        if (address == null) {
            callBack.onCall(false, "no address");
            return;
        }
        // Checked with the appCode argument rather than the code stored by initSDK, and the
        // address is sent with it.
        NetWorkUtil.check(activity, appCode, address, new NetWorkUtil.CheckCallback() {
            @Override
            public void onCall(boolean isSucc, String msg) {
                if (isSucc) {
                    // Saved only when approved; the caller gets the server's message either way.
                    BleDao.add_Ble(activity, new BleInfo(address, skip.getString("name"), skip.getString("alias")));
                }
                callBack.onCall(isSucc, msg);
            }
        });
    }

    public List<BleInfo> getAllSkip() {
        // Returns an empty list before initSDK, so connect then reports no rope.
        return context == null ? new ArrayList<BleInfo>() : BleDao.get_Ble_List(context);
    }

    public void deleteSkip(String address) {
        if (context != null) {
            BleDao.delete_Ble(context, address);
        }
    }

    public boolean isBleEnable() {
        return Ble.getInstance().isBleEnable();
    }

    public void setBleStatusCallback(BleStatusCallback callback) {
        bleStatusCallback = callback;
        // The receiver is registered only once; later calls just replace the listener it reads on
        // each broadcast. Before initSDK nothing is registered, so a call is needed after initSDK.
        if (bleStatusReceiver == null && context != null) {
            bleStatusReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    // The turning-on and turning-off states are ignored, so the listener hears
                    // only the final on or off.
                    if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF) {
                        bleStatusCallback.onBluetoothStatusChanged(state == BluetoothAdapter.STATE_ON);
                    }
                }
            };
            context.registerReceiver(bleStatusReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }
    }

    /**
     * 每根跳绳只回调一次
     */
    public void scan(Activity activity, final OnScanCallBack callBack) {
        // A new set is made per call, so a new scan reports each address again.
        final Set<String> found = new HashSet<>();
        Ble.getInstance().startScan(new BtDeviceCallback() {
            @Override
            public void onStart() {
                callBack.onStart();
            }

            @Override
            public void onLeScan(BleRssiDevice device, int rssi, byte[] scanRecord) {
                // add returns false for an address already seen, so repeat sightings with a new
                // signal strength are dropped.
                if (found.add(device.getBleAddress())) {
                    callBack.onScan(new BleInfo(device.getBleAddress(), device.getBleName(), ""));
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                // A failed scan is reported to the caller as an ordinary end of scan.
                callBack.onStop();
            }

            @Override
            public void onStop() {
                callBack.onStop();
            }
        });
    }

    public void stopScan() {
        Ble.getInstance().stopScan();
    }

    /**
     * 授权校验通过后连接已绑定的跳绳，发现服务后取写特征并打开通知；否则只报告未连接
     */
    public void connect(Activity activity, final SkipConnectCallBack callBack) {
        List<BleInfo> skips = getAllSkip();
        // Only the first stored rope is used; with none stored, skip is null and is passed on as
        // null.
        final BleInfo skip = skips.isEmpty() ? null : skips.get(0);
        // If either gate fails, Ble is never called and Disconnected is reported at once.
        if (!authSucc || skip == null) {
            callBack.onConnectionChanged(SkipConnectStatus.Disconnected, skip);
            return;
        }
        Ble.getInstance().connect(skip.getBleAddress(), new BleConnectCallback<BleDevice>() {
            @Override
            public void onConnectionChanged(BleDevice device) {
                // CONNECTED maps to Connected and CONNECTING to Connecting; any other code,
                // unknown ones included, maps to Disconnected.
                callBack.onConnectionChanged(device.isConnected() ? SkipConnectStatus.Connected
                        : device.isConnecting() ? SkipConnectStatus.Connecting : SkipConnectStatus.Disconnected, skip);
            }

            @Override
            public void onServicesDiscovered(BleDevice device, BluetoothGatt gatt) {
                // Hands the discovered gatt to the same helper that the mode, stop and offline
                // commands use.
                mode().getWriteCharacteristic(gatt);
            }
        });
    }

    public void disconnectAll() {
        for (BleDevice device : Ble.getInstance().getConnectedDevices()) {
            Ble.getInstance().disconnect(device.getBleAddress());
        }
    }

    public void goSkipCount(int count, boolean newMode, OnSkipCallBack callBack) {
        skipCallBack = callBack;
        // The value 1 marks count mode for stopSkip; goSkipTime uses 2 and goSkipFree uses 0.
        BluetoothGattUtils.endMode = 1;
        // newMode picks the newer command; otherwise the older form is sent with code "01" and the
        // target count.
        if (newMode) {
            mode().setNewMode3(count);
        } else {
            mode().setMode("01", count);
        }
    }

    public void goSkipTime(int seconds, boolean newMode, OnSkipCallBack callBack) {
        skipCallBack = callBack;
        BluetoothGattUtils.endMode = 2;
        // As with count mode, but the older form is sent with code "02" and the target seconds.
        if (newMode) {
            mode().setNewMode2(seconds);
        } else {
            mode().setMode("02", seconds);
        }
    }

    public void goSkipFree(OnSkipCallBack callBack) {
        skipCallBack = callBack;
        BluetoothGattUtils.endMode = 0;
        mode().setNewMode1();
    }

    public void stopSkip() {
        // Chosen by the kind last started through this class; any value other than 1 or 2 sends
        // the free-mode stop.
        if (BluetoothGattUtils.endMode == 1) {
            mode().stopcount();
        } else if (BluetoothGattUtils.endMode == 2) {
            mode().stoptime();
        } else {
            mode().stopfree();
        }
    }

    public void getOffLineDatas(SkipOfflineDateCallBack callBack) {
        // The listener is stored before the request goes out, so a reply frame that arrives
        // quickly already has a target.
        offlineDateCallBack = callBack;
        mode().getOffLineDatas();
    }

    public void clearAllOfflineDatas() {
        mode().clearAllOfflineDatas();
    }

    public void addBatteryCallBack(BatteryCallBack callBack) {
        batteryCallBacks.add(callBack);
    }

    private void onFrame(byte[] frame) {
        // The smallest frame is a code, a length and two CRC bytes, and the total must be the
        // length byte plus four; a length byte of 4 needs an 8-byte frame.
        if (frame == null || frame.length < 4 || frame.length != (frame[1] & 0xFF) + 4) {
            return;
        }
        int length = frame[1] & 0xFF;
        // For 02 04 00 64 00 1E plus two CRC bytes, the first six bytes are hashed, and the two
        // hex-decoded result bytes must equal the bytes at indexes 6 and 7.
        byte[] crc = ByteUtils.hexStr2Bytes(mode().getCRC(Arrays.copyOf(frame, length + 2)));
        if (crc[0] != frame[length + 2] || crc[1] != frame[length + 3]) {
            return;
        }
        int code = frame[0] & 0xFF;
        if (code == FRAME_PROGRESS && length == 4 && skipCallBack != null) {
            // Data 00 64 00 1E reports 100 jumps in 30 seconds; the mask keeps values above 32767
            // positive.
            skipCallBack.onSkiing(ByteUtils.toShort(frame, 2) & 0xFFFF, ByteUtils.toShort(frame, 4) & 0xFFFF);
        } else if (code == FRAME_BATTERY && length == 1) {
            // Iterating over a copy lets a listener add another listener during the call without a
            // ConcurrentModificationException.
            for (BatteryCallBack callBack : new ArrayList<>(batteryCallBacks)) {
                callBack.call(frame[2] & 0xFF);
            }
        } else if (code == FRAME_OFFLINE && length % 5 == 0 && offlineDateCallBack != null) {
            List<SkipOfflineData> records = new ArrayList<>();
            // With length 10, records start at indexes 2 and 7; each is a mode byte followed by
            // count and seconds.
            for (int i = 2; i < length + 2; i += 5) {
                records.add(new SkipOfflineData(frame[i] & 0xFF, ByteUtils.toShort(frame, i + 1) & 0xFFFF,
                        ByteUtils.toShort(frame, i + 3) & 0xFFFF));
            }
            offlineDateCallBack.call(records);
        }
    }
}
