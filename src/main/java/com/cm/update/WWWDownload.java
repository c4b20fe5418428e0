/*
 * Downloads one URL on its own thread, which the constructor starts, and streams each chunk to an
 * IDownloadCallback. The callback can veto the transfer at connect time or abort it on any chunk.
 * A nonzero continue offset turns the request into a ranged resume.
 */
package com.cm.update;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class WWWDownload extends Thread {

	private String mUrl;
	private IDownloadCallback mCallBack;
	private int mContinue;
	
	public WWWDownload(String url, IDownloadCallback callback) {
		mUrl = url;
		mCallBack = callback;
		start();
	}
	
	public void SetContinue(int value) {
		mContinue = value;
	}
	
	@Override
	public void run() {
		URLConnection conn = null;
		try {
			URL url = new URL(mUrl);
			conn = url.openConnection();
		} catch (MalformedURLException e) {
			if (mCallBack != null) {
				mCallBack.ErrorCallback(mUrl, e.toString());
			}
			return;
		} catch (IOException e) {
			if (mCallBack != null) {
				mCallBack.ErrorCallback(mUrl, e.toString());
			}
			return;
		}
		
		// Without a callback the transfer goes ahead; a callback returning false ends it silently.
		// A SetContinue call made inside ConnectCallback still affects the range header below.
		if (!(mCallBack == null || mCallBack.ConnectCallback(this))) {
			return;
		}
		
		// resume from the already downloaded offset
		if (mContinue > 0) {
			conn.setRequestProperty("RANGE", "bytes=" + mContinue + "-");
		}
		
		// An unknown length (-1) gives size 0, so total is then just the resume offset.
		int l = conn.getContentLength();
		int size = l > 0 ? l : 0;
		int total = size + mContinue;
		byte[] buffer = new byte[1024 * 32];
		int done = mContinue;
		int sz = 0;
		long start = System.currentTimeMillis();
		try (InputStream input = conn.getInputStream()) {
			if (mCallBack != null) {
				// The first ReadCallback gets 0 bytes, before any read. Without a callback,
				// nothing is read.
				while(sz != -1) {
					if (!mCallBack.ReadCallback(buffer, sz)) {
						mCallBack.ErrorCallback(mUrl, mUrl + " aborted");
						return;
					}
					done += sz;
					mCallBack.ProgressCallback(done, total, System.currentTimeMillis(), start);
					sz = input.read(buffer);
				}
			}
		} catch(Exception e) {
			VersionUtil.PrintStack(e.toString());
			if (mCallBack != null) {
				mCallBack.ErrorCallback(mUrl, e.toString());
			}
			return;
		}

		if (mCallBack != null)
		{
			Log.d("Unity", "down:" + done + " total:" + total);
			// The final report sets total equal to done, so progress ends complete.
			mCallBack.ProgressCallback(done, done, 0, 0);
			mCallBack.DoneCallback(mUrl);
		}
	}

}
