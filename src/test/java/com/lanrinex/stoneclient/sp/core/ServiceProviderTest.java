/*
 * Tests ServiceProvider's message dispatch, the GameSP holder, the region-worded recharge dialogs,
 * the KeyCost table and the provider's helpers on a Robolectric activity from the Harness.
 * Recorder overrides the hooks so that each call appends one "hook arg/arg/..." string, and one
 * list comparison then checks both which hook a message reached and how its slash-separated data
 * was split and typed. A message sent from a thread other than the UI thread reaches its hook only
 * after the main looper is idled.
 */
package com.lanrinex.stoneclient.sp.core;

import static com.lanrinex.stoneclient.sp.core.ServiceProvider.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import com.lanrinex.stoneclient.Harness;
import com.lanrinex.stoneclient.MainActivity;
import com.lanrinex.stoneclient.StartStoneClient;
import com.lanrinex.stoneclient.sp.MJapan.MJapanServiceProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ServiceProviderTest extends Harness {

    /** Records each hook that a game message reaches. */
    private static class Recorder extends ServiceProvider {
        /**
         * One string per hook call, in arrival order; tests read the size or clear it between
         * cases.
         */
        final List<String> calls = new ArrayList<>();

        /**
         * Puts the first argument after a space and joins the rest with '/'. For example,
         * record("level", 1, 6) gives "level 1/6", which equals "level " plus the message data
         * "1/6", so the expected strings can be built from the data itself.
         */
        private void record(String hook, Object... args) {
            StringBuilder call = new StringBuilder(hook);
            for (int i = 0; i < args.length; ++i) {
                call.append(i == 0 ? " " : "/").append(args[i]);
            }
            calls.add(call.toString());
        }

        @Override public void login() { record("login"); }
        @Override public void logout(int serverId, String sessId, String sdkstr) { record("logout", serverId, sessId, sdkstr); }
        @Override public void showUserCenter() { record("userCenter"); }
        @Override public void showGameBBS() { record("bbs"); }
        @Override public void customExit() { record("customExit"); }
        @Override public void userEnterGame(int s, String sn, String rn, String ri, int lv, int vip, long t) { record("enter", s, sn, rn, ri, lv, vip, t); }
        @Override public void userCreateChar(int s, String sn, String rn, String ri, int lv, long t) { record("create", s, sn, rn, ri, lv, t); }
        @Override public void charLevelChange(int s, int lv) { record("level", s, lv); }
        @Override public void charVipLevelChange(int s, int vip) { record("vip", s, vip); }
        @Override public void acountLogin(String account, int type) { record("account", account, type); }
        /**
         * Also appends the base class's serverName and sAccount. The expected "recharge
         * 1/p|x|60/6.5/Gold/desc/u1/g1/S1/acc" therefore checks that these hold S1 and acc when
         * recharge runs, and that the float prints back as 6.5.
         */
        @Override public void recharge(int s, String g, float p, String n, String d, String u, String r) { record("recharge", s, g, p, n, d, u, r, serverName, sAccount); }
        @Override public void charLevelUp(String ri, String rn, int lv) { record("levelUp", ri, rn, lv); }
        @Override public void pushSwitch(int on) { record("push", on); }
        @Override public void rechargeSuccess(int type) { record("recharged", type); }
        @Override public void startDup(String u, String d) { record("dupStart", u, d); }
        @Override public void finishDup(String u, String d, int pass, int time) { record("dupFinish", u, d, pass, time); }
        @Override public void jpushLocalNotify(String time, String message) { record("notify", time, message); }
        @Override public void userRename(String name) { record("rename", name); }
        @Override protected void onRechangePanelOpen() { record("panelOpen"); }
        @Override protected void onRechangePanelClose() { record("panelClose"); }
        @Override protected void onNewGuideFinish() { record("guideFinish"); }
        @Override protected void onEnterGuild() { record("guild"); }
        @Override public void openWebUrl(String url) { record("web", url); }
    }

    /**
     * Initializes the Recorder directly with id "test", without GameSP.initialize, so GameSP.sp is
     * not touched.
     */
    private Recorder recorder() {
        launch();
        Recorder recorder = new Recorder();
        recorder.initialize("test", activity);
        return recorder;
    }

    @Test
    public void initializeKeepsOneMJapanProviderAndUninitializeTearsItDown() throws Exception {
        launch();
        ServiceProvider sp = GameSP.initialize("mjapan");
        assertTrue(sp instanceof MJapanServiceProvider);
        // A second initialize with the same id must hand back the same instance, not a new
        // provider.
        assertSame(sp, GameSP.initialize("mjapan"));
        assertEquals("mjapan", sp.getSPID());
        assertSame(activity, sp.getActivity());

        // uninitialize runs on its own thread, as from the game. idleUntil pumps the main looper
        // while waiting, so any work it posts to the UI thread can run before GameSP.sp is
        // checked.
        Thread game = new Thread(GameSP::uninitialize);
        game.start();
        StartStoneClient.idleUntil(() -> !game.isAlive());
        assertNull(GameSP.sp);
    }

    @Test
    public void aFailedInitializeShowsItsErrorAndEndsTheProcess() {
        // The activity is built but not created, so initialize fails. The expected result is null
        // plus an error dialog quoting the NullPointerException, and pressing its positive button
        // must end the process.
        MainActivity.singleton = Robolectric.buildActivity(MainActivity.class).get();
        assertNull(GameSP.initialize("mjapan"));
        assertTrue(dialogText().startsWith("错误 | 初始化运营商模块失败！\njava.lang.NullPointerException"));
        expectExit(() -> click(latestDialog(), DialogInterface.BUTTON_POSITIVE));
    }

    @Test
    public void gameMessagesReachTheirHooksOnTheUiThread() throws Exception {
        Recorder sp = recorder();
        Thread game = new Thread(() -> sp.handleGameMessage(CM_LOGIN, null));
        game.start();
        game.join();
        // After join the hook still has not run. It runs only at the idle() below, which is why
        // expected starts with "login".
        assertEquals(0, sp.calls.size());
        idle();
        // {id, hook, data, and what the hook is handed where that is not the data}
        Object[][] messages = {{CM_LOGIN, "login", null}, {CM_LOGOUT, "logout", "12/abc/x"},
                {CM_ENTER_USER_CENTER, "userCenter", null}, {CM_ENTER_GAME_BBS, "bbs", null},
                {CM_DO_CUSTOM_EXIT, "customExit", null}, {CM_USER_ENTER_GAME, "enter", "1/S1/Hero/r1/5/2/99"},
                {CM_USER_CREATE_CHAR, "create", "1/S1/Hero/r1/1/98"}, {CM_CHAR_LEVEL_CHANGE, "level", "1/6"},
                {CM_CHAR_VIP_LEVEL_CHANGE, "vip", "1/3"}, {CM_ACCOUNT_LOGIN, "account", "acc/2"},
                {CM_RECHARGE_GOOD, "recharge", "1/p|x|60/6.5/Gold/desc/u1/g1/S1/acc"},
                {CM_CHAR_LEVEL_UP, "levelUp", "r1/Hero/7"}, {CM_PUSHSWITCH, "push", "1"},
                {CM_RECHARGESUCCESS, "recharged", "2"}, {CM_DUP_START, "dupStart", "u1/d1"},
                {CM_DUP_FINISH, "dupFinish", "u1/d1/1/30"}, {CM_JPUSH_LOCALNOTIFY, "notify", "/soon/later"},
                {CM_USER_RENAME, "rename", "New/Name"}, {CM_OPEN_RECHANGE_PANEL, "panelOpen", null},
                {CM_CLOSE_RECHANGE_PANEL, "panelClose", null}, {CM_FINISH_NEW_GUIDE, "guideFinish", null},
                {CM_ENTER_GUILD, "guild", null}, {CM_OPEN_WEB_URL, "web", ""}};
        List<String> expected = new ArrayList<>(Arrays.asList("login"));
        // These messages are sent from the UI thread with no idle before the assertion, so each
        // must reach its hook at once.
        for (Object[] message : messages) {
            sp.handleGameMessage((Integer) message[0], (String) message[2]);
            // The expected string is the hook name, plus a space and the data when there is data.
            // For example, "New/Name" must arrive whole as "rename New/Name", and an empty URL
            // still gives "web ".
            expected.add(message.length > 3 ? (String) message[3]
                    : message[1] + (message[2] == null ? "" : " " + message[2]));
        }
        assertEquals(expected, sp.calls);

        // This id calls no hook. It sets the activity's m_GidType, with "3" giving ko_KR.
        sp.handleGameMessage(CM_INIT_GID_TYPE, "3");
        assertEquals(MainActivity.GidType.ko_KR, activity.m_GidType);
    }

    @Test
    public void emptyShortOrEmptyFieldDataIsDropped() {
        Recorder sp = recorder();
        // For each id, null, "", data one field short and data with an empty first field must all
        // be dropped, while the full data must call the hook exactly once.
        int[] ids = {CM_LOGOUT, CM_USER_ENTER_GAME, CM_USER_CREATE_CHAR,
                CM_CHAR_LEVEL_CHANGE, CM_CHAR_VIP_LEVEL_CHANGE,
                CM_ACCOUNT_LOGIN, CM_CHAR_LEVEL_UP, CM_DUP_START,
                CM_DUP_FINISH};
        String[] full = {"1/a/b", "1/S/R/r/5/2/9", "1/S/R/r/5/9", "1/6", "1/3", "acc/2", "r/R/7", "u/d", "u/d/1/3"};
        for (int i = 0; i < ids.length; ++i) {
            // Keeps everything from the first '/', so the first field is empty; for example,
            // "acc/2" becomes "/2". The line below cuts the last field instead, so "1/6" becomes
            // "1".
            String emptyField = full[i].substring(full[i].indexOf('/'));
            String shorter = full[i].substring(0, full[i].lastIndexOf('/'));
            for (String data : new String[] {null, "", shorter, emptyField}) {
                sp.handleGameMessage(ids[i], data);
            }
            assertEquals(full[i], 0, sp.calls.size());
            sp.handleGameMessage(ids[i], full[i]);
            assertEquals(full[i], 1, sp.calls.size());
            sp.calls.clear();
        }
        // Empty data calls no hook for these ids, and for CM_INIT_GID_TYPE it leaves m_GidType at
        // jp_JP.
        for (int id : new int[] {CM_PUSHSWITCH, CM_RECHARGESUCCESS,
                CM_USER_RENAME, CM_INIT_GID_TYPE}) {
            sp.handleGameMessage(id, "");
        }
        // Notify data without a '/' is dropped as well.
        sp.handleGameMessage(CM_JPUSH_LOCALNOTIFY, "only");
        assertEquals(0, sp.calls.size());
        assertEquals(MainActivity.GidType.jp_JP, activity.m_GidType);
    }

    @Test
    public void rechargeDialogsInTheRegionsWords() {
        launch();
        // The wording follows activity.m_GidType: jp_JP after launch gives the English text, with
        // the amount joined straight into it ("got60gold"), and zh_HK gives the Chinese text.
        ServiceProvider.onRechargeSuccess("60");
        assertEquals("recharge success | you got60gold", dialogText());
        ServiceProvider.onRechargeFail("timeout");
        assertEquals("recharge fail | Because of timeout,the recharge has cancel, please click the recharge"
                + " button again if you want to buy more", dialogText());
        activity.m_GidType = MainActivity.GidType.zh_HK;
        ServiceProvider.onRechargeSuccess("60");
        assertEquals("元寶充值完畢 | 您購買的60元寶正常放到您的帳號了", dialogText());
    }

    @Test
    public void customExitWebPageAndTheCustomExitSetting() {
        launch();
        ServiceProvider sp = GameSP.initialize("mjapan");
        sp.setupCustomExit();
        idle();
        // setupCustomExit is expected to send game message 1004 with true, which shows in the
        // stoneClient log after idle().
        assertTrue(logs("stoneClient").contains("sendGameMessage 1004 true"));
        sp.handleGameMessage(CM_OPEN_WEB_URL, "http://news.example/jp");
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://news.example/jp", web.getDataString());
        sp.handleGameMessage(CM_DO_CUSTOM_EXIT, "");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void keyCodesMapToThemselves() {
        // getKey is expected to throw for a code without a key rather than return a default.
        KeyCost keys = KeyCost.getInstance();
        assertEquals(KeyCost.KEY_A, keys.getKey(9010));
        assertEquals(KeyCost.KEY_START, keys.getKey(9024));
        try {
            keys.getKey(9018);
            fail();
        } catch (NullPointerException expected) {
            // codes 9018 to 9022 have no key
        }
    }

    @Test
    public void providerHelpers() throws Exception {
        ServiceProvider sp = recorder();
        int previous = -1;
        // Each uuid is 32 hex digits followed by one decimal digit that goes up by one per call
        // and wraps from 9 to 0. Eleven calls always cross the wrap, for example 8, 9, 0.
        for (int i = 0; i < 11; ++i) {
            String uuid = sp.genUUID();
            assertTrue(uuid, uuid.matches("[0-9a-f]{32}[0-9]"));
            int digit = uuid.charAt(32) - '0';
            assertTrue(previous < 0 || digit == (previous + 1) % 10);
            previous = digit;
        }
        // The canonical name of /proc/self is this process's pid. Its process name is expected to
        // start with java.home, and a pid with no process gives null.
        int pid = Integer.parseInt(new File("/proc/self").getCanonicalFile().getName());
        assertTrue(sp.getProcessName(pid).startsWith(System.getProperty("java.home")));
        assertNull(sp.getProcessName(Integer.MAX_VALUE));
        assertEquals("mjapan", sp.getMetaDataString("spid"));
        // A meta-data key that is absent gives "" rather than null.
        assertEquals("", sp.getMetaDataString("absent"));
    }
}
