/*
 * Exercises NMLSkipModule's JS-facing methods inside a Robolectric host activity. setUp links the
 * module to a WXSDKInstance that records global events, enables the Bluetooth adapter, starts
 * LicenceServerStandIn at the configured licence URL and waits for initSDK to answer. Every test
 * therefore starts after the licence check has answered and been refused. Rope sessions connect
 * through the Ble layer directly and are then played with RopeGatt. The tests check the command
 * bytes written, and the events and callback values produced by frames whose CRC comes from the
 * mode helper.
 */
package com.ralvadex.bluetoothlib.sdk;

import static com.ralvadex.bluetoothlib.ble.RopeGatt.ADDRESS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.ralvadex.bluetoothlib.R;
import com.ralvadex.bluetoothlib.ble.Ble;
import com.ralvadex.bluetoothlib.ble.RopeGatt;
import com.ralvadex.bluetoothlib.ble.callback.BleConnectCallback;
import com.ralvadex.bluetoothlib.ble.model.BleDevice;
import com.ralvadex.bluetoothlib.ble.utils.BluetoothGattUtils;
import com.ralvadex.bluetoothlib.ble.utils.ByteUtils;
import com.taobao.weex.WXSDKInstance;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;

import host.HostActivity;
import host.LicenceServerStandIn;
import host.RecordingCallback;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NMLSkipModuleTest {
    private ActivityController<HostActivity> controller;
    private HostActivity host;
    private NMLSkipModule module;
    private BluetoothAdapter adapter;
    /**
     * Each global event, in firing order, as its name followed by the JSON of its parameters.
     */
    private final List<String> events = new ArrayList<>();
    /** Each JS call hands its own callback, as the host does. */
    private final RecordingCallback init = new RecordingCallback();
    /**
     * Serves the method under test; init stays separate so the initSDK answer does not mix with
     * later ones.
     */
    private final RecordingCallback callback = new RecordingCallback();

    /** What JS got through a callback, each as the JSON the host hands it. */
    private static List<String> js(RecordingCallback callback) {
        return callback.got.stream().map(JSON::toJSONString).collect(Collectors.toList());
    }

    @Before
    public void setUp() throws Exception {
        // Keeps the controller so a test can destroy the host and see what the module releases.
        controller = Robolectric.buildActivity(HostActivity.class).setup();
        host = controller.get();
        module = new NMLSkipModule();
        module.mUniSDKInstance = module.mWXSDKInstance = new WXSDKInstance(host) {
            @Override
            public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
                // Records the event instead of dispatching it to JS.
                events.add(eventName + JSON.toJSONString(params));
            }
        };
        host.module = module;
        // The adapter is enabled before initSDK, so the module sees Bluetooth on from the start.
        adapter = RopeGatt.adapter(host);
        LicenceServerStandIn.startFor(host.getString(R.string.licence_server_url));
        module.initSDK("app-code", init);
        // initSDK answers asynchronously; waiting here keeps its answer out of each test's own
        // timing.
        RopeGatt.waitFor(() -> !js(init).isEmpty());
    }

    /** Behind the licence check: a stored rope, connected through the Ble layer as connect does once it passed. */
    private BluetoothGatt connectedRope() {
        BleDao.add_Ble(host, new BleInfo(ADDRESS, "Rope", "mine"));
        // Uses Ble.connect directly, because module.connect opens nothing while the check has not
        // passed, as connectWithoutAPassedCheckConnectsNothing shows.
        Ble.getInstance().connect(ADDRESS, new BleConnectCallback<BleDevice>() {
            @Override
            public void onConnectionChanged(BleDevice device) {
            }

            @Override
            public void onServicesDiscovered(BleDevice device, BluetoothGatt gatt) {
                // Hands the discovered gatt to the mode helper's getWriteCharacteristic; the
                // written-bytes assertions read what goes out on this gatt.
                BluetoothGattUtils.getInstance().getMode().getWriteCharacteristic(gatt);
            }
        });
        // accept answers the GATT this connect has just opened.
        return RopeGatt.accept(host);
    }

    private static byte[] frame(String hex) {
        // Appends the mode helper's CRC hex to the payload, so the frame passes the checksum;
        // framesWithBadCrcOrLengthAreDropped breaks it on purpose.
        return ByteUtils.hexStr2Bytes(hex + BluetoothGattUtils.getInstance().getMode().getCRC(ByteUtils.hexStr2Bytes(hex)));
    }

    @Test
    public void licenceIsRefused() throws Exception {
        // The initSDK answer and a later checkLicense answer are both "0", and isAuthSucc stays
        // false.
        assertEquals(List.of("0"), js(init));
        assertFalse(module.isAuthSucc());
        module.checkLicense(callback);
        RopeGatt.waitFor(() -> !js(callback).isEmpty());
        assertEquals(List.of("0"), js(callback));
        // With the check refused, test() toasts "false".
        module.test();
        RopeGatt.idle();
        assertEquals("false", ShadowToast.getTextOfLatestToast());
        // showT toasts the msg field of the given object.
        module.showT(new org.json.JSONObject("{\"msg\":\"hello\"}"));
        RopeGatt.idle();
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addSkipIsRefusedAndStoresNothing() throws Exception {
        // Under the refused check, addSkip reports isSucc false and stores no rope.
        module.addSkip("{\"name\":\"Rope\",\"address\":\"" + ADDRESS + "\",\"alias\":\"mine\"}", "app-code", callback);
        RopeGatt.waitFor(() -> !js(callback).isEmpty());
        assertFalse(JSON.parseObject(js(callback).get(0)).getBooleanValue("isSucc"));
        assertTrue(module.getAllSkip().isEmpty());
    }

    @Test
    public void storedRopeIsListedAndDeleted() {
        BleDao.add_Ble(host, new BleInfo(ADDRESS, "Rope", "mine"));
        // Stored ropes come back with address, alias and name fields; deleteSkip by address
        // removes the entry.
        assertEquals("[{\"bleAddress\":\"" + ADDRESS + "\",\"bleAlias\":\"mine\",\"bleName\":\"Rope\"}]",
                JSON.toJSONString(module.getAllSkip()));
        module.deleteSkip(ADDRESS);
        assertTrue(module.getAllSkip().isEmpty());
    }

    @Test
    public void scannedRopeReachesJsOnce() {
        module.scan(callback);
        // The name is set after scanning starts but before results arrive, so the reported entry
        // carries it.
        shadowOf(adapter.getRemoteDevice(ADDRESS)).setName("Rope");
        ScanResult result = new ScanResult(adapter.getRemoteDevice(ADDRESS), null, -50, 0);
        for (ScanCallback scan : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            // The same result given twice to each registered scan callback reaches JS once, with
            // an empty alias for a rope that is not stored.
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        assertEquals(List.of("{\"bleAddress\":\"" + ADDRESS + "\",\"bleAlias\":\"\",\"bleName\":\"Rope\"}"), js(callback));
        module.stopScan();
    }

    @Test
    public void skipSessionOfflineDataAndBattery() {
        BluetoothGatt gatt = connectedRope();
        RecordingCallback battery = new RecordingCallback();
        RecordingCallback offline = new RecordingCallback();
        module.addBatteryCallBack(battery);
        // The command for goSkip(3, 0, 50) is written straight away on the connected gatt.
        module.goSkip(3, 0, 50, callback);
        assertArrayEquals(ByteUtils.hexStr2Bytes("5505041d030032"), shadowOf(gatt).getLatestWrittenBytes());
        // The payload's 0x0010 and 0x0020 come out as count 16 and time 32, both as a SkipEvent
        // global event and on the goSkip callback.
        RopeGatt.send(gatt, frame("020400100020"));
        assertEquals(List.of("SkipEvent{\"count\":16,\"time\":32}"), events);
        assertEquals(List.of("{\"count\":16,\"time\":32}"), js(callback));
        module.stopSkip();
        assertArrayEquals(ByteUtils.hexStr2Bytes("0203010000440c"), shadowOf(gatt).getLatestWrittenBytes());
        BluetoothGattUtils.getInstance().getMode().setTime();
        // Calendar.MONTH counts from 0, so byte 3 of the time command holds the month as 1 to 12.
        assertEquals(Calendar.getInstance().get(Calendar.MONTH) + 1, shadowOf(gatt).getLatestWrittenBytes()[3]);
        module.getOffLineDatas(offline);
        // getOffLineDatas writes a request, and the answering frame reaches its callback as a
        // list: 01, 0x0064 and 0x003c become mode 1, count 100 and time 60.
        assertArrayEquals(ByteUtils.hexStr2Bytes("04020000d4a0"), shadowOf(gatt).getLatestWrittenBytes());
        RopeGatt.send(gatt, frame("0405010064003c"));
        assertEquals(List.of("[{\"count\":100,\"mode\":1,\"time\":60}]"), js(offline));
        RopeGatt.send(gatt, frame("030155"));
        // 0x55 is a battery of 85; it comes as the second global event and also goes to the
        // callback registered with addBatteryCallBack.
        assertEquals("BatteryEvent{\"battery\":85}", events.get(1));
        assertEquals(List.of("85"), js(battery));
        // Destroying the host closes the rope's GATT.
        controller.destroy();
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void framesWithBadCrcOrLengthAreDropped() {
        BluetoothGatt gatt = connectedRope();
        module.goSkip(1, 0, 0, callback);
        assertArrayEquals(ByteUtils.hexStr2Bytes("5505041d010000"), shadowOf(gatt).getLatestWrittenBytes());
        byte[] bad = frame("020400100020");
        // Index 7 is the last of the two CRC bytes after the six payload bytes, so flipping its
        // low bit breaks only the checksum.
        bad[7] ^= 1;
        RopeGatt.send(gatt, bad);
        // This frame has a valid CRC but is one byte longer than the accepted skip frame, and it
        // is dropped too.
        RopeGatt.send(gatt, frame("0205001000200a"));
        assertTrue(events.isEmpty());
        assertTrue(js(callback).isEmpty());
    }

    @Test
    public void goSkipNeedsAStoredRopeAndAnAction() {
        BluetoothGatt gatt = connectedRope();
        // Whatever was last written after connecting, possibly null; assertSame then shows that no
        // later call wrote anything new.
        byte[] written = shadowOf(gatt).getLatestWrittenBytes();
        // A first argument of 0 writes nothing, even with the rope stored.
        module.goSkip(0, 60, 50, callback);
        assertSame(written, shadowOf(gatt).getLatestWrittenBytes());
        module.deleteSkip(ADDRESS);
        // Once the rope is deleted, neither goSkip nor getOffLineDatas writes, and getOffLineDatas
        // answers an empty list.
        module.goSkip(2, 60, 0, callback);
        assertSame(written, shadowOf(gatt).getLatestWrittenBytes());
        module.getOffLineDatas(callback);
        assertEquals(List.of("[]"), js(callback));
        assertSame(written, shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void connectWithoutAPassedCheckConnectsNothing() {
        BleDao.add_Ble(host, new BleInfo(ADDRESS, "Rope", "mine"));
        module.connect(callback);
        // While the licence check has not passed, connect answers "0" and opens no GATT.
        assertEquals(List.of("0"), js(callback));
        assertTrue(shadowOf(adapter.getRemoteDevice(ADDRESS)).getBluetoothGatts().isEmpty());
    }

    @Test
    public void bluetoothStateReachesJs() {
        // The adapter was enabled in setUp, so isBleEnable reports 1.
        assertEquals(1, module.isBleEnable());
        module.setBleStatusCallback(callback);
        // STATE_OFF and STATE_ON reach JS as "0" and "1" once idle runs the receiver deliveries
        // queued on the main looper.
        host.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        host.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        RopeGatt.idle();
        assertEquals(List.of("0", "1"), js(callback));
    }

    @Test
    public void locationPermissionAnswers() throws Exception {
        // isPermissions is declared to run off the UI thread.
        assertFalse(NMLSkipModule.class.getMethod("isPermissions").getAnnotation(UniJSMethod.class).uiThread());
        // isPermissions answers 1 while the location permissions are missing and 0 once both fine
        // and coarse are granted.
        assertEquals(1, module.isPermissions());
        module.requestPermissions();
        // requestPermissions asks through the host activity with request code 11111.
        assertEquals(11111, shadowOf(host).getLastRequestedPermission().requestCode);
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals(0, module.isPermissions());
    }
}
