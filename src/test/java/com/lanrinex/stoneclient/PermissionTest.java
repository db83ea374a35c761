/*
 * Tests the permission flow when only the storage pair is already granted. An explanatory dialog
 * appears first, and its OK requests the two missing permissions with code 998. A refusal then
 * leads to one of two outcomes. If the system allows asking again, the request is repeated; if
 * not, a dialog either opens the app's settings page or just finishes. refuse sets up the refusal
 * that the last two tests share.
 */
package com.lanrinex.stoneclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class PermissionTest extends Harness {

    private static final int[] DENIED = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
    /**
     * The permissions from Harness.PERMISSIONS left ungranted, in the order the request must list
     * them.
     */
    private static final String[] MISSING = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO};

    /** Launches with the storage permissions granted, answers the first dialog and refuses. */
    private void refuse(boolean askable) {
        shadowOf(app()).grantPermissions(PERMISSIONS[0], PERMISSIONS[1]);
        for (String permission : MISSING) {
            // askable picks the dialog that follows a refusal: true gives the ask-again dialog,
            // false the settings dialog.
            shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(permission, askable);
        }
        launch();
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        // Both permissions are answered as denied, under the same code the activity sent.
        activity.onRequestPermissionsResult(998, MISSING, DENIED);
        idle();
    }

    @Test
    public void missingPermissionsAreAskedForAfterOK() {
        shadowOf(app()).grantPermissions(PERMISSIONS[0], PERMISSIONS[1]);
        launch();
        assertTrue(dialogText().startsWith("権限許可 | \n「放置エイジ」を正常にプレイ"));
        // Nothing is requested until the user accepts the first dialog.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(998, request.requestCode);
        assertArrayEquals(MISSING, request.requestedPermissions);

        // Other request codes and empty answers change nothing.
        activity.onRequestPermissionsResult(1, MISSING, new int[2]);
        activity.onRequestPermissionsResult(998, MISSING, new int[0]);
        idle();
        assertTrue(dialogText().startsWith("権限許可"));
    }

    @Test
    public void refusedButAskableAsksAgain() {
        refuse(true);
        assertEquals("確認 | \n「放置エイジ」をご利用いただくためには、権限の許可が必要です", dialogText());
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest again = shadowOf(activity).getLastRequestedPermission();
        // A new request object shows the permissions were asked for again, not left over from the
        // first request.
        assertNotSame(first, again);
        assertArrayEquals(MISSING, again.requestedPermissions);
    }

    @Test
    public void refusedForGoodOffersTheAppsSettingsOrFinishes() {
        refuse(false);
        assertEquals(" | \n権限は「設定」→「アプリ」→「放置エイジ」→「権限」から設定できます", dialogText());
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:com.lanrinex.stoneclient", settings.getDataString());
        assertTrue(activity.isFinishing());

        // refuse launches a fresh activity, so the second half starts over and this time takes the
        // negative answer.
        refuse(false);
        click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertNotEquals("android.settings.APPLICATION_DETAILS_SETTINGS",
                shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
    }
}
