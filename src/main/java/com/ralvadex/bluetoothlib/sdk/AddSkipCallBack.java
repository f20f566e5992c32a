package com.ralvadex.bluetoothlib.sdk;

/**
 * 绑定跳绳的结果：校验通过并保存时 isSucc 为 true
 */
public interface AddSkipCallBack {
    void onCall(boolean isSucc, String msg);
}
