/*
 * Tracks the game's resource and launcher versions and builds the local paths and download URLs
 * from them. ReadVersionFromLocal must run first. It reads the package version and the bundled
 * gameDefine, sets the storage root, and decides whether the zip packed in the apk has to be
 * unpacked. ParseServerList then fills in the remote version and the download server. After that,
 * NeedUpdate, NeedUpdateApk and the pak and apk getters describe the update to fetch. The bundle
 * name set is loaded from version.txt under the assetbundles folder and saved back there, with
 * AddFileList adding names in between.
 */
package com.cm.update;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.util.Log;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashSet;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UpdateConfig {
	public static final String sSplash = "splash.png";
	public static final String sCopyList = "list.txt";
	public static final String sRemoveList = "remove.txt";
	public static final String sVersion = "ClientVersion.txt";
	public static final String sFileList = "version.txt";
	public static final String sGameDefine = "gameDefine.txt";
	public static final String sAssetBundlePath = "assetbundles";
	
	String mVersion = "0.0.0";					// 当前版本
	String mApkGameDefineVersion = "0.0.0";		// 包的gameDefine版本
	String mNewVersion = "0.0.0";				// 需要升级的版本，资源的
	String mLancherVersion;						// 启动器版本
	String mApkVersion = null;					// apk版本，也就是启动器版本
	String mNewApkVersion = null;				// 新的apk版本
	/**
	 * Storage root from StorageList.GetSDPath. The getters append names to it with no separator of
	 * their own.
	 */
	String mRootPath = null;
	/**
	 * Download server base from the serverlist updateserver attribute. The URL getters append file
	 * names to it directly.
	 */
	String mDownloadPath = null;
	String mServerlistPath = null;
	/**
	 * Platform code: the part after ':' in the gameDefine pingtaicode value. It forms the prefix
	 * of apk file names.
	 */
	String mPingTai = null;
	
	/**
	 * Bundle names with any .as suffix removed, each stored once.
	 */
	HashSet<String> mFileList = new HashSet<String>();
	
	public void AddFileList(String bundle) {
		// Entries starting with assets are not tracked. Other names are stored with .as stripped,
		// so "ui/main.as" is kept as "ui/main".
		if (!bundle.startsWith("assets")) {
			String name = VersionUtil.FixBundleName(bundle);
			if (!mFileList.contains(name))
				mFileList.add(name);
		}
	}
	
	/**
	 * With the current and target versions equal, NeedUpdate stays false until a serverlist
	 * changes the target.
	 */
	void FixVersion() {
		mVersion = mApkGameDefineVersion;
		mNewVersion = mApkGameDefineVersion;
	}
	
	public String GetApkPath() {
		return mRootPath + mPingTai + "_" + mApkVersion + ".apk";
	}
	
	public String GetAssetPath() {
		return mRootPath;
	}
	
	public String GetDataPath() {
		return mRootPath + sAssetBundlePath + "/";
	}
	
	public HashSet<String> GetFileList() {
		return mFileList;
	}
	
	public String GetRawPak() {
		return GetAssetPath() + mApkGameDefineVersion + ".zip";
	}

	public String GetRawPakInApk() {
		return mApkGameDefineVersion + ".zip";
	}

	public String GetRootPath() {
		return mRootPath;
	}
	
	public String GetServerlist() {
		return mServerlistPath;
	}
	
	public String GetSplashPath() {
		return mRootPath + "assets/bin/Data/"; 
	}

	public String GetUpdateApkPath() {
		return mRootPath + mPingTai + "_" + mNewApkVersion + ".apk";
	}

	public String GetUpdateApkUrl() {
		return mDownloadPath + mPingTai + "_" + mNewApkVersion + ".apk";
	}

	/**
	 * The zip name joins the two versions. For example, current 1.0.0 and new 1.0.2 give
	 * <root>1.0.0-1.0.2.zip.
	 */
	public String GetUpdatePak() {
		return GetAssetPath() + VersionUtil.TargetPath(mVersion, mNewVersion) + ".zip";
	}

	public String GetUpdatePakUrl() {
		return mDownloadPath + VersionUtil.TargetPath(mVersion, mNewVersion) + ".zip";
	}
	
	public String GetVersion() {
		return mVersion;
	}
	
	/**
	 * Probes the apk assets for list.txt. Any IOException on open counts as absent.
	 */
	public static boolean HasBundleData(Context context) {
		AssetManager assets = context.getAssets();
		try {
			InputStream input = assets.open(sCopyList);
			input.close();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}

	public static boolean HasBundleData(Context context, String file) {
		AssetManager assets = context.getAssets();
		try {
			InputStream input = assets.open(file);
			input.close();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	public boolean IsUpdateApk(ContextWrapper wrapper) {
		return true;
	}
	
	/**
	 * True only when the server version is strictly greater, compared part by part by LargerThan.
	 */
	public boolean NeedUpdate() {
		return VersionUtil.LargerThan(mNewVersion, mVersion);
	}
	
	public boolean NeedUpdateApk() {
		// A null new apk version means no serverlist has supplied one, so no apk update is
		// reported.
		if (mNewApkVersion == null) {
			return false;
		}
		return VersionUtil.LargerThan(mNewApkVersion, mApkVersion);
	}
	
	/**
	 * Stops at the first serverlist element. Its lancherversion attribute feeds both launcher
	 * fields, and a missing attribute yields null. If no such element exists, the fields keep
	 * their values.
	 */
	public void ParseServerList(byte[] buffer) throws XmlPullParserException, IOException {
		InputStream input = new ByteArrayInputStream(buffer);
		XmlPullParser pull = Xml.newPullParser();
		pull.setInput(input, "utf-8");
		int eventType = pull.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				if ("serverlist".equals(pull.getName())) {
					mNewVersion = pull.getAttributeValue(null, "version");
					mLancherVersion = pull.getAttributeValue(null, "lancherversion");
					mDownloadPath = pull.getAttributeValue(null, "updateserver");
					mNewApkVersion = pull.getAttributeValue(null, "lancherversion");
					return;
				}
				break;
			}
			eventType = pull.next();
		}
	}
	
	/**
	 * Rebuilds mFileList from version.txt in the assetbundles folder. If the file is missing, the
	 * set is left empty.
	 */
	void ReadFileList() {
		mFileList.clear();
		try {
			FileInputStream input = new FileInputStream(GetDataPath() + sFileList);
			BufferedReader br = new BufferedReader(new InputStreamReader(input));
			String s;
			while ((s = br.readLine()) != null) {
				mFileList.add(VersionUtil.FixBundleName(s));
			}
			br.close();
			input.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		} catch (IOException e) {
			VersionUtil.PrintStack(e.toString());
			return;
		}
	}
	
	/**
	 * Parses key=value lines and ignores any line that does not split into exactly two parts. The
	 * serverlist key depends on the platform code, so pingtaicode must come first. Example:
	 * pingtaicode = x:12 sets mPingTai to "12", then the line outside_serverlist_url_12 supplies
	 * the URL and ends the scan. Before pingtaicode is seen, the key looked for is
	 * outside_serverlist_url_0.
	 */
	DefineValue ReadGameDefine(InputStream input) throws IOException {
		DefineValue ret = new DefineValue();
		InputStreamReader sr = new InputStreamReader(input);
		BufferedReader br = new BufferedReader(sr);
		String s;
		String[] part;
		int pingtaicode = 0;
		while ((s = br.readLine()) != null) {
			part = s.split("=");
			if (part.length == 2) {
				for (int i = 0; i < part.length; i++) {
					part[i] = part[i].trim();
				}
				if (part[0].equals("version")) {
					ret.mVersion = part[1];
				} else if (part[0].equals("pingtaicode")) {
					String[] pingtai = part[1].split(":");
					mPingTai = pingtai[1];
					pingtaicode = Integer.parseInt(pingtai[1]);
				} else if (part[0].equals("outside_serverlist_url_" + pingtaicode)) {
					ret.mServerlist = part[1];
					break;
				}
			}
		}
		br.close();
		sr.close();
		
		return ret;
	}
	
	/**
	 * Returns only the first line, or null when the file is empty.
	 */
	String ReadVersionFile(File file) throws IOException {
		FileInputStream input = new FileInputStream(file);
		InputStreamReader reader = new InputStreamReader(input);
		BufferedReader br = new BufferedReader(reader);
		String s = br.readLine();
		
		br.close();
		reader.close();
		input.close();
		
		return s;
	}
	
	/**
	 * Returns true when the apk's bundled zip must be unpacked to storage. If storage has no
	 * gameDefine, a bundled zip is required, and without one UpdateApkException is thrown. If the
	 * apk version is newer than the stored gameDefine and a zip exists, the method returns at
	 * once; without a zip, only gameDefine is copied over. Otherwise the stored ClientVersion
	 * decides.
	 */
	public boolean ReadVersionFromLocal(ContextWrapper wrapper) throws IOException, PackageManager.NameNotFoundException, UpdateApkException {
		boolean hasRaw;
		boolean ret = false;
		PackageManager manager = wrapper.getPackageManager();
		String packageName = wrapper.getPackageName();
		PackageInfo info = manager.getPackageInfo(packageName, 0);
		mApkVersion = info.versionName;

		AssetManager assets = wrapper.getAssets();
		// read gameDefine from apk
		DefineValue apkDefine = ReadGameDefine(assets.open(sGameDefine));
		mVersion = apkDefine.mVersion;
		mApkGameDefineVersion = mVersion;
		
		// The root must be set before GetRootPath and GetDataPath build the paths below.
		mRootPath = StorageList.GetSDPath();
		mServerlistPath = apkDefine.mServerlist;
		String defineFile = GetRootPath() + sGameDefine;
		String versionFile = GetDataPath() + sVersion;

		// check has raw
		try {
			// The bundled zip is named after the gameDefine version, e.g. 1.0.0.zip in the apk
			// assets.
			InputStream rawInput = assets.open(GetRawPakInApk());
			rawInput.close();
			hasRaw = true;
		} catch (IOException e) {
			hasRaw = false;
		}
		
		File file = new File(defineFile);
		if (file.exists() && file.isFile()) {
			DefineValue sdDefine = ReadGameDefine(new FileInputStream(file));
			Log.d("Unity", "version:" + mVersion + ":" + sdDefine.mVersion);
			if (VersionUtil.LargerThan(mVersion, sdDefine.mVersion)) {
				// has newer version in apk
				if (hasRaw) {
					mNewVersion = mVersion;
					return true;
				} else {
					Log.d("Unity", "copy to sd");
					// Overwrites <root>gameDefine.txt so the stored copy carries the apk's
					// version.
					VersionUtil.ExtractToSD(wrapper, sGameDefine, GetAssetPath());
				}
			}
		} else {
			// no gameDefine on sd yet
			if (hasRaw) {
				// if has zip raw, must copy bundle
				mNewVersion = mVersion;
				ret = true;
			} else {
				throw new UpdateApkException();
			}
		}
		
		file = new File(versionFile);
		if (file.exists() && file.isFile()) {
			// check is need unzip
			String clientVersion = ReadVersionFile(file);
			// Example: apk 1.2.0 and ClientVersion 1.1.5 with the zip present set the target to
			// 1.2.0 and return true. If ClientVersion is 1.2.0, the current version becomes 1.2.0
			// and nothing is unpacked.
			if (VersionUtil.LargerThan(mVersion, clientVersion) && hasRaw) {
				// has newer version, unzip
				mNewVersion = mVersion;
				ret = true;
			} else {
				// normal, load assetbundle
				mVersion = clientVersion;
			}
		}
		
		return ret;
	}
	
	public void RemoveApk() {
		File file = new File(GetApkPath());
		if (file.exists()) {
			file.delete();
		}
	}
	
	/**
	 * Deletes each path listed in remove.txt, relative to the root, then deletes remove.txt
	 * itself.
	 */
	public void RemoveList() {
		try {
			File file = new File(GetRootPath() + sRemoveList);
			if (file.exists()) {
				FileInputStream input = new FileInputStream(file);
				BufferedReader reader = new BufferedReader(new InputStreamReader(input));
				String s; 
				while ((s = reader.readLine()) != null) {
					File asset = new File(GetRootPath() + s);
					if (asset.exists()) {
						asset.delete();
					}
				}
				reader.close();
				input.close();
				
				file.delete();
			}
		} catch (FileNotFoundException e) {
			return;
		} catch (IOException e) {
			VersionUtil.PrintStack(e.toString());
		}
	}
	
	/**
	 * Clears the unpacked assets folder and both version records, then resets the versions to the
	 * apk's gameDefine version.
	 */
	public void RemoveOldVersion() {
		VersionUtil.DeleteFolder(new File(GetAssetPath() + "assets"));
		
		File version = new File(GetDataPath() + sFileList);
		if (version.isFile())
			version.delete();
		version = new File(GetDataPath() + sVersion);
		if (version.isFile())
			version.delete();
		
		FixVersion();
	}
	
	/**
	 * Records the target version as the installed one. mkdir creates only the last folder, so the
	 * root must already exist.
	 */
	public void SaveClientVersion() throws IOException {
		File file = new File(GetDataPath());
		if (!file.isDirectory()) {
			file.mkdir();
		}
		FileOutputStream out = new FileOutputStream(GetDataPath() + sVersion);
		OutputStreamWriter osw = new OutputStreamWriter(out);
		osw.write(mNewVersion);
		osw.close();
		out.close();
	}
	
	public void SaveFileList() throws IOException {
		// An empty set writes nothing and leaves any old file in place.
		if (mFileList.size() > 0) {
			FileOutputStream out = new FileOutputStream(GetDataPath() + sFileList);
			BufferedWriter w = new BufferedWriter(new OutputStreamWriter(out));
			int cnt = 0;
			for (String name : mFileList) {
				w.write(name);
				++cnt;
				// Breaking on the last entry puts newlines between names with none at the end. The
				// order follows HashSet iteration.
				if (cnt == mFileList.size())
					break;
				w.newLine();
			}
			w.close();
			out.close();
		}
	}
	
	/**
	 * Holds the two gameDefine values used here: the version and the platform's serverlist URL.
	 */
	class DefineValue {
		public String mServerlist;
		public String mVersion;
	}
}
