/*
 * Drives the file chooser end to end under Robolectric. A host activity runs
 * ChooseFilesModule.chooseFiles with JSON options, and the MainActivity it starts is built from
 * the captured intent. Rows in that activity's pages are then clicked to check selection rules,
 * button labels, the size total, permissions and the paths returned to a RecordingCallback. setUp
 * fills the public Downloads folder with three files of 10, 20 and 30 bytes, and the count and
 * size assertions rely on those sizes. Selection is read from the static
 * MainActivity.listSelectedFiles, so each test checks it right after its own clicks.
 */
package com.elrovex.choosefiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.os.Process;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;
import com.taobao.weex.WXSDKInstance;

import host.HostActivity;
import host.RecordingCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChooseFilesModuleTest {
    private HostActivity host;
    private ChooseFilesModule module;
    /**
     * One callback serves every chooseFiles call in a test; results is its got list, so assertions
     * read exactly what the module delivered.
     */
    private final RecordingCallback callback = new RecordingCallback();
    private final List<Object> results = callback.got;
    /**
     * Set by open and kept, so chosenPathsReachTheCallback can hand the chooser's result back to
     * the host against the same intent.
     */
    private ShadowActivity.IntentForResult started;
    private File download;

    @Before
    public void setUp() throws IOException {
        // setup() takes the host through create, start and resume, so it can start activities for
        // result.
        host = Robolectric.buildActivity(HostActivity.class).setup().get();
        module = new ChooseFilesModule();
        // Both instance fields of the module point at one WXSDKInstance built on the host, so
        // either field gives the host as context.
        module.mUniSDKInstance = module.mWXSDKInstance = new WXSDKInstance(host);
        // The host holds the module; chosenPathsReachTheCallback relies on a result delivered to
        // the host reaching this module's callback.
        host.module = module;
        File root = Environment.getExternalStorageDirectory();
        // Rooting the public directories at external storage puts Downloads under the same root
        // the inner-storage page lists, which is why that page shows a Downloads row.
        ShadowEnvironment.setExternalStoragePublicDirectory(root.toPath());
        ShadowEnvironment.addExternalDir(root.getAbsolutePath());
        // Access is granted before the chooser opens; storagePermissionFlow revokes it to run the
        // request path.
        storageAccess(true);
        download = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Sizes of 10, 20 and 30 bytes give sums such as 10 + 20 = 30, which the label and maxSize
        // tests check.
        write(new File(download, "a.txt"), 10);
        write(new File(download, "b.pdf"), 20);
        write(new File(download, "c.mp4"), 30);
    }

    private void storageAccess(boolean allowed) {
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Sets both the all-files app op and the runtime read/write permissions together, so
        // access is either fully granted or fully refused, whichever check the chooser makes.
        shadowOf(host.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), host.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        if (allowed) {
            shadowOf(host.getApplication()).grantPermissions(permissions);
        } else {
            shadowOf(host.getApplication()).denyPermissions(permissions);
        }
    }

    private static void write(File file, int size) throws IOException {
        // Creates Downloads or any other parent first, because the stream constructor fails when
        // the folder is missing.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The bytes are all zero; only the length matters for the size assertions.
            out.write(new byte[size]);
        }
    }

    private static void idle() {
        // Runs everything posted to the paused main looper, such as work the chooser posts after a
        // click or on start.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MainActivity open(String options) {
        // Robolectric does not launch started activities on its own, so the for-result intent is
        // taken from the host's shadow and built into a real MainActivity.
        module.chooseFiles(JSON.parseObject(options), callback);
        started = shadowOf(host).getNextStartedActivityForResult();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started.intent).setup().get();
        // Lets posted work such as file listing finish before rows are read.
        idle();
        return main;
    }

    private static RecyclerView rows(MainActivity main, Class<?> page) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            // Matches the exact class, not subclasses, and skips fragments whose view has not been
            // created yet.
            if (fragment.getClass() == page && fragment.getView() != null) {
                RecyclerView rv = fragment.getView().findViewById(R.id.rv_files);
                // Without measure and layout the RecyclerView binds no view holders, and
                // findViewHolderForAdapterPosition would return null.
                layout(rv);
                return rv;
            }
        }
        throw new AssertionError("no page " + page);
    }

    private static void layout(RecyclerView rv) {
        // A zero measure spec is UNSPECIFIED; the fixed 1000 by 2000 layout then leaves room for
        // every row used here.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
    }

    private static void click(RecyclerView rv, int position) {
        // Fails with a NullPointerException if that position was not laid out, which is why
        // callers run layout again after the list changes.
        rv.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    private static String path(String name) {
        // Builds the same absolute Downloads path the chooser reports, for comparing selected
        // lists.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name).getAbsolutePath();
    }

    @Test
    public void chosenPathsReachTheCallback() {
        // maxNum 5 and btnText set the button label, so two picked rows show (2/5).
        MainActivity main = open("{\"mutilyMode\":true,\"maxNum\":5,\"btnText\":\"上传\"}");
        RecyclerView rv = rows(main, CommonUseFragment.class);
        click(rv, 0);
        click(rv, 1);
        Button send = main.findViewById(R.id.btn_send);
        assertEquals("上传（2/5）", send.getText().toString());
        // 10 bytes of a.txt plus 20 of b.pdf give the 30.0 B total.
        assertEquals("30.0 B", ((TextView) main.findViewById(R.id.tv_cur_selecteds)).getText().toString());
        send.performClick();
        // Hands MainActivity's result code and intent back to the host as a finished for-result
        // call, so the chosen paths reach the callback in click order.
        shadowOf(host).receiveResult(started.intent, shadowOf(main).getResultCode(), shadowOf(main).getResultIntent());
        assertEquals(Arrays.asList(path("a.txt"), path("b.pdf")), results.get(0));
    }

    @Test
    public void innerStorageGoesIntoFoldersAndBackUpWithSpinnerInStep() {
        MainActivity main = open("{\"mutilyMode\":true}");
        ViewPager pager = main.findViewById(R.id.vp_main);
        Spinner spinner = main.findViewById(R.id.sp_file_from);
        // Picking the second spinner entry moves the pager to page 1, and moving the pager back to
        // 0 later resets the spinner, so the two stay in step both ways.
        spinner.setSelection(1);
        idle();
        assertEquals(1, pager.getCurrentItem());
        RecyclerView rv = rows(main, InnerSdcardFragment.class);
        int downloadRow = -1;
        // Rows are found by their shown name rather than a fixed position; downloadRow stays -1 if
        // no name matches, and the click would then fail.
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            TextView name = rv.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.tv_name);
            if (name.getText().toString().equals(Environment.DIRECTORY_DOWNLOADS)) {
                downloadRow = i;
            }
        }
        click(rv, downloadRow);
        // Entering the folder replaces the adapter data, so layout runs again to bind the three
        // file rows.
        layout(rv);
        assertEquals(3, rv.getAdapter().getItemCount());
        TextView pathBar = ((View) rv.getParent()).findViewById(R.id.tv_path);
        assertTrue(pathBar.getText().toString().endsWith(download.getAbsolutePath()));
        // Clicking the path bar goes up one level, so the shown path no longer ends with
        // Downloads.
        pathBar.performClick();
        assertFalse(pathBar.getText().toString().endsWith(download.getAbsolutePath()));
        pager.setCurrentItem(0);
        idle();
        assertEquals(0, spinner.getSelectedItemPosition());
    }

    @Test
    public void singleModeKeepsOnePath() {
        MainActivity main = open("{\"mutilyMode\":false}");
        RecyclerView rv = rows(main, CommonUseFragment.class);
        click(rv, 0);
        click(rv, 1);
        // In single mode a second pick replaces the first instead of adding to it.
        assertEquals(Arrays.asList(path("b.pdf")), MainActivity.listSelectedFiles);
        // Clicking the selected row again clears it, and an empty selection disables the send
        // button.
        click(rv, 1);
        assertTrue(MainActivity.listSelectedFiles.isEmpty());
        assertFalse(main.findViewById(R.id.btn_send).isEnabled());
    }

    @Test
    public void multiModeStopsAtMaxCount() {
        MainActivity main = open("{\"mutilyMode\":true,\"maxNum\":2}");
        RecyclerView rv = rows(main, CommonUseFragment.class);
        click(rv, 0);
        click(rv, 1);
        // The third click is ignored once two files are chosen under maxNum 2.
        click(rv, 2);
        assertEquals(Arrays.asList(path("a.txt"), path("b.pdf")), MainActivity.listSelectedFiles);
        // Without btnText the label falls back to a default text but still shows count over
        // maximum.
        assertEquals("发送（2/2）", ((Button) main.findViewById(R.id.btn_send)).getText().toString());
    }

    @Test
    public void overMaxSizeIsUnselectedWithToast() {
        MainActivity main = open("{\"mutilyMode\":true,\"maxSize\":25}");
        RecyclerView rv = rows(main, CommonUseFragment.class);
        // Counts this process's open descriptors before 30 select and unselect cycles; the margin
        // of 15 allows some noise but not one leaked file per cycle.
        int descriptors = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 30; i++) {
            click(rv, 0);
            // Forces the rows to rebind between the two clicks of each cycle.
            rv.getAdapter().notifyDataSetChanged();
            layout(rv);
            click(rv, 0);
            layout(rv);
        }
        assertTrue("sizes read leave no file open", new File("/proc/self/fd").list().length < descriptors + 15);
        click(rv, 0);
        // With a.txt chosen, adding b.pdf would bring the total to 10 + 20 = 30, past maxSize 25,
        // so b.pdf is left out and the toast shows the limit as 25.0 B.
        click(rv, 1);
        assertEquals(Arrays.asList(path("a.txt")), MainActivity.listSelectedFiles);
        assertEquals(main.getString(R.string.lfile_OutMaxSize, "25.0 B"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void selectAllThenNoneOnTheShownPage() throws IOException {
        // A 5-byte file at the storage root lets the inner-storage page add exactly 5 bytes later.
        File rootFile = new File(Environment.getExternalStorageDirectory(), "r.txt");
        write(rootFile, 5);
        MainActivity main = open("{\"mutilyMode\":true,\"maxSize\":35}");
        View selectAll = main.findViewById(R.id.ib_selected_all);
        // Select-all on the shown common-use page stops before c.mp4, because 10 + 20 + 30 = 60
        // would pass maxSize 35.
        selectAll.performClick();
        idle();
        assertEquals(Arrays.asList(path("a.txt"), path("b.pdf")), MainActivity.listSelectedFiles);
        selectAll.performClick();
        idle();
        assertTrue(MainActivity.listSelectedFiles.isEmpty());
        // With nothing selected, send does not finish the activity.
        main.findViewById(R.id.btn_send).performClick();
        assertFalse(main.isFinishing());
        selectAll.performClick();
        ((ViewPager) main.findViewById(R.id.vp_main)).setCurrentItem(1);
        idle();
        // Switching pages resets the select-all tag to "0" but keeps the earlier picks, so the
        // next select-all on the inner page adds r.txt to them: 30 + 5 = 35, exactly the limit.
        assertEquals("0", selectAll.getTag());
        selectAll.performClick();
        idle();
        assertEquals(Arrays.asList(path("a.txt"), path("b.pdf"), rootFile.getAbsolutePath()), MainActivity.listSelectedFiles);
    }

    @Test
    public void videoThumbnailOpensThePreview() {
        MainActivity main = open("{\"mutilyMode\":true}");
        RecyclerView rv = rows(main, CommonUseFragment.class);
        // Clicks the icon inside row 2, which is c.mp4, so the chooser starts the preview activity
        // with that file.
        rv.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.iv_icon).performClick();
        Intent preview = shadowOf(main).getNextStartedActivity();
        VideoPreviewActivity activity = Robolectric.buildActivity(VideoPreviewActivity.class, preview).setup().get();
        VideoView video = activity.findViewById(R.id.vv_play);
        assertEquals(path("c.mp4"), shadowOf(video).getVideoPath());
    }

    @Test
    public void storagePermissionFlow() {
        storageAccess(false);
        MainActivity main = open("{\"mutilyMode\":true}");
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // -1 is PackageManager.PERMISSION_DENIED, given for both requested permissions.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{-1, -1});
        Intent settings = null;
        ShadowActivity.IntentForResult allFiles = null;
        // Drains every activity the chooser started for result after the refusal, keeping the last
        // all-files-access settings intent and the last AppSettingsDialogHolderActivity intent.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(main).getNextStartedActivityForResult()) != null; ) {
            allFiles = Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION.equals(next.intent.getAction()) ? next : allFiles;
            settings = next.intent.getComponent() != null && next.intent.getComponent().getClassName().endsWith("AppSettingsDialogHolderActivity") ? next.intent : settings;
        }
        assertTrue(settings != null);
        storageAccess(true);
        // -1 is Activity.RESULT_OK; once access is granted again, returning from the all-files
        // screen makes the chooser list the three Downloads files.
        shadowOf(main).receiveResult(allFiles.intent, -1, null);
        idle();
        assertEquals(3, rows(main, CommonUseFragment.class).getAdapter().getItemCount());
    }
}
