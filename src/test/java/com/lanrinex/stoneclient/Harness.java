/*
 * Base class for the app's Robolectric tests. Before each test it clears static state that
 * outlives an activity and installs a security manager that turns any process exit into an
 * exception; after the test it removes that manager. Subclasses start MainActivity through launch
 * or launchRunning, which keep the controller and activity in fields. They then drive and inspect
 * the activity through the shared log, dialog and view helpers, which hand the waiting and dialog
 * reading to StartStoneClient.
 */
package com.lanrinex.stoneclient;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanrinex.stoneclient.sp.core.GameSP;
import com.lanrinex.stoneclient.update.UpdateDialog;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** What the tests share: the launch as Android makes it, the user's answers, a trapped exit. */
@RunWith(StartStoneClient.Host.class)
public abstract class Harness {

    /**
     * The runtime permissions the activity asks for. launchRunning grants all of them, and tests
     * treat the first two as the storage pair.
     */
    public static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.RECORD_AUDIO};

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void resetProgramState() {
        // These statics survive between tests in the same JVM. Without this reset, a previous
        // launch would leak its singleton, service provider or dialog flag into the next test.
        MainActivity.singleton = null;
        GameSP.sp = null;
        UpdateDialog.dialogIsShow = false;
        // An exit fails the test, unless expectExit expects it.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new ExitTrapped();
            }
        });
    }

    @After
    public void allowExit() {
        System.setSecurityManager(null);
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected MainActivity launch() {
        // setup() takes the activity through create, start, resume and visible, so onCreate has
        // already run when this returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return activity = controller.get();
    }

    /** Launches with every permission granted; waits until its version check has answered. */
    protected MainActivity launchRunning() {
        shadowOf(app()).grantPermissions(PERMISSIONS);
        // Cleared so that the wait below only sees log lines from this launch.
        ShadowLog.clear();
        launch();
        // Returns once the version check has logged its up-to-date line or an update dialog has
        // been flagged.
        StartStoneClient.idleUntil(() -> StartStoneClient.logged("VersionUpdate", "已是最新版本")
                || UpdateDialog.dialogIsShow);
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static List<String> logs(String tag) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            lines.add(item.msg);
        }
        return lines;
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected static String dialogText() {
        return StartStoneClient.dialogText(latestDialog());
    }

    protected static void click(Dialog dialog, int which) {
        StartStoneClient.click(dialog, which);
    }

    protected static View findText(View view, String text) {
        // Uses startsWith rather than equals, so a caller can match a label by its beginning.
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); ++i) {
            View found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static class ExitTrapped extends SecurityException {
    }

    /** Runs the action, which must end the process: the exit is trapped. */
    protected static void expectExit(Runnable action) {
        try {
            action.run();
            idle();
            // fail throws an AssertionError, which is not a RuntimeException, so it passes the
            // catch below.
            fail("the process did not end");
        } catch (RuntimeException e) {
            Throwable cause = e;
            // The trapped exit can arrive wrapped in another exception, so the cause chain is
            // searched. A chain without it is rethrown unchanged.
            while (cause != null && !(cause instanceof ExitTrapped)) {
                cause = cause.getCause();
            }
            if (cause == null) {
                throw e;
            }
        }
    }
}
