/*
 * Holds a device's fixed address, a changeable name and a connection state kept as one of three
 * int codes, starting at DISCONNECTED. The three is* checks each compare the state against one
 * code.
 */
package com.ralvadex.bluetoothlib.ble.model;

/**
 * 蓝牙设备：地址、名称和连接状态
 */
public class BleDevice {
    public static final int DISCONNECTED = 0;
    public static final int CONNECTING = 1;
    public static final int CONNECTED = 2;

    private final String bleAddress;
    private String bleName;
    private int connectionState = DISCONNECTED;

    public BleDevice(String bleAddress, String bleName) {
        this.bleAddress = bleAddress;
        this.bleName = bleName;
    }

    public String getBleAddress() {
        return bleAddress;
    }

    public String getBleName() {
        return bleName;
    }

    public void setBleName(String bleName) {
        this.bleName = bleName;
    }

    /**
     * Any int is stored as given; a value outside the three codes makes isConnected, isConnecting
     * and isDisconnected all return false.
     */
    public void setConnectionState(int connectionState) {
        this.connectionState = connectionState;
    }

    public boolean isConnected() {
        return connectionState == CONNECTED;
    }

    public boolean isConnecting() {
        return connectionState == CONNECTING;
    }

    public boolean isDisconnected() {
        return connectionState == DISCONNECTED;
    }

    @Override
    public String toString() {
        return "BleDevice{address=" + bleAddress + ", name=" + bleName + ", state=" + connectionState + "}";
    }
}
