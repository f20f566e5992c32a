/*
 * Receives each notification's undecoded bytes before the wrapper parses them.
 */
package com.ralvadex.bluetoothlib.ble.callback.wrapper;

public abstract class RawDataCallback {
    public abstract void onByteArray(byte[] data);
}
