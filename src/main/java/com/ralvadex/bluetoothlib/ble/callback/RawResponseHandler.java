/*
 * Adds the success hook, so a subclass must handle both outcomes of a request.
 */
package com.ralvadex.bluetoothlib.ble.callback;

/**
 * 网络请求回调，成功时给出原始响应文本（在主线程）
 */
public abstract class RawResponseHandler implements IResponseHandler {
    public abstract void onSuccess(int statusCode, String response);
}
