/*
 * Robolectric tests of CustomCameraPlugin.startCamera inside a host activity. Storage permission
 * is asked with code 1 and camera permission with code 2. Granting both starts an activity for
 * result with code 2005, and the photo path from it reaches the callback. A camera denial shows a
 * toast and delivers nothing. Each test starts from setUp, where startCamera has already made the
 * first permission request.
 */
package com.cn.elvaren.custom_camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;

import host.HostActivity;
import host.RecordingCallback;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CustomCameraPluginTest {
    private HostActivity host;
    private final RecordingCallback callback = new RecordingCallback();
    /**
     * This is the same list the callback fills, so each test reads delivered results here.
     */
    private final List<Object> results = callback.got;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(HostActivity.class).setup().get();
        CustomCameraPlugin plugin = new CustomCameraPlugin();
        // The plugin gets a Weex instance built on the host before startCamera runs.
        plugin.mWXSDKInstance = new WXSDKInstance(host);
        host.module = plugin;
        plugin.startCamera(callback);
    }

    private ShadowActivity.PermissionsRequest answer(boolean grant) {
        // Answers whatever request is pending, so successive calls walk through the plugin's
        // requests in order.
        ShadowActivity.PermissionsRequest request = shadowOf(host).getLastRequestedPermission();
        if (grant) {
            // Granting in the application shadow as well means later permission checks see the
            // grant, not only the result callback.
            shadowOf(host.getApplication()).grantPermissions(request.requestedPermissions);
        }
        host.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        return request;
    }

    @Test
    public void photoPathReachesTheCallback() {
        answer(true);
        answer(true);
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(2005, started.requestCode);
        // A cancelled result with the right code and an OK result with another code must both
        // deliver nothing.
        host.module.onActivityResult(2005, Activity.RESULT_CANCELED, null);
        host.module.onActivityResult(7, Activity.RESULT_OK, new Intent());
        assertTrue(results.isEmpty());
        // A loading dialog shown and cancelled here stands as an old one; the later assertNotSame
        // proves a different dialog became the latest after capture.
        LoadingUtil.getLoadingUtil().startLoading(host);
        Dialog stale = ShadowDialog.getLatestDialog();
        stale.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // The camera activity is built from the very intent the plugin started.
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, started.intent).setup().get();
        camera.findViewById(R.id.camera_shutter).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(camera.isFinishing());
        assertNotSame(stale, ShadowDialog.getLatestDialog());
        Intent result = shadowOf(camera).getResultIntent();
        // The photo path must arrive through this result handed back to the host.
        shadowOf(host).receiveResult(started.intent, shadowOf(camera).getResultCode(), result);
        // The first result is a JSONObject whose path key must name an existing file.
        String path = ((JSONObject) results.get(0)).getString(CustomCameraPlugin.KEY_IMAGE_PATH);
        assertTrue(new File(path).isFile());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
    }

    @Test
    public void storageThenCameraAreAskedByRequestCode() {
        ShadowActivity.PermissionsRequest storage = answer(true);
        assertEquals(1, storage.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                storage.requestedPermissions);
        // The camera request must follow straight after storage is granted.
        ShadowActivity.PermissionsRequest camera = shadowOf(host).getLastRequestedPermission();
        assertEquals(2, camera.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, camera.requestedPermissions);
    }

    @Test
    public void cameraDenialToastsAndOpensNothing() {
        answer(true);
        // Storage is granted and the camera is denied.
        answer(false);
        assertEquals(host.getString(R.string.permission_camra), ShadowToast.getTextOfLatestToast());
        // Every activity started must lack an explicit component, so no explicit activity such as
        // CameraActivity was launched.
        for (Intent started; (started = shadowOf(host).getNextStartedActivity()) != null; ) {
            assertEquals(null, started.getComponent());
        }
        assertTrue(results.isEmpty());
    }
}
