/*
 * Hosts the file picker: two pages of file sources sit in a ViewPager and stay in step with a
 * spinner. A send button returns the chosen paths to the caller. Selections live in the static
 * listSelectedFiles. A local broadcast receiver replaces that list whenever a selection change is
 * announced, and then the size label and button text are refreshed. initData wires the toolbar,
 * mode and pages, then asks for the storage permissions and, on Android 11 and later, for
 * all-files access. Each grant path ends in updateAll, which clears the selection and rebuilds the
 * pages.
 */
package com.elrovex.choosefiles;

import android.Manifest;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.elrovex.choosefiles.base.BaseActivity;
import com.elrovex.choosefiles.model.ParamEntity;
import com.elrovex.choosefiles.utils.FileUtils;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class MainActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks {

    private ParamEntity mParamEntity;
    private ViewPager vpMain;
    private ImageView ivBack;
    private TextView tvCurSelecteds;
    private LinearLayout llSpanChoose;
    private Button btnSend;
    private FileSelectedBroadcastReceiver fileSelectedBroadcastReceiver;
    /**
     * Public and static, so every instance shares one list; initData, updateAll and onDestroy all
     * clear it, and the receiver callback may swap it for the list carried by a broadcast.
     */
    public static List<String> listSelectedFiles = new ArrayList<>();//当前选中的文件
    private List<Fragment> listMainFragments;
    private static final int RC_STORAGE_PERM = 123;
    private static final String[] PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private Spinner spFileFrom;
    private View viewSelectedAll;
    /**
     * Request code for the all-files access settings screen, matched in onActivityResult.
     */
    private final int REQUEST_PERMISSION11 = 50025;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the all-files screen result is checked for an actual grant; returning from the app
        // settings dialog rebuilds without checking.
        if (requestCode == REQUEST_PERMISSION11) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (Environment.isExternalStorageManager()) {
                    try {
                        updateAll();
                    } catch (Exception e) {
                    }
                }
            }
        } else if (requestCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE) {
            updateAll();
        }
    }

    @Override
    public int initView(Bundle savedInstanceState) {
        return R.layout.activity_main_file_choosefile;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // May be null when the caller passed no options; every later use checks for null and falls
        // back to defaults: the multi-select row is shown, the limit is 30 and the button text is
        // the default.
        mParamEntity = getIntent().getParcelableExtra("extra_options");
        if (listSelectedFiles != null) {
            listSelectedFiles.clear();
        } else {
            listSelectedFiles = new ArrayList<>();
        }

        llSpanChoose = findViewById(R.id.ll_span_choose);
        ivBack = findViewById(R.id.toolbar_back);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        tvCurSelecteds = findViewById(R.id.tv_cur_selecteds);
        btnSend = findViewById(R.id.btn_send);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sending with nothing selected is ignored; updataSelectedView also disables the
                // button in that state.
                if (listSelectedFiles == null || listSelectedFiles.size() <= 0) {
                    return;
                } else {
                    Intent intent = new Intent();
                    intent.putStringArrayListExtra("respond", (ArrayList<String>) listSelectedFiles);
                    // The paths go back under the "respond" key, with
                    // ChooseFilesModule.REQUEST_CODE passed as the result code.
                    setResult(ChooseFilesModule.REQUEST_CODE, intent);
                    finish();
                }
            }
        });
        if (mParamEntity != null) {
            // The row ll_span_choose is hidden only when options exist and multi-select mode is
            // off.
            if (!mParamEntity.isMutilyMode()) {
                llSpanChoose.setVisibility(View.GONE);
            } else {
                llSpanChoose.setVisibility(View.VISIBLE);
            }
        } else {
            llSpanChoose.setVisibility(View.VISIBLE);
        }
        // Runs before any broadcast can arrive, so the button starts disabled with a count of
        // zero.
        updataSelectedView();//默认更新一次视图view
        initReceiver();
        initViewPage();
        //获取读内部存储卡权限
        if (!EasyPermissions.hasPermissions(this, PERMISSIONS)) {
            Log.e(TAG, "无读取内部存储权限");
            //没有读内部存储卡权限，进行权限申请
            EasyPermissions.requestPermissions(this, getString(R.string.permission_storage), RC_STORAGE_PERM, PERMISSIONS);
        } else {
            Log.e(TAG, "有读取内部存储权限");
        }
        // Called whether or not the storage permissions are held; it returns at once below Android
        // 11 or when all-files access is already granted.
        checkAndroid11Permission();
    }

    private void updateAll() {//刷新列表
        if (listSelectedFiles != null) {
            listSelectedFiles.clear();
        } else {
            listSelectedFiles = new ArrayList<>();
        }
        updataSelectedView();//默认更新一次视图view
        // Calling this again does not register a second receiver, because initReceiver skips
        // registration once one exists; only the pages are rebuilt.
        initReceiver();
        initViewPage();
    }

    private void checkAndroid11Permission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return;

        }
        if (Environment.isExternalStorageManager()) {
            return;
        }
        try {
            //app-specific
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, REQUEST_PERMISSION11);
        } catch (Exception e) {
            //所有文件访问权限
            Intent intent = new Intent();
            intent.setAction(android.provider.Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
            startActivityForResult(intent, REQUEST_PERMISSION11);
        }
    }


    @Override
    protected void onDestroy() {
        // Unregisters the receiver and clears the shared static selection, so a later picker
        // instance does not start with these paths.
        if (fileSelectedBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(fileSelectedBroadcastReceiver);
            fileSelectedBroadcastReceiver = null;
        }
        if (listSelectedFiles != null) {
            listSelectedFiles.clear();
        }
        super.onDestroy();
    }

    private void initReceiver() {
        if (fileSelectedBroadcastReceiver == null) {
            fileSelectedBroadcastReceiver = new FileSelectedBroadcastReceiver();
            fileSelectedBroadcastReceiver.setOnDataChangedListener(new FileSelectedBroadcastReceiver.OnDataChangedListener() {
                @Override
                public void onDataChanged(List<String> listSelectedFiles) {
                    if (listSelectedFiles != null) {
                        // A null list from the broadcast keeps the current selection but still
                        // refreshes the view.
                        MainActivity.listSelectedFiles = listSelectedFiles;
                    }
                    updataSelectedView();
                }
            });
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("receiver_action_data_callback");
            LocalBroadcastManager.getInstance(this).registerReceiver(fileSelectedBroadcastReceiver, intentFilter);
        }
    }

    private void updataSelectedView() {
        if (listSelectedFiles != null) {
            tvCurSelecteds.setText(FileUtils.getReadableFileSizeOneDecimal(FileUtils.getTotalFileSize()));
            if (listSelectedFiles.size() > 0) {
                btnSend.setEnabled(true);
                // Example: with no options and three files selected, the text is 发送（3/30）; with
                // maxNum 5 and btnText "Upload" it becomes Upload（3/5）. A maxNum of zero or below
                // falls back to 30.
                int maxcount = mParamEntity != null && mParamEntity.getMaxNum() > 0 ? mParamEntity.getMaxNum() : 30;
                String btnText = "发送（";
                if (mParamEntity != null && !TextUtils.isEmpty(mParamEntity.getBtnText())) {
                    btnText = mParamEntity.getBtnText() + "（";
                }
                btnSend.setText(btnText + listSelectedFiles.size() + "/" + maxcount + "）");
            } else {
                // Builds the same text for an empty selection, for example 发送（0/30）, and leaves
                // the button disabled.
                btnSend.setText((mParamEntity != null && !TextUtils.isEmpty(mParamEntity.getBtnText()) ? mParamEntity.getBtnText() + "（" : "发送（") + listSelectedFiles.size() + "/" + (mParamEntity != null && mParamEntity.getMaxNum() > 0 ? mParamEntity.getMaxNum() : 30) + "）");
                btnSend.setEnabled(false);
            }
        }
    }

    private void initViewPage() {
        vpMain = findViewById(R.id.vp_main);
        spFileFrom = findViewById(R.id.sp_file_from);
        viewSelectedAll = findViewById(R.id.ib_selected_all);
        // Each rebuild makes fresh fragments and a fresh adapter; page 0 is CommonUseFragment and
        // page 1 is InnerSdcardFragment, matching spinner positions 0 and 1.
        if (listMainFragments != null) {
            listMainFragments.clear();
        }
        listMainFragments = new ArrayList<>();
        listMainFragments.add(CommonUseFragment.newInstance());
        listMainFragments.add(InnerSdcardFragment.newInstance());
        AdapterVpMain adapterVpMain = new AdapterVpMain(this.getSupportFragmentManager(), listMainFragments);
        vpMain.setAdapter(adapterVpMain);
        // A rebuild replaces the listener added by the one before.
        vpMain.clearOnPageChangeListeners();
        vpMain.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // Nothing on the page now shown has been chosen by the select-all icon.
                setSelectedAllStatus(0);
                if (i == 0) {
                    spFileFrom.setSelection(0);
                } else if (i == 1) {
                    spFileFrom.setSelection(1);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        // The spinner position is used directly as the page index, so the spinner entries must
        // follow the fragment order.
        spFileFrom.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                vpMain.setCurrentItem(i, true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        viewSelectedAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view's tag holds the state, "0" for none and "1" for all; it is flipped
                // first, and then the new state is passed to the current page's selectAll.
                if (viewSelectedAll.getTag().equals("0")) {
                    setSelectedAllStatus(1);
                } else {
                    setSelectedAllStatus(0);
                }
                ((CommonUseFragment) listMainFragments.get(vpMain.getCurrentItem())).selectAll("1".equals(viewSelectedAll.getTag()));
            }
        });
    }

    /**
     * Keeps the tag and the icon in step; any status other than 0 means all selected.
     */
    public void setSelectedAllStatus(int status) {//修改状态
        if (status == 0) {
            viewSelectedAll.setTag("0");
            viewSelectedAll.setBackground(getResources().getDrawable(R.mipmap.icon_selected_none));
        } else {
            viewSelectedAll.setTag("1");
            viewSelectedAll.setBackground(getResources().getDrawable(R.mipmap.icon_selected_all));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        Log.d(TAG, "onPermissionsGranted:" + requestCode + ":" + perms.size());
        //获取读取权限成功，刷新UI
        updateAll();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        Log.d(TAG, "onPermissionsDenied:" + requestCode + ":" + perms.size());
        // Only a permanent denial opens the settings dialog; its return arrives in
        // onActivityResult with DEFAULT_SETTINGS_REQ_CODE and triggers updateAll.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }
}
