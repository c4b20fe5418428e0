/*
 * Runs the real launcher once under Robolectric against a local game server and prints what it
 * shows, as a manual harness that asserts nothing.
 */
package com.taltevel.helper;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import gameserver.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;

/**
 * Starts the app under Robolectric, its host here (not part of the plain test run):
 * mvn test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Prints the log lines already recorded, such as those from creating the application, then
        // sends every later line straight to stdout.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            System.out.println(item.tag + ": " + item.msg);
        }
        ShadowLog.stream = System.out;
        // The server serves files from a fresh temporary directory and is stopped in the finally
        // block even when the launch throws.
        HttpServer server = GameServer.start(GameServer.PORT, Files.createTempDirectory("served").toFile(), GlobalUtils.PAY_PUBLICKEY);
        try {
            // The launch intent comes from the package manager, so it names whatever activity the
            // manifest declares as the launcher for this package.
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.zm.mi");
            System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName());
            System.out.println("launching: " + launch.getComponent().getClassName());
            Robolectric.buildActivity(OKGameLauncherActivity.class, launch).setup();
            // setup() drives the activity to resumed, so the first dialog it opened on create is
            // the latest AlertDialog here.
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            System.out.println("dialog shown: " + ((TextView) dialog.findViewById(R.id.tv_title)).getText());
            System.out.println(((TextView) dialog.findViewById(R.id.tv_content)).getText());
        } finally {
            server.stop(0);
        }
    }
}
