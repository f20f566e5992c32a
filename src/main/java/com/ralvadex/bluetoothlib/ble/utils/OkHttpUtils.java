/*
 * Sends asynchronous HTTP requests through one OkHttpClient held by a lazily created singleton.
 * GET calls append URL-encoded query pairs, and POST calls send a JSON body. Every call is wrapped
 * in an OKHttpCallback whose Handler is created on the calling thread, so results come back on
 * that thread. A non-null Context is attached as the request tag, which lets cancel drop the
 * queued and running calls made for that Context.
 */
package com.ralvadex.bluetoothlib.ble.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.alibaba.fastjson.JSON;
import com.ralvadex.bluetoothlib.ble.callback.IResponseHandler;
import com.ralvadex.bluetoothlib.ble.callback.OKHttpCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkHttpUtils {

    private static OkHttpUtils instance;
    /**
     * A single client is kept so all requests share its dispatcher. cancel depends on this,
     * because it only sees calls made through this client.
     */
    private OkHttpClient client = new OkHttpClient();

    public static OkHttpUtils get() {
        if (instance == null) {
            instance = new OkHttpUtils();
        }
        return instance;
    }

    /**
     * Looks up the content type from the path's extension in the JDK file name map, and falls back
     * to application/octet-stream when the extension is unknown.
     */
    private String guessMimeType(String path) {
        FileNameMap fileNameMap = URLConnection.getFileNameMap();
        String contentTypeFor = fileNameMap.getContentTypeFor(path);
        if (contentTypeFor == null) {
            contentTypeFor = "application/octet-stream";
        }
        return contentTypeFor;
    }

    /**
     * Calls are matched by their tag with equals, so only requests built with this Context are
     * cancelled, and requests built without a context are never matched. Both the queued and the
     * running lists are checked, because a call may be in either one.
     */
    public void cancel(Context context) {
        if (client != null) {
            for (Call call : client.dispatcher().queuedCalls()) {
                if (context.equals(call.request().tag()))
                    call.cancel();
            }
            for (Call call : client.dispatcher().runningCalls()) {
                if (context.equals(call.request().tag()))
                    call.cancel();
            }
        }
    }


    /**
     * 提交json 到服务端(请求参数自己设定 转换json)
     *
     * @param url
     * @param params
     * @param resHandler
     */
    public void post(String url, Map<String, String> params, IResponseHandler resHandler) {
        // Delegates with a null context, so the request gets no tag and cannot be reached by
        // cancel.
        post(null, url, params, resHandler);
    }


    /**
     * 提交json 到服务端
     *
     * @param url
     * @param params
     * @param resHandler
     */
    public void post(String url, String params, IResponseHandler resHandler) {
        post(null, url, params, resHandler);
    }


    /**
     * 提交json 到服务端(请求参数自己设定 转换json)
     *
     * @param context
     * @param url
     * @param params
     * @param handler
     */
    public void post(Context context, String url, Map<String, String> params, IResponseHandler handler) {

        //将Map转为JSON
        String jsonParams = JSON.toJSONString(params);
        //将JSON转为RequestBody
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonParams);
        //创建请求Request
        //将body放入Request
        Request request = null;
        // Both branches build the same POST. The second one only adds the Context as the tag used
        // by cancel.
        if (context == null) {
            request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();
        } else {
            request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .tag(context)
                    .build();
        }

        // new Handler() binds to the Looper of the calling thread, so this method must be called
        // on a thread with a Looper, and the response is delivered there.
        client.newCall(request).enqueue(new OKHttpCallback(new Handler(), handler));
    }


    /**
     * Streams the body into destFileName under destFileDir in 2 KB chunks, creating the directory
     * chain first if needed. Errors while closing either stream are swallowed so they don't
     * replace the result or an earlier exception.
     */
    private File saveFile(Response response, String destFileDir, String destFileName) throws IOException {
        InputStream is = null;
        byte[] buf = new byte[2048];
        int len = 0;
        FileOutputStream fos = null;
        try {
            is = response.body().byteStream();

            File file = new File(destFileDir);
            if (!file.exists()) {
                file.mkdirs();
            }
            File file1 = new File(file, destFileName);
            fos = new FileOutputStream(file1);
            while ((len = is.read(buf)) != -1) {
                fos.write(buf, 0, len);
            }
            fos.flush();
            return file1;
        } finally {
            try {
                if (is != null)
                    is.close();
            } catch (IOException e) {
            }
            try {
                if (fos != null)
                    fos.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * 提交url 参数部分在url
     * get 请求
     *
     * @param url
     * @param params
     * @param handler
     */
    public void get(String url, Map<String, String> params, IResponseHandler handler) {
        get(null, url, params, handler);
    }

    public void get(Context context, String url, Map<String, String> params, IResponseHandler handler) {

        if (params != null && params.size() > 0) {
            int size = 0;
            for (Map.Entry<String, String> stringStringEntry : params.entrySet()) {

                if (size == 0) {
                    url = url + "?" + Uri.encode(stringStringEntry.getKey()) + "=" + Uri.encode(stringStringEntry.getValue());
                } else {
                    url = url + "&" + Uri.encode(stringStringEntry.getKey()) + "=" + Uri.encode(stringStringEntry.getValue());
                }
                size++;
            }
        }

        Request request = null;
        if (context == null) {
            request = new Request.Builder()
                    .url(url)
                    .build();
        } else {
            request = new Request.Builder()
                    .url(url)
                    .tag(context)
                    .build();
        }
        client.newCall(request).enqueue(new OKHttpCallback(new Handler(), handler));
    }

    /**
     * 提交json 到服务端
     *
     * @param context
     * @param url
     * @param params
     * @param resHandler
     */
    public void post(Context context, String url, String params, IResponseHandler resHandler) {
        //将JSON转为RequestBody
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), String.valueOf(params));

        //将body放入Request
        Request request = null;
        // The body above is sent as given, without checking that it is JSON. String.valueOf turns
        // a null params into the text "null". The tag branch mirrors the Map overload.
        if (context == null) {
            request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();
        } else {
            request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .tag(context)
                    .build();
        }
        client.newCall(request).enqueue(new OKHttpCallback(new Handler(), resHandler));

    }

}
