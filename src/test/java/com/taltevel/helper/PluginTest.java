/*
 * Tests the SDK plugin through the buttons of MainActivity and through PluginInterface, against a
 * local GameServer that each test starts on its own temporary folder. Server calls run on a
 * background thread and report back on the main looper, as HttpUtils.post does, so tests wait on
 * ShadowLog lines or listener results with TestSupport.waitFor, which idles that looper. Much of
 * the state is static (User, GlobalUtils, UnitySendMessage.GAMEOBJ) or sits in private fields
 * reached by reflection, and tests that change it restore it in finally blocks.
 */
package com.taltevel.helper;

import static com.taltevel.helper.TestSupport.click;
import static com.taltevel.helper.TestSupport.logged;
import static com.taltevel.helper.TestSupport.waitForLog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.sun.net.httpserver.HttpServer;
import com.taltevel.helper.base.UnitySendMessage;
import com.taltevel.helper.callback.AuthInfo;
import com.taltevel.helper.callback.InitInfo;
import com.taltevel.helper.model.EnterGameParams;
import com.taltevel.helper.model.PayParams;
import com.taltevel.helper.model.RoleUpdateParams;
import com.taltevel.helper.utils.User;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;

import gameserver.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {
    /**
     * A new root per test, so files written by one test are not served to another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // The server is stopped in tearDown with no delay, so the next test can bind the same port
        // again.
        server = GameServer.start(GameServer.PORT, folder.getRoot(), GlobalUtils.PAY_PUBLICKEY);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void press(String button) {
        click(activity.getWindow().getDecorView(), button);
    }

    /**
     * Looks only in the owner's own class, so a field declared in a superclass throws
     * NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * The uid is read from the mi_account preferences right after the click, then the test waits
     * up to ten seconds for the login line that names it.
     */
    private String login() throws Exception {
        press("login");
        String uid = activity.getSharedPreferences("mi_account", 0).getString("uid", null);
        waitForLog("Login OK " + uid);
        return uid;
    }

    @Test
    public void initReportsSuccessAndAsksForPhoneState() {
        // setUp has already created MainActivity, so the init success and the configured prepay
        // URL are in the log, and phone state was requested because it was not yet granted.
        assertTrue(logged("onInitSuccess: InitInfo{switchAccount=false, logout=true}"));
        assertTrue(logged("PREPAY_URL=http://127.0.0.1:18765/prepay"));
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // With the permission granted beforehand, a new MainActivity asks for nothing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        MainActivity granted = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(granted).getLastRequestedPermission());
    }

    @Test
    public void loginVerifiesTheSessionWithTheLoginServer() throws Exception {
        // Clearing channelUserId first shows that login sets it: the server gives a 12-character
        // id, and gameId and channelId come from the config.
        User.channelUserId = "";
        login();
        assertEquals(12, User.channelUserId.length());
        assertEquals("2476", User.gameId);
        assertEquals("101", User.channelId);

        // a game that logs in from its init-success callback gets the login result
        final PlatformState platform = new PlatformState();
        final AuthInfo[] auth = new AuthInfo[1];
        final Listener.LoginListener loginListener = new Listener.LoginListener() {
            public void onLoginSuccess(AuthInfo login) {
                auth[0] = login;
            }

            public void onloginFailed(String reason) {
            }

            public void onLoginCancel() {
            }
        };
        platform.init(activity, new Listener.InitListener() {
            public void onInitSuccess(InitInfo init) {
                platform.login(activity, loginListener);
            }

            public void onInitFailed(String reason) {
            }

            public void onSwitchAccountSuccess(AuthInfo authInfo) {
            }

            public void onSwitchAccountFailed(String reason) {
            }

            public void onLogoutSuccess() {
            }
        });
        // Login is called from inside onInitSuccess; the test passes only if that nested call
        // still delivers an AuthInfo within ten seconds.
        TestSupport.waitFor(() -> auth[0] != null);
    }

    @Test
    public void loginFailures() throws Exception {
        // Three login servers that must each end in the same failure line: a JSON reply with
        // ret_status 2, an HTML reply that is not JSON, and a path with no file.
        Files.writeString(new File(folder.getRoot(), "denied.json").toPath(), "{\"ret_status\":2}");
        Files.writeString(new File(folder.getRoot(), "page.html").toPath(), "<html></html>");
        String loginUrl = GlobalUtils.LOGIN_AUTH_URL;
        try {
            for (String url : new String[]{"http://127.0.0.1:18765/denied.json", "http://127.0.0.1:18765/page.html",
                    "http://127.0.0.1:18765/missing"}) {
                // The log is cleared for each URL so that each wait sees only the failure of that
                // attempt.
                ShadowLog.clear();
                GlobalUtils.LOGIN_AUTH_URL = url;
                press("login");
                waitForLog("Login Failed loginAuth  is fail");
            }
        } finally {
            // LOGIN_AUTH_URL is a static field, so it is restored in finally even when a wait
            // times out.
            GlobalUtils.LOGIN_AUTH_URL = loginUrl;
        }

        // Calls the private Mi login listener of PlatformState directly with result codes: -12
        // logs a cancel, -102 and -1 each log a failure, and -18006 logs no line containing Login.
        OnLoginProcessListener platform = (OnLoginProcessListener) field(PlatformState.getInstance(), "miLoginListener");
        platform.finishLoginProcess(-12, null);
        assertTrue(logged("Login Cancel"));
        platform.finishLoginProcess(-102, null);
        platform.finishLoginProcess(-1, null);
        assertEquals(2, ShadowLog.getLogs().stream().filter(l -> "Login Failed error".equals(l.msg)).count());
        ShadowLog.clear();
        platform.finishLoginProcess(-18006, null);
        assertFalse(logged("Login"));
    }

    @Test
    public void enterGameMergesRolesAndSubmitsRoleData() {
        // The enterGame button fills User with the sample role checked below.
        press("enterGame");
        assertEquals("1111111", User.userId);
        assertEquals("6712062", User.channelUserId);
        assertEquals("11111", User.serverId);
        assertEquals("12", User.roleId);
        assertEquals(11, User.roleLevel);
        assertEquals(1, User.roleVip);
        assertEquals(1, User.createRoleTime);
        assertEquals("66666", User.roleProfession);
        assertEquals("0", User.roleBalance);

        // the union given on the params is submitted as the zone id
        EnterGameParams entered = new EnterGameParams("1111111", "6712062", "11111", "666", "123123122", "6666", 111, 12, 1);
        entered.setRoleUnion("guild7");
        PluginInterface.getInstance().TALTEVELEnterGame(entered);
        assertTrue(logged("submitRoleData RoleData{level=111, roleId=123123122, roleName=6666, serverId=11111, serverName=666, zoneId=guild7"));
        // The level update names no server, so the submitted serverId 11111 and serverName come
        // from the stored User state.
        RoleUpdateParams updated = new RoleUpdateParams("12", "666", 11, 1, "0");
        updated.setRoleUnion("guild8");
        PluginInterface.getInstance().TALTEVELUpdateLevel(updated);
        assertTrue(logged("submitRoleData RoleData{level=11, roleId=12, roleName=666, serverId=11111, serverName=666, zoneId=guild8"));

        // empty and zero values keep what is stored
        PluginInterface.getInstance().TALTEVELUpdateLevel(new RoleUpdateParams("", null, 0, 0, ""));
        assertEquals("12", User.roleId);
        assertEquals("666", User.roleName);
        assertEquals(11, User.roleLevel);
        assertEquals(1, User.roleVip);
    }

    @Test
    public void payPostsTheSignedOrderThenOpensMiPay() throws Exception {
        // Login and enterGame come first so the order carries a user and role level 11; with
        // mPayCode at -18003, the value the finally block restores, Mi pay reports failure.
        login();
        press("enterGame");
        press("pay");
        waitForLog("onPayFailed: Mi pay failed code=-18003");
        // cpUserInfo joins the stored serverId 11111, the userId 1111111 and customInfo with
        // colons.
        assertTrue(logged("cpUserInfo=11111:1111111:customInfo, amount=19, extraInfo=Bundle[{"));
        assertTrue(logged("lv=11"));

        // Setting the private pay code to 0 makes the next pay succeed; it is reset in finally so
        // later tests get the failing code again.
        Field payCode = MiCommplatform.class.getDeclaredField("mPayCode");
        payCode.setAccessible(true);
        payCode.setInt(MiCommplatform.getInstance(), 0);
        try {
            press("pay");
            waitForLog("onPaySuccess: PayInfo{");
        } finally {
            payCode.setInt(MiCommplatform.getInstance(), -18003);
        }
    }

    @Test
    public void payStopsOnLongAttachBadAmountOrRefusedOrder() throws Exception {
        login();
        final String[] failed = new String[1];
        Listener.PayListener listener = new Listener.PayListener() {
            public void onPaySuccess(com.taltevel.helper.callback.PayInfo payInfo) {
            }

            public void onPayFailed(String reason) {
                failed[0] = reason;
            }

            public void onPayCancel() {
            }
        };
        PluginInterface plugin = PluginInterface.getInstance();
        // A custom info of 33 characters is rejected before miUniPay is logged, and its length is
        // logged.
        plugin.TALTEVELPay(activity, new PayParams("19", "123456789012345678901234567890123", "d", "p", "d", "1"), listener);
        waitForLog("customInfo  : 33");
        assertFalse(logged("miUniPay"));

        failed[0] = null;
        // An amount that is not a whole number fails to parse, and the exception message reaches
        // onPayFailed unchanged.
        plugin.TALTEVELPay(activity, new PayParams("19.9", "x", "d", "p", "d", "1"), listener);
        TestSupport.waitFor(() -> failed[0] != null);
        assertEquals("For input string: \"19.9\"", failed[0]);
        assertFalse(logged("miUniPay"));

        // an order that the prepay server refuses, or a prepay server that fails, ends the payment
        failed[0] = null;
        // With an empty channelUserId the prepay server answers with result 0, and the payment
        // stops there.
        User.channelUserId = "";
        plugin.TALTEVELPay(activity, new PayParams("19", "x", "d", "p", "d", "1"), listener);
        TestSupport.waitFor(() -> failed[0] != null);
        assertEquals("prepay failed result=0", failed[0]);
        String prepayUrl = GlobalUtils.PREPAY_URL;
        failed[0] = null;
        try {
            // A prepay URL with no file behind it gets status 404, which HttpUtils.post reports as
            // the message HTTP 404.
            GlobalUtils.PREPAY_URL = "http://127.0.0.1:18765/missing";
            plugin.TALTEVELPay(activity, new PayParams("19", "x", "d", "p", "d", "1"), listener);
            TestSupport.waitFor(() -> failed[0] != null);
        } finally {
            GlobalUtils.PREPAY_URL = prepayUrl;
        }
        assertEquals("HTTP 404", failed[0]);
    }

    @Test
    public void logoutEndsTheLogin() throws Exception {
        login();
        // Logout sets channelUserId to the empty string, not to null.
        press("logout");
        assertTrue(logged("onLogoutSuccess:"));
        assertEquals("", User.channelUserId);
    }

    @Test
    public void exitEndsTheProcess() {
        // ShadowProcess records the kill instead of ending the test JVM.
        press("exitGame");
        assertTrue(logged("onExitSuccess:"));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void unityBackKeyExitsAndTellsTheGame() {
        OKUnityPlayerNativeActivity unity = Robolectric.buildActivity(OKUnityPlayerNativeActivity.class).setup().get();
        // With an empty GAMEOBJ the back key still exits, but no onExitFinish goes to the game;
        // once it is set, the result is sent to that object as {"code":1}.
        UnitySendMessage.GAMEOBJ = "";
        assertTrue(unity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(logged("TALTEVELExit onExitSuccess"));
        assertFalse(logged("onExitFinish"));

        UnitySendMessage.GAMEOBJ = "SDKReceiver";
        unity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(logged("UnitySendMessage SDKReceiver.onExitFinish({\"code\":1})"));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    @Config(shadows = ShadowNativeActivity.class)
    public void nativeActivityBackKeyExits() {
        OKUnityPlayerActivity unity = Robolectric.buildActivity(OKUnityPlayerActivity.class).setup().get();
        assertTrue(logged("OKUnityPlayerActivity onCreate !"));
        assertTrue(unity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(logged("TALTEVELExit onExitSuccess"));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void lifecycleReachesThePlatform() {
        ActivityController<OKUnityPlayerNativeActivity> unity = Robolectric.buildActivity(OKUnityPlayerNativeActivity.class).setup();
        // Other flags are masked off so that only the three immersive full-screen flags are
        // compared.
        int flags = unity.get().getWindow().getDecorView().getSystemUiVisibility();
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY,
                flags & (View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY));
        // Drives the whole lifecycle, then checks that each step reached the platform; the names
        // must match the log text exactly as logged.
        unity.newIntent(new Intent()).pause().stop().restart().resume().pause().stop().destroy();
        for (String step : new String[]{"onCreate...", "onStart...", "onResume...", "onNewIntent", "onPause...", "onStop...",
                "onReStart...", "onDestory...", "onMainActivityDestory"}) {
            assertTrue(step, logged(step));
        }
        PluginInterface plugin = PluginInterface.getInstance();
        // checkApp is true for this app's own installed package and false for an unknown or empty
        // name.
        assertTrue(plugin.checkApp(activity, "com.zm.mi"));
        assertFalse(plugin.checkApp(activity, "com.example.absent"));
        assertFalse(plugin.checkApp(activity, ""));
    }
}
