/*
 * Static helpers for the updater: version comparison and naming, copying apk assets to storage
 * with optional progress callbacks, recursive deletion and counting, and handing a downloaded apk
 * to the system installer. Asset paths are relative to the apk assets root, and .as suffixes are
 * stripped before names are checked against exclude sets.
 */
package com.cm.update;

import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Process;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;

public class VersionUtil {
	
	public static void CheckPath(String path) {
		if (path != null) {
			File file = new File(path);
			if (!file.exists()) {
				file.mkdirs();
			}
		}
	}
	
	/**
	 * Deletes depth-first so that each directory is empty before its own delete.
	 */
	public static void DeleteFolder(File folder) {
		if (!folder.exists()) {
			return;
		}
		
		if (folder.isFile()) {
			folder.delete();
			return;
		}

		File[] files = folder.listFiles();
		for (int i = 0; i < files.length; ++i) {
			DeleteFolder(files[i]);
		}
		folder.delete();
	}
	
	public static boolean ExistFile(String path) {
		if (path == null) {
			return false;
		}
		
		File file = new File(path);
		return file.isFile();
	}
	
	/**
	 * Walks the asset tree. An entry with no children is treated as a file and copied to to/path
	 * unless its stripped name is excluded. Only the top call gets the callback, with progress
	 * counted over its direct children; nested calls pass null. An empty path starts at the assets
	 * root.
	 */
	public static void ExtractAssetToSD(ContextWrapper wrapper, String path, String to, 
			HashSet<String> exclude, IExtractorCallback callback) throws IOException {
		AssetManager assets = wrapper.getAssets();
		String[] files = assets.list(path);
		if (files.length > 0) {
			for (int i = 0; i < files.length; ++i) {
				ExtractAssetToSD(wrapper, path.equals("") ? files[i] : path + "/" + files[i], to, exclude, null);
				if (callback != null) {
					callback.ProgressCallback(i, files.length);
				}
			}
		} else if (!exclude.contains(FixBundleName(path))) {
			InputStream input = assets.open(path);
			String file = to + "/" + path;
			// Creates the parent directory of the target file before writing.
			CheckPath(file.substring(0, file.lastIndexOf('/')));
			try (input; FileOutputStream output = new FileOutputStream(new File(file))) {
				byte[] buffer = new byte[1024 * 1024];
				int sz;
				while ((sz = input.read(buffer)) != -1) {
					output.write(buffer, 0, sz);
				}
			}
		}
		if (callback != null) {
			callback.FinishCallback();
		}
	}
	
	/**
	 * Copies each bundle listed in list.txt from assets/assetbundles to to/<line>. Copied names
	 * are added to exclude, so the caller's set records what was written and a repeated line is
	 * copied only once. Progress uses the line index, so skipped lines leave gaps.
	 */
	public static void ExtractAssetToSD(ContextWrapper wrapper, String to, HashSet<String> exclude, IExtractorCallback callback) throws IOException {
		AssetManager assets = wrapper.getAssets();
		String s;
		ArrayList<String> lines = new ArrayList<String>();
		try (BufferedReader br = new BufferedReader(new InputStreamReader(assets.open(UpdateConfig.sCopyList)))) {
			while ((s = br.readLine()) != null) {
				lines.add(s);
			}
		}
		
		for (int i = 0; i < lines.size(); ++i) {
			s = lines.get(i);
			String name = FixBundleName(s);
			if (!exclude.contains(name)) {
				InputStream input = assets.open(UpdateConfig.sAssetBundlePath + "/" + s);
				String file = to + "/" + s;
				CheckPath(file.substring(0, file.lastIndexOf('/')));
				try (input; FileOutputStream output = new FileOutputStream(new File(file))) {
					byte[] buffer = new byte[1024 * 1024];
					int sz;
					while ((sz = input.read(buffer)) != -1) {
						output.write(buffer, 0, sz);
					}
				}
				exclude.add(name);
				
				if (callback != null) {
					callback.ProgressCallback(i, lines.size());
				}
			}
		}
		
		if (callback != null) {
			callback.FinishCallback();
		}
	}
	
	/**
	 * Here path is appended to to with no separator, so to must end with one. The result must also
	 * contain a '/' for the parent folder lookup.
	 */
	public static void ExtractToSD(ContextWrapper wrapper, String path, String to) throws IOException {
		AssetManager assets = wrapper.getAssets();
		InputStream input = assets.open(path);
		String file = to + path;
		String sub = file.substring(0, file.lastIndexOf('/'));
		File folder = new File(sub);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		try (input; FileOutputStream output = new FileOutputStream(new File(file))) {
			byte[] buffer = new byte[1024 * 1024];
			int sz;
			while ((sz = input.read(buffer)) != -1) {
				output.write(buffer, 0, sz);
			}
		}
	}
	
	/**
	 * "bundle.as" becomes "bundle"; any other name is returned unchanged.
	 */
	public static String FixBundleName(String bundle) {
		if (bundle.endsWith(".as")) {
			return bundle.substring(0, bundle.length() - 3);
		}
		return bundle;
	}
	
	/**
	 * Counts leaf entries under path. An entry with an empty listing counts as one, so a file or
	 * an empty folder gives 1.
	 */
	public static int GetAssetNumber(ContextWrapper wrapper, String path) throws IOException {
		AssetManager assets = wrapper.getAssets();
		String[] files = assets.list(path);
		if (files.length > 0) {
			int ret = 0;
			for (int i = 0; i < files.length; ++i) {
				ret += GetAssetNumber(wrapper, path.equals("") ? files[i] : path + "/" + files[i]);
			}
			return ret;
		} else {
			return 1;
		}
	}
	
	/**
	 * Opens the package installer on the file, then kills this process right after starting it.
	 */
	public static void InstallApk(String path, ContextWrapper wrapper) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		Uri dataUri = Uri.fromFile(new File(path));
		intent.setDataAndType(dataUri, "application/vnd.android.package-archive");
		wrapper.startActivity(intent);
		Process.killProcess(Process.myPid());
	}

	/**
	 * Compares dot-separated integers from the left. Parts missing from ver2 count as 0, and extra
	 * ver2 parts are never checked. Examples: 1.2.10 vs 1.2.9 is true, 1.2.0 vs 1.2 is false, 1.2
	 * vs 1.2.1 is false. A non-numeric part throws NumberFormatException.
	 */
	public static boolean LargerThan(String ver1, String ver2) {
		String[] v1 = ver1.split("\\.");
		String[] v2 = ver2.split("\\.");
		int n1, n2;
		for (int i = 0; i < v1.length; ++i) {
			n1 = Integer.parseInt(v1[i]);
			n2 = i < v2.length ? Integer.parseInt(v2[i]) : 0;
			if (n1 > n2) {
				return true;
			} else if (n1 < n2) {
				return false;
			}
		}

		return false;
	}
	
	public static void PrintStack(String msg) {
		Log.d("Unity", msg);
		Log.d("Unity", Log.getStackTraceString(new Throwable()));
	}
	
	/**
	 * Names an incremental package: for example, 1.0.0 and 1.0.2 give 1.0.0-1.0.2.
	 */
	public static String TargetPath(String v1, String v2) {
		return v1 + "-" + v2;
	}
}
