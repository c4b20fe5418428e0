package com.cm.update;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

// Resumable download target: data goes to a partial file beside path until Succeed renames it.
public class ContinueFile {
	public static final String sPartSuffix = ".part";

	private File mFile;
	private File mPart;
	private FileOutputStream mOutput;

	public ContinueFile(String path) throws IOException {
		mFile = new File(path);
		mPart = new File(path + sPartSuffix);
		VersionUtil.CheckPath(mPart.getParent());
		mOutput = new FileOutputStream(mPart, true);
	}

	// bytes already downloaded, the offset to resume from
	public int GetPosition() {
		return (int) mPart.length();
	}

	public boolean WriteData(byte[] buffer, int length) {
		try {
			mOutput.write(buffer, 0, length);
			return true;
		} catch (IOException e) {
			VersionUtil.PrintStack(e.toString());
			return false;
		}
	}

	public boolean Succeed() {
		try {
			mOutput.close();
		} catch (IOException e) {
			VersionUtil.PrintStack(e.toString());
			return false;
		}
		mFile.delete();
		return mPart.renameTo(mFile);
	}

	public static boolean Exist(String path) {
		return VersionUtil.ExistFile(path);
	}

	public static void Delete(String path) {
		new File(path).delete();
	}
}
