package com.ralvadex.bluetoothlib.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.bluetooth.BluetoothGattCharacteristic;

import com.alibaba.fastjson.JSON;
import com.ralvadex.bluetoothlib.ble.callback.wrapper.MLBleWrapperCallback;
import com.ralvadex.bluetoothlib.ble.callback.wrapper.MaLiangBleWrapperCallback;
import com.ralvadex.bluetoothlib.ble.model.BleDevice;
import com.ralvadex.bluetoothlib.ble.model.DataEntity;
import com.ralvadex.bluetoothlib.ble.model.ScanRecord;
import com.ralvadex.bluetoothlib.ble.utils.BluetoothGattUtils;
import com.ralvadex.bluetoothlib.ble.utils.ByteUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BleRulesTest {

    private static List<String> parse(String... frames) {
        List<String> out = new ArrayList<>();
        MaLiangBleWrapperCallback wrapper = new MaLiangBleWrapperCallback(new MLBleWrapperCallback() {
            @Override
            public void onChanged(DataEntity dataEntity) {
                out.add(JSON.toJSONString(dataEntity));
            }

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
            public void onNotifyCanceled(BleDevice device) {
            }
        });
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(RopeGatt.NOTIFY, 0, 0);
        for (String frame : frames) {
            characteristic.setValue(ByteUtils.hexStr2Bytes(frame));
            wrapper.onChanged(new BleDevice(RopeGatt.ADDRESS, "Rope"), characteristic);
        }
        return out;
    }

    @Test
    public void frameKindsAndShortFrames() {
        assertEquals(List.of("{\"battery\":200,\"beat\":-1,\"body\":1,\"breathe\":2}"),
                parse("8000000000000000ffff0002c80001", "8000000000000000ffff0002c800"));
        assertEquals(List.of("{\"battery\":-1,\"beat\":0,\"body\":0,\"breathe\":0}"), parse("82004f", "820050", "8200"));
        assertEquals(List.of("{\"battery\":-2,\"beat\":4,\"body\":2,\"breathe\":3}"),
                parse("55000000fe000200030004", "55000000fe0002000300", "1100"));
    }

    @Test
    public void crcAndModeFrame() {
        BluetoothGattUtils.BlueModeUtil mode = BluetoothGattUtils.getInstance().getMode();
        assertEquals("4b37", mode.getCRC("123456789".getBytes(StandardCharsets.US_ASCII)));
        assertEquals("090c", mode.getCRC(ByteUtils.hexStr2Bytes("020301012c")));
        assertEquals(0x012c, ByteUtils.toShort(ByteUtils.hexStr2Bytes("020301012c"), 3));
    }

    @Test
    public void scanRecordFields() {
        ScanRecord record = ScanRecord.parseFromBytes(ByteUtils.hexStr2Bytes("0201060509526f706503ff01"));
        assertArrayEquals(new byte[]{6}, record.getField(0x01));
        assertEquals("Rope", new String(record.getField(0x09), StandardCharsets.US_ASCII));
        assertNull(record.getField(0xff));
        assertNull(ScanRecord.parseFromBytes(null));
    }
}
