/*
 * Robolectric tests of MLBluetoothModule, run on a HostActivity with a WXSDKInstance, where
 * RecordingCallback collects what JS would receive. setUp starts LicenceServerStandIn, whose local
 * server refuses every licence check, so binding through the module is refused. To reach a
 * connected rope anyway, tests use bindBehindTheCheck, which calls BtConnetUtil directly and takes
 * the GATT from RopeGatt.accept. tearDown releases the module after each test.
 */
package com.ralvadex.myplugin;

import static com.ralvadex.bluetoothlib.ble.RopeGatt.ADDRESS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ralvadex.bluetoothlib.R;
import com.ralvadex.bluetoothlib.ble.RopeGatt;
import com.ralvadex.bluetoothlib.ble.callback.BleConnectCallback;
import com.ralvadex.bluetoothlib.ble.model.BleDevice;
import com.ralvadex.bluetoothlib.ble.utils.BluetoothGattUtils;
import com.ralvadex.bluetoothlib.ble.utils.BtConnetUtil;
import com.ralvadex.bluetoothlib.ble.utils.ByteUtils;
import com.taobao.weex.WXSDKInstance;

import host.HostActivity;
import host.LicenceServerStandIn;
import host.RecordingCallback;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MLBluetoothModuleTest {
    private HostActivity host;
    private MLBluetoothModule module;
    private BluetoothAdapter adapter;
    private final RecordingCallback callback = new RecordingCallback();
    /**
     * Same list as callback.got. The callback stops recording after its first invoke but keeps
     * recording invokeAndKeepAlive calls, so js.get(0) is the first delivery.
     */
    private final List<Object> js = callback.got;

    @Before
    public void setUp() throws Exception {
        host = Robolectric.buildActivity(HostActivity.class).setup().get();
        module = new MLBluetoothModule();
        // Both instance fields get the one page instance, as UniModule expects of the host.
        module.mUniSDKInstance = module.mWXSDKInstance = new WXSDKInstance(host);
        host.module = module;
        adapter = RopeGatt.adapter(host);
        // startFor swallows the bind failure, so a server left running by an earlier test keeps
        // answering on that port.
        LicenceServerStandIn.startFor(host.getString(R.string.licence_server_url));
    }

    @After
    public void tearDown() {
        module.released();
    }

    /** Behind the licence check: connects to the rope as bindingBleDevice does once the check passed. */
    private BluetoothGatt bindBehindTheCheck(List<String> states) {
        BtConnetUtil.bindingBleDevice(ADDRESS, new BleConnectCallback<BleDevice>() {
            @Override
            public void onConnectionChanged(BleDevice device) {
                // Collapses the device flags into one word, checking connected before connecting.
                states.add(device.isConnected() ? "connected" : device.isConnecting() ? "connecting" : "disconnected");
            }

            @Override
            public void onServicesDiscovered(BleDevice device, BluetoothGatt gatt) {
                // Records the write characteristic the current mode picks for the discovered GATT,
                // so a test can compare its UUID with RopeGatt.WRITE.
                BluetoothGattCharacteristic write = BluetoothGattUtils.getInstance().getMode().getWriteCharacteristic(gatt);
                states.add("write " + write.getUuid());
            }

            @Override
            public void onReady(BleDevice device) {
                states.add("ready");
            }
        });
        return RopeGatt.accept(host);
    }

    @Test
    public void initIsRefusedAndDataFramesReachJs() throws Exception {
        module.init("app-code", callback);
        BluetoothGattUtils.getInstance().setEnable(true);
        // Blocks until the enable flag set just above turns false, which this test expects the
        // refused check to cause, before binding.
        RopeGatt.waitFor(() -> !BluetoothGattUtils.getInstance().getEnable());
        BluetoothGatt gatt = bindBehindTheCheck(new ArrayList<>());
        RopeGatt.send(gatt, ByteUtils.hexStr2Bytes("40000000000000000048000f6403e8"));
        // The first JS delivery is a JSON string; the four fields asserted below are read from the
        // frame sent just above.
        JSONObject data = JSON.parseObject((String) js.get(0));
        assertEquals(100, data.getIntValue("battery"));
        assertEquals(1000, data.getIntValue("body"));
        assertEquals(15, data.getIntValue("breathe"));
        assertEquals(72, data.getIntValue("beat"));
    }

    @Test
    public void scannedDeviceReachesJsOnce() {
        module.init("app-code", callback);
        module.bleScanDevice(callback);
        shadowOf(adapter.getRemoteDevice(ADDRESS)).setName("Rope");
        // A standard BLE advertising structure: length 5 covers type 9 (complete local name) plus
        // the four name bytes.
        ScanRecord record = ScanRecord.parseFromBytes(new byte[]{5, 9, 'R', 'o', 'p', 'e'});
        ScanResult result = new ScanResult(adapter.getRemoteDevice(ADDRESS), record, -60, 0);
        for (ScanCallback scan : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            // Each registered scan callback gets the same result twice.
            scan.onScanResult(ScanSettingsAll.TYPE, result);
            scan.onScanResult(ScanSettingsAll.TYPE, result);
        }
        // A single entry means either the repeat was skipped by the module or the callback was
        // dropped after an invoke.
        assertEquals(1, js.size());
        JSONObject device = JSON.parseObject((String) js.get(0));
        assertEquals("Rope", device.getString("BtName"));
        assertEquals(ADDRESS, device.getString("BtAddress"));
    }

    @Test
    public void bindingIsRefusedWithoutAPassedCheck() {
        module.init("app-code", callback);
        module.bindingBleDevice(ADDRESS, callback);
        // "statua" is the key as the module writes it; 4 is the value it gives after the refused
        // check.
        assertEquals(4, JSON.parseObject((String) js.get(0)).getIntValue("statua"));
        // No GATT may be opened on the device while the check is refused.
        assertTrue(shadowOf(adapter.getRemoteDevice(ADDRESS)).getBluetoothGatts().isEmpty());
    }

    @Test
    public void showToastShowsTheText() {
        module.showToast("hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setModeWithoutServiceAnswersMinusOne() {
        // No init and no connection, so there is no service to write the mode to.
        module.setMode(2, 60, callback);
        assertEquals(-1, JSON.parseObject((String) js.get(0)).getIntValue("statua"));
    }

    @Test
    public void connectionGivesWriteCharacteristicNotificationsAndModeFrames() {
        module.init("app-code", callback);
        List<String> states = new ArrayList<>();
        BluetoothGatt gatt = bindBehindTheCheck(states);
        // The order matters: discovery must yield the write characteristic before ready is
        // reported.
        assertEquals(List.of("connecting", "connected", "write " + RopeGatt.WRITE, "ready"), states);
        BluetoothGattDescriptor ccc = gatt.getService(RopeGatt.SERVICE).getCharacteristic(RopeGatt.NOTIFY).getDescriptors().get(0);
        // Notifications on the NOTIFY characteristic are on once its first descriptor holds the
        // enable value.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, ccc.getValue());
        BluetoothGattUtils.getInstance().getMode().setNewMode3(100);
        // The mode call must write exactly this frame to the GATT.
        assertArrayEquals(ByteUtils.hexStr2Bytes("5505041d030064"), shadowOf(gatt).getLatestWrittenBytes());
        module.unBindingBleDevice(ADDRESS);
        assertEquals("disconnected", states.get(states.size() - 1));
        assertTrue(shadowOf(gatt).isClosed());
        // The device's GATT list stays non-empty after closing, so unbinding is checked by
        // isClosed instead.
        assertFalse(shadowOf(adapter.getRemoteDevice(ADDRESS)).getBluetoothGatts().isEmpty());
    }

    /** The callback type a scan reports for every match. */
    private static final class ScanSettingsAll {
        /**
         * Used as the callbackType for the fake results.
         */
        static final int TYPE = android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES;
    }
}
