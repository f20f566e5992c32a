/*
 * Immutable set of four int readings passed through MLBleWrapperCallback.onChanged; values are
 * stored as given, with no range checks or units applied.
 */
package com.ralvadex.bluetoothlib.ble.model;

/**
 * 设备上报的一组数据：电量、体征信号、呼吸率、心跳率
 */
public class DataEntity {
    private final int battery;
    private final int body;
    private final int breathe;
    private final int beat;

    public DataEntity(int battery, int body, int breathe, int beat) {
        this.battery = battery;
        this.body = body;
        this.breathe = breathe;
        this.beat = beat;
    }

    public int getBattery() {
        return battery;
    }

    public int getBody() {
        return body;
    }

    public int getBreathe() {
        return breathe;
    }

    public int getBeat() {
        return beat;
    }
}
