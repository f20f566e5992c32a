// The start (stubs/start): does the uni-app host's part under Robolectric and no more. It creates a host
// Activity, loads the module named by -Dmodule, hands it an instance whose context is that Activity, and
// makes the JS calls given by -Dcalls in order, e.g. -Dcalls='initSDK("code"); getAllSkip()'. Arguments
// are JSON; a callback parameter takes no argument and prints what it gets as JSON. Global events and
// the return values that reach JS (only those of methods off the UI thread) are printed too. Permission
// requests are answered as the user would (-Dgrant=false denies them), and a screen that a module
// starts is opened. The BLE modules get the licence server's stand-in (LicenceServerStandIn) started
// for them. Run it as the README shows.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Environment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HostExample {
    private static final String[] PACKAGES = {"", "com.cn.elvaren.custom_camera.", "com.elrovex.choosefiles.",
            "com.ralvadex.myplugin.", "com.ralvadex.bluetoothlib.sdk."};
    private ShadowActivity.PermissionsRequest answered;

    @Test
    public void run() throws Exception {
        ActivityController<HostActivity> host = Robolectric.buildActivity(HostActivity.class).setup();
        HostActivity activity = host.get();
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().getAbsolutePath());
        activity.module = load(System.getProperty("module", "CustomCameraPlugin"));
        if (activity.module.getClass().getName().startsWith("com.ralvadex")) {
            LicenceServerStandIn.startFor(activity.getString(com.ralvadex.bluetoothlib.R.string.licence_server_url));
        }
        WXSDKInstance instance = new WXSDKInstance(activity) {
            @Override
            public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
                System.out.println("event " + eventName + ": " + JSON.toJSONString(params));
            }
        };
        activity.module.mWXSDKInstance = instance;
        if (activity.module instanceof UniModule) {
            ((UniModule) activity.module).mUniSDKInstance = instance;
        }
        Matcher call = Pattern.compile("\\s*(\\w+)\\s*\\((.*?)\\)\\s*(;|$)").matcher(System.getProperty("calls", "startCamera()"));
        while (call.find()) {
            Object result = call(activity.module, call.group(1), JSON.parseArray("[" + call.group(2) + "]"));
            System.out.println(call.group(1) + " returned: " + JSON.toJSONString(result));
            settle(activity);
        }
        host.destroy();
    }

    private static WXModule load(String name) throws Exception {
        for (String pkg : PACKAGES) {
            try {
                return (WXModule) Class.forName(pkg + name).getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                // try the next package
            }
        }
        throw new ClassNotFoundException(name);
    }

    private static Object call(WXModule module, String name, JSONArray args) throws Exception {
        for (Method method : module.getClass().getMethods()) {
            if (!method.getName().equals(name)) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            int next = 0;
            for (int i = 0; i < types.length; i++) {
                if (JSCallback.class.isAssignableFrom(types[i])) {
                    values[i] = printer(name + " callback");
                } else if (types[i] == org.json.JSONObject.class) {
                    values[i] = new org.json.JSONObject(JSON.toJSONString(args.get(next++)));
                } else if (types[i] == String.class && !(args.get(next) instanceof String)) {
                    values[i] = JSON.toJSONString(args.get(next++));
                } else {
                    values[i] = args.getObject(next++, types[i]);
                }
            }
            Object result = method.invoke(module, values);
            // As in the host, only a method off the UI thread hands its return value to JS.
            UniJSMethod uni = method.getAnnotation(UniJSMethod.class);
            JSMethod weex = method.getAnnotation(JSMethod.class);
            return (uni != null ? uni.uiThread() : weex == null || weex.uiThread()) ? null : result;
        }
        throw new NoSuchMethodException(name);
    }

    private static UniJSCallback printer(String label) {
        return new UniJSCallback() {
            private boolean dropped;

            @Override
            public void invoke(Object data) {
                System.out.println(label + (dropped ? " (dropped after an invoke, JS hears nothing): " : ": ") + JSON.toJSONString(data));
                dropped = true;
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                System.out.println(label + (dropped ? " (dropped after an invoke, JS hears nothing): " : " (kept alive): ") + JSON.toJSONString(data));
            }
        };
    }

    /** Runs the main looper for a while, answers permission requests and opens started screens. */
    private void settle(Activity activity) throws InterruptedException {
        boolean grant = Boolean.parseBoolean(System.getProperty("grant", "true"));
        ShadowActivity shadow = shadowOf(activity);
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
            if (request != null && request != answered) {
                answered = request;
                System.out.println("permissions asked: " + Arrays.toString(request.requestedPermissions) + (grant ? " granted" : " denied"));
                int[] results = new int[request.requestedPermissions.length];
                Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                if (grant) {
                    shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
                }
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            }
            Intent started = shadow.getNextStartedActivity();
            if (started != null) {
                if (started.getComponent() == null) {
                    System.out.println("screen of the system asked: " + started.getAction());
                    continue;
                }
                System.out.println("screen started: " + started.getComponent());
                try {
                    Class<? extends Activity> screen = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
                    System.out.println("screen opened: " + Robolectric.buildActivity(screen, started).setup().get());
                } catch (ClassNotFoundException e) {
                    System.out.println("screen not in this app: " + started.getAction());
                }
            }
            Thread.sleep(25);
        }
    }
}
