/*
 * Unit checks of the updater's smaller rules, each exercised directly rather than through the
 * Activity: version comparison, reading the game define, parsing a server list, extracting a patch
 * zip, copying bundles out of apk assets, and resuming a partial download. Files go under a JUnit
 * temporary folder that each test gets fresh. Extraction and download are joined before asserting,
 * so the events the callbacks record are complete. The download test serves its file from a local
 * HTTP server and stops that server in a finally block.
 */
package com.cm.update;

import static com.taltevel.helper.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;
import android.content.res.AssetManager;

import com.sun.net.httpserver.HttpServer;

import gameserver.GameServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Robolectric supplies the Android classes these tests use, such as AssetManager and
 * ContextWrapper.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateRulesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void largerThanComparesEachPartAsANumber() {
        assertTrue(VersionUtil.LargerThan("1.0.10", "1.0.9"));
        assertTrue(VersionUtil.LargerThan("2.0.0", "1.9.9"));
        assertFalse(VersionUtil.LargerThan("1.0.0", "1.0.0"));
        // Parts compare as numbers: 10 beats 9 although "10" sorts before "9" as text, and the 2
        // of 1.2.0 loses to the 10 of 1.10.0.
        assertFalse(VersionUtil.LargerThan("1.2.0", "1.10.0"));
        assertTrue(VersionUtil.LargerThan("1.0.0.1", "1.0.0"));
        assertFalse(VersionUtil.LargerThan("1.0.0.0", "1.0.0"));
    }

    @Test
    public void gameDefineTakesTheServerlistOfItsPingtai() throws Exception {
        UpdateConfig config = new UpdateConfig();
        // Spaces around the equals sign are trimmed, and the first version line wins over the
        // later 9.9.9. The pingtaicode mi:7 selects outside_serverlist_url_7 over _6, and its 7
        // becomes mPingTai.
        String define = "version = 1.2.3\npingtaicode=mi:7\noutside_serverlist_url_6=http://a/x.xml\n"
                + "outside_serverlist_url_7=http://b/y.xml\nversion=9.9.9\n";
        UpdateConfig.DefineValue value = config.ReadGameDefine(new ByteArrayInputStream(define.getBytes(StandardCharsets.UTF_8)));
        assertEquals("1.2.3", value.mVersion);
        assertEquals("http://b/y.xml", value.mServerlist);
        assertEquals("7", config.mPingTai);
    }

    @Test
    public void serverlistGivesVersionsAndUpdateServer() throws Exception {
        UpdateConfig config = new UpdateConfig();
        // Both local versions are 1.0.0, so the patch URL is updateserver followed by current-new,
        // which gives 1.0.0-1.0.2.zip.
        config.mApkVersion = "1.0.0";
        config.mVersion = "1.0.0";
        config.ParseServerList("<serverlist version=\"1.0.2\" updateserver=\"http://u/\"/>".getBytes(StandardCharsets.UTF_8));
        assertEquals("1.0.2", config.mNewVersion);
        assertEquals("http://u/1.0.0-1.0.2.zip", config.GetUpdatePakUrl());
        assertTrue(config.NeedUpdate());
        // With no lancherversion attribute, no new apk version is set and no apk update is needed.
        assertNull(config.mNewApkVersion);
        assertFalse(config.NeedUpdateApk());

        // The serverlist element may also sit inside another element. Here lancherversion 1.0.1 is
        // above the apk's 1.0.0, so an apk update is needed, while version 1.0.0 equals the
        // current version and needs no patch.
        config.ParseServerList("<list><serverlist version=\"1.0.0\" lancherversion=\"1.0.1\"/></list>".getBytes(StandardCharsets.UTF_8));
        assertFalse(config.NeedUpdate());
        assertTrue(config.NeedUpdateApk());
    }

    /**
     * Records each callback as a string in call order, so a test can compare the whole sequence;
     * every error records just "error".
     */
    private static IExtractorCallback record(final List<String> events) {
        return new IExtractorCallback() {
            public void ProgressCallback(int progress, int filesize) {
                events.add(progress + "/" + filesize);
            }

            public void ProgressFileCallback(String name) {
                events.add(name);
            }

            public void FinishCallback() {
                events.add("done");
            }

            public void ErrorCallback(String err) {
                events.add("error");
            }
        };
    }

    @Test
    public void extractorCountsFilesAndNamesBundles() throws Exception {
        File zip = folder.newFile("pak.zip");
        // The zip holds a directory entry, a bundle and a file whose name uses backslashes; only
        // the two file entries are counted, so the total is 2.
        UpdateTest.zip(zip, "assetbundles/", "", "assetbundles/a/b.as", "b", "assets\\bin\\c.txt", "assets\\bin\\c.txt");
        final List<String> events = new ArrayList<>();
        String to = folder.getRoot().getPath() + "/out/";
        IExtractorCallback callback = record(events);
        new DataExtractor(zip.getPath(), to, callback).join();
        // Progress comes before the name, and only the bundle is named, without its assetbundles/
        // prefix; no name is reported for the backslash file.
        assertEquals(Arrays.asList("1/2", "a/b.as", "2/2", "done"), events);
        // The backslash entry is written to assets/bin/c.txt.
        assertEquals("assets\\bin\\c.txt", Files.readString(new File(to, "assets/bin/c.txt").toPath()));

        events.clear();
        // A missing zip reports only the error, with no progress and no done.
        new DataExtractor(folder.getRoot().getPath() + "/missing.zip", to, callback).join();
        assertEquals(Arrays.asList("error"), events);
    }

    @Test
    public void assetFolderCopySkipsExcludedBundlesAndReports() throws Exception {
        File apk = folder.newFile("apk.zip");
        UpdateTest.zip(apk, "assets/assetbundles/shop.as", "shop", "assets/assetbundles/ui.as", "ui");
        final AssetManager assets = new AssetManager();
        assets.addAssetPath(apk.getPath());
        ContextWrapper wrapper = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            public AssetManager getAssets() {
                return assets;
            }
        };
        List<String> events = new ArrayList<>();
        String to = folder.getRoot().getPath() + "/sd";
        // The excluded set names the ui bundle without its .as extension. It is skipped but still
        // counted, so the total stays 2 and progress goes 0/2, then 1/2, then done.
        VersionUtil.ExtractAssetToSD(wrapper, "assetbundles", to, new HashSet<>(Arrays.asList("assetbundles/ui")), record(events));
        assertEquals(Arrays.asList("0/2", "1/2", "done"), events);
        assertEquals("shop", Files.readString(new File(to, "assetbundles/shop.as").toPath()));
        assertFalse(new File(to, "assetbundles/ui.as").exists());
    }

    @Test
    public void interruptedDownloadResumesFromItsPartialFile() throws Exception {
        // A fixed seed gives the same 100000 bytes on every run; their first 30000 become the
        // partial file, and the target itself must not exist yet.
        byte[] data = new byte[100000];
        new java.util.Random(1).nextBytes(data);
        Files.write(new File(folder.getRoot(), "big.zip").toPath(), data);
        String target = folder.getRoot().getPath() + "/got/big.zip";
        new File(folder.getRoot(), "got").mkdir();
        Files.write(new File(target + ContinueFile.sPartSuffix).toPath(), Arrays.copyOf(data, 30000));
        assertFalse(ContinueFile.Exist(target));

        // The port in the URL below must match GameServer.PORT.
        HttpServer server = GameServer.start(GameServer.PORT, folder.getRoot(), null);
        final int[] progress = new int[2];
        final boolean[] done = new boolean[1];
        try {
            new WWWDownload("http://127.0.0.1:18765/big.zip", new IDownloadCallback() {
                ContinueFile file;

                public boolean ConnectCallback(WWWDownload download) {
                    try {
                        // ContinueFile opens the partial file for appending, and its length,
                        // 30000, becomes the resume offset. Only a resumed transfer of the
                        // remaining 70000 bytes leaves a file equal to the data.
                        file = new ContinueFile(target);
                    } catch (Exception e) {
                        return false;
                    }
                    download.SetContinue(file.GetPosition());
                    return true;
                }

                public boolean ReadCallback(byte[] buffer, int length) {
                    return file.WriteData(buffer, length);
                }

                public void DoneCallback(String url) {
                    // Closes the stream and renames big.zip.part to big.zip, which is why Exist
                    // becomes true afterwards.
                    file.Succeed();
                    done[0] = true;
                }

                public void ErrorCallback(String err, String errstr) {
                }

                public void ProgressCallback(int done, int total, long speed, long time) {
                    progress[0] = done;
                    progress[1] = total;
                }
            }).join();
        } finally {
            server.stop(0);
        }
        assertTrue(done[0]);
        assertTrue(ContinueFile.Exist(target));
        assertArrayEquals(data, Files.readAllBytes(new File(target).toPath()));
        // Progress ends at the full 100000 and counts the 30000 already on disk, not only the
        // 70000 that were fetched.
        assertEquals(100000, progress[0]);
        ContinueFile.Delete(target);
        assertFalse(ContinueFile.Exist(target));
    }
}
