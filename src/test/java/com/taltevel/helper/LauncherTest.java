/*
 * Drives the launch flow of OKGameLauncherActivity under Robolectric: privacy dialog, user
 * agreement, a one-time permission list, a 2000 ms splash, the phone-state request with code 1024,
 * then the start of UpdateActivity. The helpers follow that order (agreeBoth, a click on the list,
 * splashThenPermissions, grant), and each finds the next dialog as the latest one tracked by
 * ShadowAlertDialog or ShadowDialog. Preferences and granted permissions outlive one activity
 * within a test, which the second launches use to check which steps are skipped.
 */
package com.taltevel.helper;

import static com.taltevel.helper.TestSupport.click;
import static com.taltevel.helper.TestSupport.find;
import static com.taltevel.helper.TestSupport.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.cm.update.UpdateActivity;
import com.taltevel.dialog.AgreementDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /**
     * The single permission the launcher is expected to request; it is compared with the request
     * and also granted and reported back in grant.
     */
    private static final String[] PHONE = {Manifest.permission.READ_PHONE_STATE};

    /**
     * The GlobalUtils values come from config that the application loads before the test runs, and
     * the log lines show that Mi init ran with that app id.
     */
    @Test
    public void applicationLoadsConfigAndInitsMi() {
        assertEquals("http://127.0.0.1:18765/login", GlobalUtils.LOGIN_AUTH_URL);
        assertEquals("http://127.0.0.1:18765/prepay", GlobalUtils.PREPAY_URL);
        assertEquals("2476", GlobalUtils.GAME_ID);
        assertEquals("2882303761520000001", GlobalUtils.APPID);
        assertEquals("5761200000001", GlobalUtils.APPKEY);
        assertEquals("101", GlobalUtils.CHANNEL_ID);
        assertEquals("1", GlobalUtils.SERVER_ID);
        assertTrue(logged("Init appId=2882303761520000001"));
        assertTrue(logged("MI Init success"));
    }

    /** Shows the privacy dialog of a new launcher and returns it. */
    private AlertDialog privacy(Activity activity) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Fails if the launcher did not open a dialog on create.
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /**
     * Both agreement dialogs use the same tv_title and tv_content ids, so one reader serves
     * either.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void privacyThenUserAgreementThenDisagreeFinishes() {
        OKGameLauncherActivity activity = Robolectric.buildActivity(OKGameLauncherActivity.class).setup().get();
        AlertDialog dialog = privacy(activity);
        assertEquals("隐私政策", text(dialog, R.id.tv_title));
        assertTrue(text(dialog, R.id.tv_content).startsWith("本游戏仅为提供登录"));

        // Agreeing closes the privacy dialog and opens the user agreement, which then becomes the
        // latest AlertDialog.
        click(dialog.getWindow().getDecorView(), "同意");
        assertFalse(dialog.isShowing());
        AlertDialog user = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("用户协议", text(user, R.id.tv_title));
        assertTrue(text(user, R.id.tv_content).startsWith("欢迎使用本游戏"));

        // Declining at either step finishes the launcher without starting anything.
        click(user.getWindow().getDecorView(), "不同意");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void disagreeWithPrivacyFinishes() {
        OKGameLauncherActivity activity = Robolectric.buildActivity(OKGameLauncherActivity.class).setup().get();
        click(privacy(activity).getWindow().getDecorView(), "不同意");
        assertTrue(activity.isFinishing());
    }

    /** Agrees to the privacy policy and the user agreement. */
    private OKGameLauncherActivity agreeBoth(Intent intent) {
        // Each click idles the main looper, so the user agreement is already showing when the
        // second lookup runs.
        OKGameLauncherActivity activity = Robolectric.buildActivity(OKGameLauncherActivity.class, intent).setup().get();
        click(privacy(activity).getWindow().getDecorView(), "同意");
        click(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "同意");
        return activity;
    }

    /** Runs the splash delay and checks that the permissions of ok_config.cfg are asked for. */
    private void splashThenPermissions(Activity activity) {
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // The request must wait for the splash: it is null before, and only after 2000 ms of
        // main-looper time is the phone permission requested with code 1024.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(1024, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(PHONE[0], shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    private static void startsGameAfterSplash(Activity activity) {
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // Earlier starts are cleared so the check sees only the start caused by the splash; the
        // permission is already granted here, so no request comes between.
        shadowOf(activity).clearNextStartedActivities();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(UpdateActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private static void grant(Activity activity) {
        // Robolectric records permission requests but does not answer them, so the grant is made
        // in the shadow application and the result is then reported by hand.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PHONE);
        activity.onRequestPermissionsResult(1024, PHONE, new int[]{PackageManager.PERMISSION_GRANTED});
    }

    @Test
    public void firstLaunchShowsPermissionListThenStartsGame() {
        OKGameLauncherActivity activity = agreeBoth(new Intent());
        Dialog list = ShadowDialog.getLatestDialog();
        assertTrue(list instanceof AgreementDialog);
        // Contains-matching is used, so a row may hold more text than the given purpose.
        assertNotNull(find(list.getWindow().getDecorView(), "电话权限：用于识别设备，保障账号安全", false));
        assertNotNull(find(list.getWindow().getDecorView(), "网络权限：用于登录、支付和下载游戏资源", false));

        click(list.getWindow().getDecorView(), "同意");
        assertFalse(list.isShowing());
        // This stored flag is what lets the second launch below skip the permission list.
        assertTrue(activity.getSharedPreferences("userAgreement", 0).getBoolean("userAgreement", false));
        splashThenPermissions(activity);
        grant(activity);

        // Once the permission is granted the launcher starts UpdateActivity and finishes itself.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // a later launch skips the permission list, and the granted permission is not asked again
        OKGameLauncherActivity again = agreeBoth(new Intent());
        assertFalse(ShadowDialog.getLatestDialog() instanceof AgreementDialog);
        startsGameAfterSplash(again);
    }

    @Test
    public void deniedPermissionOpensSettings() {
        OKGameLauncherActivity activity = agreeBoth(new Intent());
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "同意");
        splashThenPermissions(activity);
        // A denial opens this app's details page in system settings instead of the game and
        // finishes the launcher.
        activity.onRequestPermissionsResult(1024, PHONE, new int[]{PackageManager.PERMISSION_DENIED});

        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.zm.mi", settings.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void gameCenterDataIsCarriedToTheGame() {
        String data = "aligames://gamecenter/startapp?from=center";
        // The data URI of the view intent is copied into both the uc_data and the data extras, and
        // the started intent carries no data of its own.
        OKGameLauncherActivity activity = agreeBoth(new Intent(Intent.ACTION_VIEW, Uri.parse(data)));
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "同意");
        splashThenPermissions(activity);
        grant(activity);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(data, started.getStringExtra("uc_data"));
        assertEquals(data, started.getStringExtra("data"));
        assertNull(started.getData());
    }

    @Test
    public void relaunchIsForwardedToGameMainActivity() {
        // This NEW_TASK and SINGLE_TOP pair is the case the launcher forwards to the running game.
        Intent relaunch = new Intent().setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("push", "reward");
        OKGameLauncherActivity activity = agreeBoth(relaunch);
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "同意");

        // No splash or permission step comes first: as soon as the list is accepted the game
        // activity is started with only REORDER_TO_FRONT set, and the extras are carried over.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(OKUnityPlayerNativeActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, started.getFlags());
        assertEquals("reward", started.getStringExtra("push"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void launcher22GatesOnAgreementThenNext() {
        // This launcher opens the AgreementDialog at once, with no privacy or user agreement
        // dialog, and then follows the same splash, permission and start steps.
        OKGameLauncherActivity22 activity = Robolectric.buildActivity(OKGameLauncherActivity22.class).setup().get();
        Dialog list = ShadowDialog.getLatestDialog();
        assertTrue(list instanceof AgreementDialog);
        click(list.getWindow().getDecorView(), "同意");
        splashThenPermissions(activity);
        grant(activity);
        assertEquals(UpdateActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        OKGameLauncherActivity22 again = Robolectric.buildActivity(OKGameLauncherActivity22.class).setup().get();
        // The agreement stored by the first launch means that no dialog is left showing on the
        // second one.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        startsGameAfterSplash(again);
    }
}
