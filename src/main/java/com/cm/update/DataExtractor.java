/*
 * Unpacks a zip archive into an asset folder on a background thread and reports through an
 * IExtractorCallback. The constructor stores the paths and starts the thread, so run begins at
 * once. run first counts file entries to size the progress, then walks the entries in order,
 * rejecting any whose normalized path leaves the folder, writing files and preparing folders. Any
 * failure sends one error message and stops the extraction, and FinishCallback fires only after
 * every entry succeeded. The callback is optional, and each call to it is guarded against null.
 */
package com.cm.update;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class DataExtractor extends Thread {
    /**
     * Starting the thread is the last step, so the fields are set before run can read them;
     * calling start again on this object would throw IllegalThreadStateException.
     */
    public DataExtractor(String zipFile, String assetDir, IExtractorCallback callback) {
        mZipFile = zipFile;
        mAssetDir = assetDir;
        mCallback = callback;
        start();
    }

    /**
     * Counts only non-directory entries, which are exactly the entries that raise a progress
     * report, so the last report reads total of total.
     */
    int GetFileCount(ZipFile zip) {
        Enumeration<? extends ZipEntry> ze = zip.entries();
        int count = 0;
        while (ze.hasMoreElements()) {
            ZipEntry entry = ze.nextElement();
            if (!entry.isDirectory()) {
                ++count;
            }
        }
        return count;
    }

    public void run() {
        String filename;
        VersionUtil.CheckPath(mAssetDir);
        ZipFile zip;
        try {
            zip = new ZipFile(mZipFile);
        } catch (IOException e) {
            if (mCallback != null) {
                mCallback.ErrorCallback(e.toString());
            }
            return;
        }
        // Closing the archive here covers every early return below as well as normal completion.
        try (zip) {
            int zipFileCount = GetFileCount(zip);
            byte[] data = new byte[32768];
            Enumeration<? extends ZipEntry> ze = zip.entries();
            int index = 0;
            // an entry may only land inside the asset folder
            Path folder = new File(mAssetDir).toPath().normalize();
            while (ze.hasMoreElements()) {
                ZipEntry entry = ze.nextElement();
                filename = entry.getName();
                // Backslashes become slashes so that names written with Windows separators still
                // form subfolders and the parent lookup by the last '/' works.
                filename = filename.replace('\\', '/');
                // The entry name is appended to the folder string as is, so a name such as "../x"
                // normalizes outside the folder and aborts the run with an error before any of it
                // is written.
                if (!new File(mAssetDir + filename).toPath().normalize().startsWith(folder)) {
                    if (mCallback != null) {
                        mCallback.ErrorCallback("bad entry " + filename);
                    }
                    return;
                }
                if (!entry.isDirectory()) {
                    String path = mAssetDir + filename;
                    // Prepares the parent folder of the file, which is the text before the last
                    // slash.
                    VersionUtil.CheckPath(path.substring(0, path.lastIndexOf('/')));
                    BufferedOutputStream output;
                    try {
                        FileOutputStream outputFile = new FileOutputStream(path);
                        output = new BufferedOutputStream(outputFile);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        if (mCallback != null) {
                            mCallback.ErrorCallback("create file error");
                        }
                        return;
                    }

                    // Both streams close when the copy ends or fails, and the same 32 KB buffer is
                    // reused for every entry.
                    try (output; InputStream input = zip.getInputStream(entry)) {
                        int count;
                        while ((count = input.read(data)) > 0) {
                            output.write(data, 0, count);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        if (mCallback != null) {
                            mCallback.ErrorCallback("extract file error");
                        }
                        return;
                    }
                    if (mCallback != null) {
                        // The index counts only written files, so it runs from 1 up to the file
                        // count.
                        mCallback.ProgressCallback(++index, zipFileCount);
                        // report the entry name relative to the "assetbundles/" folder
                        if (filename.startsWith("assetbundles/")) {
                            // Strips the 13-character prefix, so "assetbundles/ui/main.ab" is
                            // reported as "ui/main.ab"; files outside that folder get a progress
                            // report but no file report.
                            filename = filename.substring(13);
                            mCallback.ProgressFileCallback(filename);
                        }
                    }
                } else {
                    filename = mAssetDir + filename;
                    VersionUtil.CheckPath(filename.substring(0, filename.lastIndexOf('/')));
                }
            }
            if (mCallback != null) {
                mCallback.FinishCallback();
            }
        } catch (IOException e) {
            // I/O errors raised while closing the archive are only printed, and no error callback
            // is sent for them.
            e.printStackTrace();
        }
    }

    private String mZipFile;
    private String mAssetDir;
    private IExtractorCallback mCallback;
}
