/*
 * End-to-end tests that run UpdateActivity under Robolectric against a local HTTP server serving a
 * temporary folder. Each test checks which Activity gets started and what ends up under the app's
 * external files directory. setUp marks storage mounted with ample space, resets static state and
 * starts the server, and tearDown stops the server so the port is free for the next test. Most
 * tests first run a plain update to install 1.0.0, then rewrite serverlist.xml to force a patch or
 * an apk update. The tests poll with waitFor until an Activity starts or a dialog shows.
 */
package com.cm.update;

import static com.taltevel.helper.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;
import com.taltevel.helper.OKUnityPlayerNativeActivity;
import com.unity3d.player.UnityPlayer;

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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File served;
    private File root;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Static fields outlive a single test in one JVM, so they are cleared here before each
        // test.
        StorageList.isMounted = false;
        UnityPlayer.currentActivity = null;
        root = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        // 100000 free and available blocks is well above the limit that errors() probes at 51200,
        // so the space check passes.
        ShadowStatFs.registerStats(root, 1000000, 100000, 100000);
        served = folder.newFolder("served");
        server = GameServer.start(GameServer.PORT, served, null);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Writes the list the updater fetches: version drives resource patches, lancherversion drives
     * apk updates, and updateserver points back at this server.
     */
    private void serverlist(String version, String lancherVersion) throws Exception {
        Files.writeString(new File(served, "serverlist.xml").toPath(), "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<serverlist version=\""
                + version + "\" lancherversion=\"" + lancherVersion + "\" updateserver=\"http://127.0.0.1:18765/\"/>");
    }

    private String read(String path) throws Exception {
        return Files.readString(new File(root, path).toPath());
    }

    /** Starts the updater and runs it until it starts an Activity. */
    private Intent update() throws Exception {
        // The updater finishes some time after setup returns, so the test polls for the started
        // Activity instead of checking at once.
        UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void firstRunUnpacksTheRawPack() throws Exception {
        serverlist("1.0.0", "1.0.0");
        Intent started = update();
        assertEquals(OKUnityPlayerNativeActivity.class.getName(), started.getComponent().getClassName());
        // On the first run the raw pack is unpacked: the bundles, boot.config, ClientVersion.txt
        // holding 1.0.0, version.txt listing bundle names without .as, and gameDefine.txt, with no
        // 1.0.0.zip left behind.
        assertEquals("ui bundle 1.0.0\n", read("assetbundles/ui.as"));
        assertEquals("level1 bundle 1.0.0\n", read("assetbundles/scene/level1.as"));
        assertEquals("gfx-enable-gfx-jobs=1\n", read("assets/bin/Data/boot.config"));
        assertEquals("1.0.0", read("assetbundles/ClientVersion.txt"));
        assertEquals(java.util.Set.of("ui", "scene/level1"), java.util.Set.of(read("assetbundles/version.txt").split("\n")));
        assertTrue(read("gameDefine.txt").startsWith("version=1.0.0"));
        assertFalse(new File(root, "1.0.0.zip").exists());
    }

    @Test
    public void upToDateStartsUnity() throws Exception {
        serverlist("1.0.0", "1.0.0");
        update();
        // The second run finds 1.0.0 already installed and goes straight to Unity.
        Intent started = update();
        assertEquals(OKUnityPlayerNativeActivity.class.getName(), started.getComponent().getClassName());
        // apkpath is the storage root with a trailing slash.
        assertEquals(root.getPath() + "/", started.getStringExtra("apkpath"));
    }

    /**
     * Takes alternating entry names and UTF-8 texts; an odd count fails on the last name with an
     * index out of bounds.
     */
    static void zip(File file, String... namesAndTexts) throws Exception {
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(file))) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new java.util.zip.ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes("UTF-8"));
            }
        }
    }

    @Test
    public void resourcePatchIsDownloadedAndApplied() throws Exception {
        serverlist("1.0.0", "1.0.0");
        update();
        serverlist("1.0.1", "1.0.0");
        // The patch is named old-new version. remove.txt lists the paths to delete.
        zip(new File(served, "1.0.0-1.0.1.zip"), "assetbundles/ui.as", "ui bundle 1.0.1\n", "assetbundles/shop.as", "shop\n",
                "remove.txt", "assetbundles/scene/level1.as\n");
        // an interrupted download left its first bytes
        byte[] patch = Files.readAllBytes(new File(served, "1.0.0-1.0.1.zip").toPath());
        // Forty bytes of the patch, saved under the .part suffix, stand for an interrupted
        // download left on storage.
        Files.write(new File(root, "1.0.0-1.0.1.zip" + ContinueFile.sPartSuffix).toPath(), java.util.Arrays.copyOf(patch, 40));

        UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(OKUnityPlayerNativeActivity.class.getName(), started[0].getComponent().getClassName());
        android.widget.ProgressBar progress = activity.findViewById(com.zm.mi.R.id.progressBar1);
        // The bar ends full at 3, the number of entries in the patch zip.
        assertEquals(3, progress.getMax());
        assertEquals(3, progress.getProgress());

        assertEquals("ui bundle 1.0.1\n", read("assetbundles/ui.as"));
        assertEquals("shop\n", read("assetbundles/shop.as"));
        // level1 is deleted as listed, remove.txt itself is not copied out, and the patch zip is
        // deleted after use.
        assertFalse(new File(root, "assetbundles/scene/level1.as").exists());
        assertFalse(new File(root, "remove.txt").exists());
        assertFalse(new File(root, "1.0.0-1.0.1.zip").exists());
        assertEquals("1.0.1", read("assetbundles/ClientVersion.txt"));
        assertTrue(read("assetbundles/version.txt").contains("shop"));
    }

    @Test
    public void apkUpdateCopiesApkBundlesThenDownloadsAndInstalls() throws Exception {
        serverlist("1.0.0", "1.0.0");
        update();
        // Only lancherversion rises, so this run takes the apk path rather than a resource patch.
        serverlist("1.0.0", "1.0.1");
        Files.writeString(new File(served, "101_1.0.1.apk").toPath(), "new apk");
        // list.txt names the bundles the replacement apk holds, and its gameDefine.txt is the one
        // already installed.
        OtherApkUpdateActivity.assets = apk("assets/gameDefine.txt", read("gameDefine.txt"), "assets/list.txt", "ui.as\nshop.as\n",
                "assets/assetbundles/ui.as", "ui bundle in apk\n", "assets/assetbundles/shop.as", "shop\n");

        OtherApkUpdateActivity activity = Robolectric.buildActivity(OtherApkUpdateActivity.class).setup().get();
        final Intent[] install = new Intent[1];
        waitFor(() -> (install[0] = shadowOf(activity).getNextStartedActivity()) != null);
        // The install request is ACTION_VIEW with the package-archive MIME type, pointing at the
        // apk downloaded under the storage root.
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertEquals(new File(root, "101_1.0.1.apk").getPath(), install[0].getData().getPath());
        assertEquals("new apk", read("101_1.0.1.apk"));
        // bundles already on storage are kept, the others are copied out of the apk
        assertEquals("ui bundle 1.0.0\n", read("assetbundles/ui.as"));
        assertEquals("shop\n", read("assetbundles/shop.as"));
        assertTrue(read("assetbundles/version.txt").contains("shop"));
    }

    @Test
    public void unreachableServerlistOffersRetry() throws Exception {
        // No serverlist.xml is written yet, so the fetch fails and the retry dialog shows; writing
        // the list before the positive button is pressed lets the retry succeed.
        Robolectric.buildActivity(UpdateActivity.class).setup();
        final android.app.AlertDialog[] dialog = new android.app.AlertDialog[1];
        waitFor(() -> (dialog[0] = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()) != null);
        assertEquals("网络连接失败，请检查网络后重试。", shadowOf(dialog[0]).getMessage().toString());

        serverlist("1.0.0", "1.0.0");
        dialog[0].getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        final Intent[] started = new Intent[1];
        // Polls the application's record of started Activities instead of the first activity's.
        waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(OKUnityPlayerNativeActivity.class.getName(), started[0].getComponent().getClassName());
    }

    @Test
    public void relaunchIsForwardedToRunningUnity() {
        // With Unity's Activity already created, a new launch forwards its extras with
        // REORDER_TO_FRONT to the running instance, and the updater finishes itself.
        Robolectric.buildActivity(OKUnityPlayerNativeActivity.class).setup();
        UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class, new Intent().putExtra("wx", "code")).setup().get();
        Intent forwarded = shadowOf(activity).getNextStartedActivity();
        assertEquals(OKUnityPlayerNativeActivity.class.getName(), forwarded.getComponent().getClassName());
        assertEquals("code", forwarded.getStringExtra("wx"));
        assertTrue((forwarded.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        assertTrue(activity.isFinishing());
    }

    /** An updater whose apk holds the assets of a zip made by the test. */
    public static class OtherApkUpdateActivity extends UpdateActivity {
        /**
         * Static because Robolectric constructs the Activity itself; each test sets it before
         * building the Activity.
         */
        static android.content.res.AssetManager assets;

        @Override
        public android.content.res.AssetManager getAssets() {
            return assets;
        }
    }

    private android.content.res.AssetManager apk(String... namesAndTexts) throws Exception {
        File apk = folder.newFile();
        zip(apk, namesAndTexts);
        android.content.res.AssetManager assets = new android.content.res.AssetManager();
        assets.addAssetPath(apk.getPath());
        return assets;
    }

    /**
     * Unlike update(), this does no polling: the error dialog must already be showing when setup
     * returns.
     */
    private String errorShown(Class<? extends UpdateActivity> type) {
        Robolectric.buildActivity(type).setup();
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void errors() throws Exception {
        // Removed storage is refused with the storage error before any other check.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertEquals("未找到可用的存储设备", errorShown(UpdateActivity.class));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 51200 available blocks is exactly at the space limit and is refused; 51201 is the first
        // count that passes.
        ShadowStatFs.registerStats(root, 1000000, 51200, 51200);
        assertEquals("存储空间不足，至少需要 200 MB", errorShown(UpdateActivity.class));

        ShadowStatFs.registerStats(root, 1000000, 51201, 51201);
        // Fresh storage and an apk holding only gameDefine.txt leave no source of game data, which
        // yields the missing-data message.
        OtherApkUpdateActivity.assets = apk("assets/gameDefine.txt", "version=1.0.0\npingtaicode=mi:101\n");
        assertEquals("游戏数据缺失，请下载安装最新版本", errorShown(OtherApkUpdateActivity.class));
    }
}
