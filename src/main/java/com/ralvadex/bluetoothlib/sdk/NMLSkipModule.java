/*
 * Exposes the SkipSDKManager singleton to uni-app JavaScript, with each annotated method
 * forwarding a call and turning the result into something JS can use, mostly 1/0 ints or maps.
 * Methods marked uiThread true run on the UI thread, while the others run off it, and some return
 * values directly. One-shot results use invoke, whereas streams such as scan hits, connection
 * states, Bluetooth status, battery and skip progress use invokeAndKeepAlive so one JS callback
 * can fire repeatedly. Battery and progress readings also go out as global BatteryEvent and
 * SkipEvent events, and destroying the host activity disconnects all devices.
 */
package com.ralvadex.bluetoothlib.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ralvadex.bluetoothlib.ble.callback.BleStatusCallback;
import com.ralvadex.bluetoothlib.sdk.net.OnSkipCheckCallBack;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NMLSkipModule extends UniModule {

    private static final String TAG = "NMLSkipModule";

    /**
     * Both isPermissions and requestPermissions walk this array of location permissions.
     */
    private static String[] permissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
    };

    /**
     * Tags the location permission request passed to ActivityCompat.requestPermissions.
     */
    final int REQUEST_CODE = 11111;

    /**
     * Reports the init result once as 1 on success or 0 otherwise. It also registers a battery
     * listener that broadcasts each reading as a global BatteryEvent map under the key battery, so
     * pages can listen without holding a callback.
     */
    @UniJSMethod(uiThread = true)
    public void initSDK(String appcode, UniJSCallback callback) {
        Log.e(TAG, "initSDK() called with: appcode = [" + appcode + "], callback = [" + callback + "]");
        SkipSDKManager.getInstance().initSDK(mUniSDKInstance.getContext(), appcode,
                new OnSkipCheckCallBack() {
                    @Override
                    public void onCall(boolean isSucc, String msg) {
                        Log.e("skip init ", "onCall: "+isSucc+" "+msg);
                        if (isSucc) {
                            callback.invoke(1);
                        } else {
                            callback.invoke(0);
                        }
                    }
                });
        SkipSDKManager.getInstance().addBatteryCallBack(new BatteryCallBack() {
            @Override
            public void call(int battery) {
                Map<String,Object> map = new HashMap<>();
                map.put("battery",battery);
                mUniSDKInstance.fireGlobalEventCallback("BatteryEvent",map);
            }
        });
    }

    /**
     * Uses the same 1/0 mapping as initSDK, delivered once.
     */
    @UniJSMethod(uiThread = true)
    public void checkLicense(UniJSCallback callback) {
        Log.e(TAG, "checkLicense() called with: callback = ["  + callback + "]");
        SkipSDKManager.getInstance().checkLicense( new OnSkipCheckCallBack() {
            @Override
            public void onCall(boolean isSucc, String msg) {
                if (isSucc) {
                    callback.invoke(1);
                } else {
                    callback.invoke(0);
                }
            }
        });
    }

    /**
     * Returns the stored devices synchronously to JS, and logs the count first.
     */
    @UniJSMethod(uiThread = false)
    public List<BleInfo> getAllSkip() {
        List<BleInfo> allSkip = SkipSDKManager.getInstance().getAllSkip();
        Log.e(TAG, "getAllSkip() called " + allSkip.size());
        return allSkip;
    }

    @UniJSMethod(uiThread = false)
    public void deleteSkip(String options) {
        Log.e(TAG, "deleteSkip() called with: options = [" + options + "]");
        SkipSDKManager.getInstance().deleteSkip(options);
    }

    /**
     * Converts the boolean to 1 for enabled or 0 for disabled.
     */
    @UniJSMethod(uiThread = false)
    public int isBleEnable() {
        boolean bleEnable = SkipSDKManager.getInstance().isBleEnable();
        Log.e(TAG, "isBleEnable() called " + bleEnable);
        return bleEnable?1:0;
    }

    /**
     * Returns 1 when any location permission is missing. Returns 0 when all are granted or there
     * is no context. Off the UI thread, as the host hands JS only such a method's return value.
     */
    @UniJSMethod(uiThread = false)
    public int isPermissions() {
        List<String> mPermissionList = new ArrayList<>();
        //获取定位权限是否开启
        if (mUniSDKInstance.getContext() != null) {
            Activity activity = (Activity) mUniSDKInstance.getContext();
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    mPermissionList.add(permission);
                }
            }
            if (mPermissionList.size() > 0) {
                Log.e(TAG, "isPermissions() called " + 1);
                return 1;
            }
        }

        // This line is reached only when nothing is missing or the context is null, so the logged
        // size here is always 0.
        Log.e(TAG, "isPermissions() called " + mPermissionList.size());

        return 0;
    }

    /**
     * Does nothing when the context is null or every permission is already granted.
     */
    @UniJSMethod(uiThread = true)
    public void requestPermissions() {
        Log.e(TAG, "requestPermissions() called");
        List<String> mPermissionList = new ArrayList<>();
        //获取定位权限是否开启
        if (mUniSDKInstance.getContext() != null) {
            Activity activity = (Activity) mUniSDKInstance.getContext();
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    mPermissionList.add(permission);
                }
            }
            if (mPermissionList.size() > 0) {
                // Once any permission is missing, the whole array is requested again, not only the
                // missing entries.
                ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE);
            }
        }
    }

    /**
     * Keeps the JS callback alive so each Bluetooth change reaches it as 1 for on or 0 for off.
     */
    @UniJSMethod(uiThread = true)
    public void setBleStatusCallback(UniJSCallback callback) {
        Log.e(TAG, "setBleStatusCallback() called with: callback = [" + callback + "]");
        SkipSDKManager.getInstance().setBleStatusCallback(new BleStatusCallback() {
            @Override
            public void onBluetoothStatusChanged(boolean isEnabled) {
                if (isEnabled) {
                    callback.invokeAndKeepAlive(1);
                } else {
                    callback.invokeAndKeepAlive(0);
                }
            }
        });
    }

    @UniJSMethod(uiThread = true)
    public void scan(UniJSCallback callback) {
        Log.e(TAG, "scan() called with: callback = [" + callback + "]");
        // Nothing happens, and the callback never fires, when the context is missing or is not an
        // Activity.
        if (mUniSDKInstance.getContext() != null
                && mUniSDKInstance.getContext() instanceof Activity) {
            Activity activity = (Activity) mUniSDKInstance.getContext();
            SkipSDKManager.getInstance().scan(activity, new OnScanCallBack() {
                @Override
                public void onScan(BleInfo result) {
                    // Each found device goes to the same kept-alive callback. Start and stop
                    // notifications are not passed on to JS.
                    callback.invokeAndKeepAlive(result);
                }

                @Override
                public void onStart() {

                }

                @Override
                public void onStop() {

                }
            });
        }
    }

    @UniJSMethod(uiThread = false)
    public void stopScan() {
        Log.e(TAG, "stopScan() called");
        SkipSDKManager.getInstance().stopScan();
    }

    @UniJSMethod(uiThread = false)
    public void disconnectAll() {
        Log.e(TAG, "disconnectAll() called");
        SkipSDKManager.getInstance().disconnectAll();
    }

    @UniJSMethod(uiThread = false)
    public void stopSkip() {
        Log.e(TAG, "stopSkip() called");
        SkipSDKManager.getInstance().stopSkip();
    }


    /**
     * Passes the raw options string and app code through unchanged. The outcome reaches JS once as
     * a map with isSucc and msg keys, and with no Activity context the callback never fires.
     */
    @UniJSMethod(uiThread = false)
    public void addSkip(String options, String  appCode,UniJSCallback callback) throws JSONException {
        Log.e(TAG, "addSkip() called with: options = [" + options + "], callback = [" + appCode + "]");
        if (mUniSDKInstance.getContext() != null
                && mUniSDKInstance.getContext() instanceof Activity) {
            Activity activity = (Activity) mUniSDKInstance.getContext();
            SkipSDKManager.getInstance().addSkip(activity,options,appCode,new AddSkipCallBack() {
                @Override
                public void onCall(boolean isSucc, String msg) {
                    Map<String,Object> map = new HashMap<>();
                    map.put("isSucc",isSucc);
                    map.put("msg",msg);
                    callback.invoke(map);
                }
            });


        }
    }

    @UniJSMethod(uiThread = false)
    public void connect(UniJSCallback callback) {
        Log.e(TAG, "connect() called with: callback = [" + callback + "]");
        if (mUniSDKInstance.getContext() != null
                && mUniSDKInstance.getContext() instanceof Activity) {
            Activity activity = (Activity) mUniSDKInstance.getContext();
            // Each status change goes to the same kept-alive callback. The bleInfo argument is not
            // forwarded.
            SkipSDKManager.getInstance().connect(activity, new SkipConnectCallBack() {
                @Override
                public void onConnectionChanged(SkipConnectStatus status,BleInfo bleInfo) {
                    int resultStatus = 0;
                    // Maps Connected to 1, Connecting to 2 and every other status to 0. For
                    // example, a Connecting update reaches JS as 2.
                    switch (status) {
                        case Connected:
                            resultStatus = 1;
                            break;
                        case Connecting:
                            resultStatus = 2;
                            break;
                        default:
                            resultStatus = 0;
                            break;
                    }
                    callback.invokeAndKeepAlive(resultStatus);
                }
            });
        }
    }

    @UniJSMethod(uiThread = false)
    public void goSkip(int action, int time, int count, UniJSCallback callback) {

        List<BleInfo> bleInfoList = SkipSDKManager.getInstance().getAllSkip();
        // 没有已绑定的设备时不开始跳绳
        if ((bleInfoList != null) && (bleInfoList.size() == 0)) {
            return;
        }

        // Each progress update is sent twice, as a global SkipEvent map with count and time and as
        // a SkipingInfo to the kept-alive callback, so listeners of either see the same numbers.
        OnSkipCallBack onSkipCallBack = new OnSkipCallBack() {
            @Override
            public void onSkiing(int count, int time) {
                Map<String,Object> map = new HashMap<>();
                map.put("count",count);
                map.put("time",time);
                mUniSDKInstance.fireGlobalEventCallback("SkipEvent",map);
                callback.invokeAndKeepAlive(new SkipingInfo(count,time));
            }
        };

        switch (action) {
            case 3:
                SkipSDKManager.getInstance().goSkipCount(count, true, onSkipCallBack);
                break;
            case 2:
                SkipSDKManager.getInstance().goSkipTime(time, true, onSkipCallBack);
                break;
            case 1:
                SkipSDKManager.getInstance().goSkipFree(onSkipCallBack);
                break;
            case 0:
            default:

                break;

        }

    }


    @UniJSMethod(uiThread = false)
    public void getOffLineDatas(UniJSCallback callback) {
        Log.e(TAG, "getOffLineDatas() called with: callback = [" + callback + "]");
        // With no stored device, JS gets an empty list at once and the SDK is never asked.
        if (SkipSDKManager.getInstance().getAllSkip().size() == 0){
            callback.invoke(new ArrayList<>());
            return;
        }
        SkipSDKManager.getInstance().getOffLineDatas(new SkipOfflineDateCallBack() {
            @Override
            public void call(List<SkipOfflineData> offLineDatas) {
                // A null result is replaced by an empty list, so JS always receives a list.
                if (offLineDatas == null){
                    offLineDatas = new ArrayList<>();
                }
                callback.invoke(offLineDatas);
            }
        });
    }


    @UniJSMethod(uiThread = false)
    public void clearAllOfflineDatas() {
        Log.e(TAG, "clearAllOfflineDatas() called");
        SkipSDKManager.getInstance().clearAllOfflineDatas();
    }

    /**
     * Unlike the global listener from initSDK, this sends every reading to one specific JS
     * callback, kept alive for repeated readings.
     */
    @UniJSMethod(uiThread = false)
    public void addBatteryCallBack(UniJSCallback callback) {
        Log.e(TAG, "addBatteryCallBack() called with: callback = [" + callback + "]");
        SkipSDKManager.getInstance().addBatteryCallBack(new BatteryCallBack() {
            @Override
            public void call(int battery) {
                callback.invokeAndKeepAlive(battery);
            }
        });
    }


    /**
     * The base class handles the event first, then every device is disconnected so no link
     * outlives the host activity.
     */
    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        Log.e(TAG, "onActivityDestroy() called");
        SkipSDKManager.getInstance().disconnectAll();
    }



    /**
     * Shows the authorization flag as a long toast. runOnUiThread is needed because this method
     * runs off the UI thread.
     */
    @UniJSMethod(uiThread = false)
    public void test() {

        boolean authSucc = SkipSDKManager.getInstance().isAuthSucc();
        Log.e(TAG, "test: " + authSucc);

        if (mUniSDKInstance.getContext() != null
                && mUniSDKInstance.getContext() instanceof Activity) {
            Activity act = (Activity) mUniSDKInstance.getContext();
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(act, authSucc + "", Toast.LENGTH_LONG).show();
                }
            });
        }

    }


    /**
     * Returns the authorization flag straight to JS as a boolean.
     */
    @UniJSMethod(uiThread = false)
    public boolean isAuthSucc() {
        boolean authSucc = SkipSDKManager.getInstance().isAuthSucc();
        Log.e(TAG, "isAuthSucc() called with: callback = [" + authSucc + "]");
        return authSucc;
    }


    /**
     * Shows the msg field of options as a long toast. A missing field shows an empty string, since
     * optString returns empty for absent keys.
     */
    @UniJSMethod(uiThread = true)
    public void showT(JSONObject options) {
        String msg = options.optString("msg");
        if (mUniSDKInstance.getContext() != null
                && mUniSDKInstance.getContext() instanceof Activity) {
            Activity act = (Activity) mUniSDKInstance.getContext();
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(act, msg + "", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

}
