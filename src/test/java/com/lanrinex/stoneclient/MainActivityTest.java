/*
 * Tests MainActivity's start-up and its ways of ending under Robolectric. It checks the parameters
 * logged for the native side at launch and the order of disk install, engine start and version
 * check once permissions are answered. It also covers the error dialog that ends the process, the
 * back key with and without the engine running, and UIThreadSynter's hand-off to the UI thread.
 * Each test starts from Harness's launch or launchRunning and reads results from the log, the
 * shown dialogs and the activity's fields.
 */
package com.lanrinex.stoneclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.lanrinex.sg2d.android.GLESView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

public class MainActivityTest extends Harness {

    @Test
    public void launchSendsTheManifestSettingsToTheNativeSide() {
        launch();
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // The disk location depends on storage state, so the test asks RespackManager for it
        // instead of fixing it in the expected list.
        String disk = new RespackManager(activity).getReadOnlyDiskInstallLocation();
        List<String> params = new ArrayList<>();
        for (String param : new String[] {"readOnlyDisk=" + disk, "language=jp-JP",
                "resourceURL=http://res-jp.example/stoneclient/", "resourceBackupURL=http://res-jp-backup.example/stoneclient/",
                "serverListFile=serverlist_jp.txt", "spid=mjapan", "rechargeid=mjapan", "spLogo=splogo_mjapan.png",
                "verName=1.0"}) {
            // Each setting is logged as its own line under the client's tag, in this order.
            params.add("applicationSetParam " + param);
        }
        assertEquals(params, logs("stoneClient"));
        assertFalse(GLESView.UseAndroidEdit);
        assertEquals(MainActivity.GidType.jp_JP, activity.m_GidType);
        assertSame(activity, MainActivity.singleton);
    }

    @Test
    public void startUpChainRunsTheDiskThenTheEngineThenTheVersionCheck() {
        launch();
        assertFalse(StartStoneClient.logged("SG2DActivity", "engine start-up"));
        // An all-zero result array grants every permission, because PERMISSION_GRANTED is 0. The
        // code 998 matches the request PermissionTest checks.
        activity.onRequestPermissionsResult(998, PERMISSIONS, new int[PERMISSIONS.length]);
        StartStoneClient.idleUntil(() -> StartStoneClient.logged("VersionUpdate", "已是最新版本"));
        List<String> steps = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Keeps only the engine start line and the version request line, whose tags must come
            // in that order.
            if (item.msg.equals("engine start-up") || item.msg.startsWith("请求版本信息")) {
                steps.add(item.tag);
            }
        }
        assertEquals(Arrays.asList("SG2DActivity", "VersionUpdate"), steps);
        // The install writes a .crc file beside the disk, which later installs compare.
        assertTrue(new File(new RespackManager(activity).getReadOnlyDiskInstallLocation() + ".crc").exists());
        assertEquals("インストール中 | 只今インストールしております、少々お待ちください",
                StartStoneClient.dialogText(ShadowDialog.getShownDialogs().get(1)));

        // The next launch keeps the extracted disk.
        launchRunning();
        // The total is still two, so the second launch showed no install dialog; it reused the
        // disk extracted the first time.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void aStepsErrorShowsTheErrorDialogThatEndsTheProcess() {
        launch();
        // Extraction fails where a folder stands in the disk's place.
        assertTrue(new File(new RespackManager(activity).getReadOnlyDiskInstallLocation()).mkdirs());
        activity.onRequestPermissionsResult(998, PERMISSIONS, new int[PERMISSIONS.length]);
        StartStoneClient.idleUntil(() -> dialogText().startsWith("InstallRes"));
        assertEquals("InstallRes | 资源包安装失败！！！", dialogText());
        assertFalse(StartStoneClient.logged("SG2DActivity", "engine start-up"));
        expectExit(() -> click(latestDialog(), DialogInterface.BUTTON_POSITIVE));
    }

    @Test
    public void reportErrorShowsTheRegionsConfirmWordAndEndsTheProcess() {
        launch();
        activity.reportError("Title", "Content");
        assertEquals("Title | Content", dialogText());
        assertEquals("确定", ((android.app.AlertDialog) latestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        expectExit(() -> click(latestDialog(), DialogInterface.BUTTON_POSITIVE));
        // getConfirmText reads m_GidType on each call, so setting the field is enough to switch
        // the word.
        activity.m_GidType = MainActivity.GidType.ko_KR;
        assertEquals("결정", activity.getConfirmText());
        activity.m_GidType = MainActivity.GidType.zh_TW;
        assertEquals("確定", activity.getConfirmText());
    }

    @Test
    public void backBeforeTheEngineRunsFinishes() {
        launch();
        activity.onBackPressed();
        // Before the engine has started, back just finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backWithTheEngineRunning() {
        launchRunning();
        int shown = ShadowDialog.getShownDialogs().size();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View glView = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Opens the keyboard over the engine's view so the test can see the first back close it.
        imm.showSoftInput(glView, 0);
        activity.onBackPressed();
        assertFalse(shadowOf(imm).isSoftInputVisible());
        // The first back only hides the keyboard and shows no quit dialog.
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        activity.onBackPressed();
        assertEquals("Quit | Sure to quit the game?", dialogText());
        // The negative answer keeps the game running. The positive answer below finishes it, and
        // destroy then exits.
        click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        expectExit(() -> controller.destroy());
    }

    @Test
    public void uiThreadSynterRunsOnTheUiThreadAndReturnsEvenIfItThrows() throws Exception {
        launch();
        List<Boolean> onUiThread = new ArrayList<>();
        Thread caller = new Thread(() -> new UIThreadSynter(activity).run(() -> {
            onUiThread.add(Looper.myLooper() == Looper.getMainLooper());
            throw new IllegalStateException("thrown on the UI thread");
        }));
        caller.start();
        // The exception thrown on the UI thread may surface here from the looper. It is expected,
        // and the caller is then given up to five seconds to end.
        try {
            StartStoneClient.idleUntil(() -> !caller.isAlive());
        } catch (IllegalStateException expected) {
            caller.join(5000);
        }
        // The caller has ended, so run returned even though its action threw.
        assertFalse(caller.isAlive());
        assertEquals(Arrays.asList(true), onUiThread);
    }
}
