/*
 * Interface for receiving one battery level as an int on each call.
 */
package com.ralvadex.bluetoothlib.sdk;

public interface BatteryCallBack {
    void call(int battery);
}
