/*
 * Posts a licence check and reduces the answer to a boolean and a message for a CheckCallback.
 * check is the general call. skipRope reuses the context and code that BtConnetUtil.init leaves in
 * the static fields, and writes the result into the BluetoothGattUtils flag. Both fields are
 * package-private so that init can fill them.
 */
package com.ralvadex.bluetoothlib.ble.utils;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ralvadex.bluetoothlib.R;
import com.ralvadex.bluetoothlib.ble.callback.RawResponseHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * 授权校验：把授权码（和跳绳地址）发给授权服务器，地址在设置 licence_server_url 里。
 * 应答 {"success": true|false, "msg": "..."}，其他应答和网络失败都算未通过。
 */
public class NetWorkUtil {
    static Context sContext;
    static String sCode;

    public interface CheckCallback {
        void onCall(boolean isSucc, String msg);
    }

    /**
     * 上报跳绳地址，校验结果更新 BluetoothGattUtils 的授权标记
     */
    public static void skipRope(String address) {
        // Without a prior BtConnetUtil.init there is no context, so the call is dropped and no
        // callback runs.
        if (sContext == null) {
            return;
        }
        check(sContext, sCode, address, new CheckCallback() {
            @Override
            public void onCall(boolean isSucc, String msg) {
                BluetoothGattUtils.getInstance().setEnable(isSucc);
            }
        });
    }

    /**
     * @param address 跳绳地址，只校验授权码时为 null
     */
    public static void check(Context context, String code, String address, final CheckCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("code", code);
        // The app's package name is always sent along with the code.
        params.put("package", context.getPackageName());
        if (address != null) {
            params.put("address", address);
        }
        OkHttpUtils.get().post(context.getString(R.string.licence_server_url), params, new RawResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String response) {
                try {
                    JSONObject answer = JSON.parseObject(response);
                    // A missing success key reads as false and a missing msg as null, both through
                    // fastjson's getters.
                    callback.onCall(answer.getBooleanValue("success"), answer.getString("msg"));
                } catch (Exception e) {
                    // Any exception while parsing or reading, for example from a non-JSON body, is
                    // reported as a failure carrying the raw text.
                    callback.onCall(false, "bad answer: " + response);
                }
            }

            @Override
            public void onFailure(int statusCode, String errorMsg) {
                callback.onCall(false, errorMsg);
            }
        });
    }
}
