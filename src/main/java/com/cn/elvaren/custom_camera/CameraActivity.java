/*
 * Shows a live camera preview under a mask image and returns one saved photo's path to the
 * activity that started it. The preview starts only once both the camera (opened in onResume) and
 * the drawing surface (surfaceCreated) exist, so whichever of the two arrives second calls
 * startPreview. The shutter takes a JPEG, savePhoto writes it to app storage, and the activity
 * finishes with RESULT_OK and the file path. onPause releases the camera, so it is opened again on
 * every resume.
 */
package com.cn.elvaren.custom_camera;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 拍照页：相机预览，上面盖一层证件蒙版，点击快门保存照片并把路径返回给调用方
 */
public class CameraActivity extends FaskClickActivity implements SurfaceHolder.Callback {

    /**
     * 蒙版类型
     */
    public enum MongolianLayerType {
        IDCARD_POSITIVE //身份证正面
    }

    private static final String KEY_LAYER_TYPE = "layer_type";
    private Camera mCamera;
    private SurfaceHolder mHolder;
    private View mShutter;

    /**
     * Callers get the path back in their onActivityResult under this requestCode; the enum travels
     * as a Serializable extra.
     */
    public static void startMe(Activity activity, int requestCode, MongolianLayerType type) {
        Intent intent = new Intent(activity, CameraActivity.class);
        intent.putExtra(KEY_LAYER_TYPE, type);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        ((SurfaceView) findViewById(R.id.camera_surface)).getHolder().addCallback(this);
        // Enum constants are singletons, so the deserialized extra can be compared with ==;
        // without the extra no mask image is set.
        if (getIntent().getSerializableExtra(KEY_LAYER_TYPE) == MongolianLayerType.IDCARD_POSITIVE) {
            ((ImageView) findViewById(R.id.camera_mask)).setImageResource(R.drawable.camera_idcard_positive);
        }
        mShutter = findViewById(R.id.camera_shutter);
        mShutter.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Camera.open throws a RuntimeException when the camera is busy or permission is
            // missing; that is caught below, mCamera stays null and the shutter then does nothing.
            mCamera = Camera.open();
            // If the surface already exists, surfaceCreated will not run again to start the
            // preview, so it starts here.
            if (mHolder != null) {
                startPreview();
            }
        } catch (RuntimeException e) {
            Log.e("kai", "open camera failed", e);
            Toast.makeText(this, getString(R.string.permission_camra), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mCamera != null) {
            // Releasing frees the camera for other apps; nulling it makes onSingleClick ignore the
            // shutter and lets onResume open a fresh one.
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    private void startPreview() {
        try {
            // A failure here is only logged; the activity stays open.
            mCamera.setPreviewDisplay(mHolder);
            mCamera.startPreview();
        } catch (Exception e) {
            Log.e("kai", "start preview failed", e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Kept for onResume, which binds a reopened camera to this surface.
        mHolder = holder;
        if (mCamera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared so onResume does not bind a reopened camera to a surface that is gone.
        mHolder = null;
    }

    @Override
    protected void onSingleClick(View v) {
        if (v.getId() == R.id.camera_shutter && mCamera != null) {
            // Stays disabled until the photo is saved or saving fails, so a second tap cannot call
            // takePicture while one is in progress.
            mShutter.setEnabled(false);
            LoadingUtil.getLoadingUtil().startLoading(this);
            // The third callback of takePicture receives the JPEG-encoded image, so data is
            // written to disk as is.
            mCamera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    savePhoto(data);
                }
            });
        }
    }

    @Override
    protected void onFastClick(View v) {
    }

    private void savePhoto(byte[] data) {
        File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // getExternalFilesDir returns null when shared storage is unavailable, so the file falls
        // back to internal app storage; the current milliseconds give each shot its own name after
        // the idcard_ prefix.
        File file = new File(dir != null ? dir : getFilesDir(), "idcard_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream fos = new FileOutputStream(file)) {
            if (data != null) {
                fos.write(data);
            }
        } catch (Exception e) {
            Log.e("kai", "save photo failed", e);
            // On failure the loading dialog closes and the shutter works again, so the user can
            // retry; no result is set.
            LoadingUtil.getLoadingUtil().cancelProgressDialog();
            mShutter.setEnabled(true);
            return;
        }
        LoadingUtil.getLoadingUtil().cancelProgressDialog();
        Intent intent = new Intent();
        // The path is absolute, so the caller can open the file directly.
        intent.putExtra(CustomCameraPlugin.KEY_IMAGE_PATH, file.getAbsolutePath());
        setResult(RESULT_OK, intent);
        finish();
    }
}
