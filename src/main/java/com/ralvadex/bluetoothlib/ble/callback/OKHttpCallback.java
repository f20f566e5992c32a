/*
 * Adapts OkHttp's background-thread callbacks to an IResponseHandler by posting each outcome
 * through an Android Handler, so the handler runs on that Handler's thread. Network errors and
 * non-2xx responses both become onFailure with code 0. A 2xx body is read as a string and passed
 * to onSuccess only when the handler is a RawResponseHandler.
 */
package com.ralvadex.bluetoothlib.ble.callback;

import android.os.Handler;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class OKHttpCallback implements Callback {


    private Handler mHandler;
    private IResponseHandler mResponseHandler;

    public OKHttpCallback(Handler handler, IResponseHandler responseHandler) {
        this.mHandler = handler;
        this.mResponseHandler = responseHandler;
    }


    @Override
    public void onFailure(Call call, final IOException e) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mResponseHandler.onFailure(0, e.toString());
            }
        });
    }

    @Override
    public void onResponse(Call call, final Response response) throws IOException {
        //只有 http 状态码为 2xx 时才按成功处理
        if (response.isSuccessful()) {

            // The body is read here, on the OkHttp thread, before posting. string() consumes and
            // closes the body, so it can be read only once.
            final String body = response.body().string();

            if (mResponseHandler instanceof RawResponseHandler) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ((RawResponseHandler) mResponseHandler).onSuccess(response.code(), body);
                    }
                });
            }

        } else {
            // The body is not read, so it is closed to give the connection back to the pool.
            response.close();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The HTTP status travels only inside the message text, for example "fail
                    // status=404", while the code argument stays 0.
                    mResponseHandler.onFailure(0, "fail status=" + response.code());
                }
            });
        }
    }


}
