/*
 * Scan result that extends BleDevice with the last signal strength, the time it was set and the
 * parsed advertisement. All three are plain fields with no checks: rssi and time default to 0 and
 * the record to null until set.
 */
package com.ralvadex.bluetoothlib.ble.model;

/**
 * 扫描到的设备：信号强度、其更新时间和广播数据
 */
public class BleRssiDevice extends BleDevice {
    private int rssi;
    private long rssiUpdateTime;
    private ScanRecord scanRecord;

    public BleRssiDevice(String address, String name) {
        super(address, name);
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public long getRssiUpdateTime() {
        return rssiUpdateTime;
    }

    /**
     * No unit conversion is done here; the value is whatever the caller passes.
     */
    public void setRssiUpdateTime(long rssiUpdateTime) {
        this.rssiUpdateTime = rssiUpdateTime;
    }

    public ScanRecord getScanRecord() {
        return scanRecord;
    }

    public void setScanRecord(ScanRecord scanRecord) {
        this.scanRecord = scanRecord;
    }
}
