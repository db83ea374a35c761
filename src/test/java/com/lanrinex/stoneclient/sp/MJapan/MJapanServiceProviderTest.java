/*
 * Tests the service provider that GameSP.initialize builds for this region on a launched activity.
 * Game messages go in through handleGameMessage as slash-separated fields. The tests then read
 * what reached the SDK from its log tag, where each call is a name followed by a JSON object. What
 * went back to the game is read from the client's sendGameMessage lines.
 */
package com.lanrinex.stoneclient.sp.MJapan;

import static com.lanrinex.stoneclient.sp.core.ServiceProvider.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.lanrinex.stoneclient.Harness;
import com.lanrinex.stoneclient.sp.core.GameSP;
import com.lanrinex.stoneclient.sp.core.ServiceProvider;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class MJapanServiceProviderTest extends Harness {

    private ServiceProvider start() {
        launch();
        return GameSP.initialize("mjapan");
    }

    /** What the SDK was handed under that name, in order. */
    private static List<JSONObject> handed(String call) throws Exception {
        // The trailing space stops one call name from matching a longer name that starts the same
        // way.
        List<JSONObject> objects = new ArrayList<>();
        for (String line : logs("YooGameSDK")) {
            if (line.startsWith(call + " ")) {
                objects.add(new JSONObject(line.substring(call.length() + 1)));
            }
        }
        return objects;
    }

    @Test
    public void loginSendsTheUidAndLogoutComesBackFromTheSdk() throws Exception {
        ServiceProvider sp = start();
        sp.handleGameMessage(CM_LOGIN, "");
        String uid = "";
        for (String line : logs("YooGameSDK")) {
            // Keeps the last login uid the SDK logged, which must be the one sent back to the game
            // as message 1001.
            uid = line.startsWith("wdLogin ") ? line.substring(8) : uid;
        }
        assertTrue(logs("stoneClient").contains("sendGameMessage 1001 " + uid));
        // Login also submits a report of type 1.
        assertEquals("1", handed("wdSubmitExtraData").get(0).getString("type"));

        sp.handleGameMessage(CM_LOGOUT, "12/session/x");
        assertTrue(logs("YooGameSDK").contains("wdLogout"));
        List<String> lines = logs("stoneClient");
        // Logout's last line is 1002 with an empty payload.
        assertEquals("sendGameMessage 1002 ", lines.get(lines.size() - 1));
    }

    @Test
    public void roleEventsSendReportsWithTheCachedRole() throws Exception {
        ServiceProvider sp = start();
        sp.handleGameMessage(CM_USER_CREATE_CHAR, "7/S7/Hero/r1/1/1700000000");
        sp.handleGameMessage(CM_USER_ENTER_GAME, "7/S7/Hero/r1/5/2/1700000001");
        sp.handleGameMessage(CM_CHAR_LEVEL_CHANGE, "7/6");
        // Destroy ends the process; before that it submits one more report and calls the SDK's
        // destroy hook, as checked below.
        expectExit(() -> controller.destroy());
        List<JSONObject> reports = handed("wdSubmitExtraData");
        // Report types 2 to 5 follow create, enter, level change and destroy. The level comes from
        // each message's field, and destroy reuses the last level, 6.
        String[][] expected = {{"2", "1"}, {"3", "5"}, {"4", "6"}, {"5", "6"}};
        assertEquals(expected.length, reports.size());
        for (int i = 0; i < expected.length; ++i) {
            JSONObject report = reports.get(i);
            assertEquals(expected[i][0], report.getString("type"));
            assertEquals(expected[i][1], report.getString("roleLevel"));
            // The level-change message carries only the server id and level, so the server name,
            // role id and role name come from the cached role. Pay level and extension stay empty.
            assertEquals("7|S7|r1|Hero||", report.getString("serverId") + "|" + report.getString("serverName")
                    + "|" + report.getString("roleId") + "|" + report.getString("roleName") + "|"
                    + report.getString("payLevel") + "|" + report.getString("extension"));
        }
        List<String> sdk = logs("YooGameSDK");
        assertEquals("onActivityDestroy", sdk.get(sdk.size() - 1));
    }

    @Test
    public void rechargePaysThroughTheSdkInYen() throws Exception {
        ServiceProvider sp = start();
        sp.handleGameMessage(CM_USER_ENTER_GAME, "7/S7/Hero/r1/5/2/1700000001");
        sp.handleGameMessage(CM_RECHARGE_GOOD, "7/p01|x|60/600.0/Gold/60 gold/Hero A/r1/S7/acc");
        // This product field has two parts instead of three, and no payment results from it.
        sp.handleGameMessage(CM_RECHARGE_GOOD, "7/p02|x/600.0/Gold/60 gold/Hero A/r1/S7/acc");
        List<JSONObject> payments = handed("wdPay");
        assertEquals(1, payments.size());
        JSONObject pay = payments.get(0);
        assertEquals("p01", pay.getString("productId"));
        assertEquals("600.0", pay.getString("price"));
        assertEquals("JPY", pay.getString("currencyType"));
        assertEquals("Gold", pay.getString("productName"));
        assertEquals("S7", pay.getString("serverName"));
        assertEquals("5", pay.getString("roleLevel"));
        // The extension joins the role name, with its space encoded as +, the whole product field,
        // its third part and the price.
        assertEquals("Hero+A,p01|x|60,60,600.0", pay.getString("extension"));
    }

    @Test
    public void lifecycleReachesTheSdk() {
        start();
        controller.pause().resume();
        List<String> sdk = logs("YooGameSDK");
        assertEquals("onActivityPause", sdk.get(sdk.size() - 2));
        assertEquals("onActivityResume", sdk.get(sdk.size() - 1));
        int bars = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        // After resume, the window hides the status and navigation bars in sticky immersive mode.
        assertEquals(bars, activity.getWindow().getDecorView().getSystemUiVisibility() & bars);

        Intent request = new Intent("pick");
        activity.startActivityForResult(request, 5);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        sdk = logs("YooGameSDK");
        assertEquals("onActivityResult 5 -1", sdk.get(sdk.size() - 2));
        // The result reaches the SDK with code 5 and RESULT_OK (-1), and the SDK logs that it did
        // not handle it.
        assertEquals("onActivityResult not handled by yoogameSDK.", sdk.get(sdk.size() - 1));
    }
}
