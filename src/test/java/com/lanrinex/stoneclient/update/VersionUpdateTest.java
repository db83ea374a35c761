package com.lanrinex.stoneclient.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.lanrinex.stoneclient.Harness;
import com.lanrinex.stoneclient.RespackManager;
import com.lanrinex.stoneclient.StartStoneClient;
import com.lanrinex.stoneclient.sp.core.GameSP;
import com.lanrinex.stoneclient.sp.core.ServiceProvider;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * The version server (ver-cn.example, which the test JVM's hosts file puts on 127.0.0.1), with the
 * key that the build makes and the test JVM holds and trusts.
 */
public class VersionUpdateTest extends Harness {

    private static final String PACKAGE_URL = "https://ver-cn.example/stoneclient-2.0.apk";
    /**
     * All zeros; only its length matters, and the downloaded file is later checked to be exactly
     * this long.
     */
    private static final byte[] PACKAGE = new byte[300000];

    private HttpsServer server;
    /**
     * Volatile because the test thread writes these and the server's handler thread reads them,
     * while query goes the other way.
     */
    private volatile int status = 200;
    private volatile int packageStatus = 200;
    private volatile String answer = "";
    private volatile String query;

    @Before
    public void serve() throws Exception {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        // The server presents the key held by the JVM's default SSL context, which the class
        // comment says the client trusts.
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", exchange -> {
            // Only non-download requests set query, so a package download never overwrites the
            // recorded version query.
            boolean download = exchange.getRequestURI().getPath().endsWith(".apk");
            if (!download) {
                query = exchange.getRequestURI().getRawQuery();
            }
            byte[] body = download ? PACKAGE : answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(download ? packageStatus : status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * Builds the version answer with the given version and boForce flag. fullPackage points back
     * at this server's package.
     */
    private static String version(String version, String force) {
        return "{\"version\":\"" + version + "\",\"boForce\":\"" + force + "\",\"releaseDate\":\"2026-12-01\","
                + "\"tinyPackage\":\"\",\"fullPackage\":\"" + PACKAGE_URL + "\"}";
    }

    /**
     * Shows UpdateDialog directly, skipping the version check, and returns the latest dialog
     * shown.
     */
    private Dialog showUpdate(boolean force) {
        launch();
        new UpdateDialog(activity, PACKAGE_URL, force).show();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Gives null when no view shows the text, which lets a test wait for a label to appear.
     */
    private static TextView text(Dialog dialog, String text) {
        return (TextView) findText(dialog.getWindow().getDecorView(), text);
    }

    @Test
    public void anotherVersionOpensTheForcedUpdateDialog() {
        answer = version("2.0", "1");
        launchRunning();
        // The app reports version 1.0 with an empty channel; answering 2.0 with boForce "1" is
        // expected to show the forced dialog with both buttons.
        assertEquals("package=com.lanrinex.stoneclient&ver=1.0&channel=", query);
        assertTrue(UpdateDialog.dialogIsShow);
        assertNotNull(text(latestDialog(), "退出游戏"));
        assertNotNull(text(latestDialog(), "立即更新"));
    }

    @Test
    public void answersThatLeaveTheGameAlone() {
        launch();
        // None of these may open the dialog: the same version, version "0", a 500 status even with
        // 2.0, and an answer that is not JSON. So a version that merely differs is not enough.
        String[][] answers = {{"200", version("1.0", "0")}, {"200", version("0", "0")},
                {"500", version("2.0", "0")}, {"200", "not json"}};
        for (String[] each : answers) {
            status = Integer.parseInt(each[0]);
            answer = each[1];
            VersionUpdate update = new VersionUpdate(activity, new RespackManager(activity), new VersionUpdateView(activity));
            update.setGidType(activity.m_GidType);
            // Runs the check on this thread; idle() then lets any dialog it posts show before the
            // assertion.
            update.run();
            idle();
            assertFalse(each[1], UpdateDialog.dialogIsShow);
        }
    }

    @Test
    public void updateNowDownloadsThePackageAndStartsTheInstaller() {
        Dialog dialog = showUpdate(false);
        text(dialog, "立即更新").performClick();
        // idleUntil(() -> false) keeps pumping the looper until the download ends the process,
        // which expectExit catches. The label must then read 100% and an installer intent must
        // point at files/tmp.apk.
        expectExit(() -> StartStoneClient.idleUntil(() -> false));
        assertEquals("下载中...100%", text(dialog, "下载中").getText().toString());
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(new File(activity.getFilesDir(), "tmp.apk").getPath(), install.getData().getPath());
        assertEquals(PACKAGE.length, new File(install.getData().getPath()).length());
    }

    @Test
    public void aFailedDownloadOffersTheButtonsAgain() {
        // A 302 for the package makes the download fail, so the dialog shows its failure label and
        // the update button again, and no installer starts.
        packageStatus = 302;
        Dialog dialog = showUpdate(false);
        text(dialog, "立即更新").performClick();
        StartStoneClient.idleUntil(() -> text(dialog, "下载失败") != null);
        assertTrue(text(dialog, "立即更新").isShown());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void laterClosesAndLoginWaitsWhileTheDialogShows() {
        Dialog dialog = showUpdate(false);
        ServiceProvider sp = GameSP.initialize("mjapan");
        sp.handleGameMessage(ServiceProvider.CM_LOGIN, "");
        idle();
        // While the update dialog shows, a login message must not reach the native side (1001).
        // After the dialog is closed with its other button, the same message goes through.
        assertFalse(StartStoneClient.logged("stoneClient", "sendGameMessage 1001"));
        text(dialog, "下次更新").performClick();
        assertFalse(dialog.isShowing());
        sp.handleGameMessage(ServiceProvider.CM_LOGIN, "");
        idle();
        assertTrue(StartStoneClient.logged("stoneClient", "sendGameMessage 1001"));
    }

    @Test
    public void forcedExitEndsTheProcess() {
        Dialog dialog = showUpdate(true);
        expectExit(() -> text(dialog, "退出游戏").performClick());
    }

    @Test
    public void installApkStartsTheInstaller() {
        launch();
        VersionUpdate.installAPK(activity, "/sdcard/new.apk");
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("file:///sdcard/new.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void theViewShowsADownloadInTheRegionsWords() {
        launch();
        VersionUpdateView view = new VersionUpdateView(activity);
        view.setGidType(activity.m_GidType);
        // 200 of 400 bytes is 50%, shown both in the jp_JP wording and as the ProgressDialog's
        // progress.
        view.onDownloadStart(PACKAGE_URL, 400);
        view.onDownloadProgress(PACKAGE_URL, 200, 400);
        assertEquals("ゲーム更新 | ダウンロード中...50%", dialogText());
        assertEquals(50, ((android.app.ProgressDialog) latestDialog()).getProgress());
        view.onDownloadComplete(PACKAGE_URL, "/sdcard/new.apk");
        assertEquals("ゲーム更新 | ダウンロード完了", dialogText());
    }
}
