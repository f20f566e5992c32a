package com.ralvadex.bluetoothlib.sdk.net;

import com.ralvadex.bluetoothlib.ble.utils.NetWorkUtil;

/**
 * 授权校验结果：是否通过和服务器的说明
 */
public interface OnSkipCheckCallBack extends NetWorkUtil.CheckCallback {
}
