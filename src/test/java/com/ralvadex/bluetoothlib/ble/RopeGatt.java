/*
 * Plays the device end of a BLE link for tests. The Ble layer opens a GATT to ADDRESS, and accept
 * answers it with the rope's service and a connected state. send pushes notification frames
 * through the registered GATT callback. idle and waitFor drain the paused main looper, where
 * Robolectric delivers those callbacks. accept must run after a connect to ADDRESS has started,
 * because it takes the first GATT opened to that device.
 */
package com.ralvadex.bluetoothlib.ble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Looper;

import java.util.UUID;
import java.util.function.BooleanSupplier;

/** Test helper: plays a rope's side of a GATT connection through Robolectric's Bluetooth shadows. */
public final class RopeGatt {
    /**
     * The device address shared by the tests, the stored ropes and the Ble layer's connect target.
     */
    public static final String ADDRESS = "AA:BB:CC:DD:EE:01";
    /**
     * The UUIDs follow the Bluetooth base UUID form; NOTIFY delivers frames and WRITE is the
     * characteristic with write permission.
     */
    public static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");

    /**
     * Holds only static helpers and is never instantiated.
     */
    private RopeGatt() {
    }

    public static BluetoothAdapter adapter(Context context) {
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        // Enables the shadow adapter on every call, so calling it again, as accept does twice,
        // changes nothing.
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    /** Answers the connection that the Ble layer started to ADDRESS: connected, with the rope's service. */
    public static BluetoothGatt accept(Context context) {
        // get(0) throws if nothing has connected to ADDRESS yet.
        BluetoothGatt gatt = shadowOf(adapter(context).getRemoteDevice(ADDRESS)).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        // 0x2902 is the standard Client Characteristic Configuration descriptor, which turning on
        // notifications writes.
        notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        // The service only shows up through discovery, so the Ble layer finds it when it calls
        // discoverServices.
        shadowOf(gatt).addDiscoverableService(service);
        // Lets the shadow accept setCharacteristicNotification on NOTIFY.
        shadowOf(gatt).allowCharacteristicNotification(notify);
        shadowOf(adapter(context).getRemoteDevice(ADDRESS)).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS,
                BluetoothProfile.STATE_CONNECTED);
        // Runs the posted connection and discovery callbacks before returning.
        idle();
        return gatt;
    }

    /** The rope notifies a frame. */
    public static void send(BluetoothGatt gatt, byte[] frame) {
        BluetoothGattCharacteristic notify = gatt.getService(SERVICE).getCharacteristic(NOTIFY);
        // Calls the three-argument onCharacteristicChanged directly with the frame, the form the
        // platform uses from API 33.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify, frame);
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (answers from the licence stand-in arrive on it). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of a 10 ms sleep and a looper drain, about five seconds, stopping as
        // soon as the condition holds.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        // After the last round the condition is checked once more here, so success on that final
        // drain is not reported as a timeout.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }
}
