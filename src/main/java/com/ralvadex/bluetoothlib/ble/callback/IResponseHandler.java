/*
 * Base of the network response handlers; it declares failure only.
 */
package com.ralvadex.bluetoothlib.ble.callback;

/**
 * 网络请求失败回调（在主线程）
 */
public interface IResponseHandler {
    void onFailure(int statusCode, String errorMsg);
}
