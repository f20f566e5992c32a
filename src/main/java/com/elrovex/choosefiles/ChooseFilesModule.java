/*
 * Exposes chooseFiles to uni-app JavaScript: it opens MainActivity for a result and, when files
 * are sent back, passes their path list to the stored JS callback.
 */
package com.elrovex.choosefiles;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import com.elrovex.choosefiles.model.ParamEntity;

/**
 * 文件选择插件：打开选择页，选中的文件路径回传给 JS
 */
public class ChooseFilesModule extends UniModule {

    /**
     * Request code for MainActivity; results under any other code are ignored in onActivityResult.
     */
    public static final int REQUEST_CODE = 10401;
    private UniJSCallback mCallback;

    /**
     * @param options {"mutilyMode": true, "maxNum": 9, "btnText": "发送", "maxSize": 10485760}，均可省略
     */
    @UniJSMethod(uiThread = true)
    public void chooseFiles(JSONObject options, UniJSCallback callback) {
        // Only the latest callback is kept; a second call before the first returns replaces it.
        mCallback = callback;
        Intent intent = new Intent(mUniSDKInstance.getContext(), MainActivity.class);
        if (options != null) {
            // fastjson maps the option keys onto ParamEntity fields; with null options no extra is
            // set, and the file pages then see a null ParamEntity.
            intent.putExtra("extra_options", options.toJavaObject(ParamEntity.class));
        }
        ((Activity) mUniSDKInstance.getContext()).startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // MainActivity answers with REQUEST_CODE as its result code when files are sent.
        if (requestCode == REQUEST_CODE && resultCode == REQUEST_CODE && data != null && mCallback != null) {
            // The JS side gets the ArrayList from the respond extra; a cancelled page never
            // invokes the callback.
            mCallback.invoke(data.getStringArrayListExtra("respond"));
        }
    }
}
