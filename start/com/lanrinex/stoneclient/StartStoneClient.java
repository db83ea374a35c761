/*
 * The start: MainActivity has no start outside Android, so this launches it in Robolectric, its
 * host here, and does the host's part and no more: Android's (the launch, the user's answer to
 * the permission dialog) and the native game's (GameSP.initialize with the manifest's spid, then
 * a CM_LOGIN message). It prints what showed and what reached the native side.
 * Run from the project's root: mvn -q test -Dtest=StartStoneClient
 */
package com.lanrinex.stoneclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import com.lanrinex.stoneclient.sp.core.GameSP;
import com.lanrinex.stoneclient.sp.core.ServiceProvider;

import java.io.File;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(StartStoneClient.Host.class)
public class StartStoneClient {

    /**
     * Robolectric as the program's host: org.apache.http comes whole from httpclient, not partly
     * from android-all's older classes, with which httpclient can't open https.
     */
    public static class Host extends RobolectricTestRunner {
        public Host(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquirePackage("org.apache.http").build();
        }
    }

    private int dialogsShown = 0;
    private int nativeLines = 0;

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        report();

        // The user answers OK, then grants what Android asks for.
        click(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
        idleUntil(() -> logged("VersionUpdate", "已是最新版本") || logged("VersionUpdate", "发现新版本"));
        report();
        String disk = new RespackManager(activity).getReadOnlyDiskInstallLocation();
        System.out.println("read-only disk: " + disk + " (" + new File(disk).length() + " bytes), "
                + disk + ".crc (" + new File(disk + ".crc").length() + " bytes)");

        // The native game's part.
        String spid = activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
                PackageManager.GET_META_DATA).metaData.getString("spid");
        ServiceProvider sp = GameSP.initialize(spid);
        sp.handleGameMessage(ServiceProvider.CM_LOGIN, "");
        idleUntil(() -> logged("stoneClient", "sendGameMessage " + ServiceProvider.JM_LOGIN));
        report();
    }

    /** Prints the dialogs shown and the native side's lines since the last report. */
    private void report() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (; dialogsShown < dialogs.size(); ++dialogsShown) {
            System.out.println("dialog: " + dialogText(dialogs.get(dialogsShown)));
        }
        List<ShadowLog.LogItem> lines = ShadowLog.getLogsForTag("stoneClient");
        for (; nativeLines < lines.size(); ++nativeLines) {
            System.out.println("native: " + lines.get(nativeLines).msg);
        }
    }

    /** Presses a dialog's button, as a user does. */
    public static void click(Dialog dialog, int which) {
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which)
                : ((android.support.v7.app.AlertDialog) dialog).getButton(which)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The title and the message of a dialog, "title | message". */
    public static String dialogText(Dialog dialog) {
        if (dialog instanceof AlertDialog) {
            return shadowOf((AlertDialog) dialog).getTitle() + " | " + shadowOf((AlertDialog) dialog).getMessage();
        }
        TextView title = dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        TextView message = dialog.findViewById(android.R.id.message);
        return title.getText() + " | " + message.getText();
    }

    public static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** Runs the UI thread's work until the condition holds; ten seconds at most. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.nanoTime() + 10000000000L;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.nanoTime() < end);
        throw new AssertionError("timed out");
    }
}
