package com.cm.update;

public interface IDownloadCallback {
	// before the request is sent; false stops the download
	boolean ConnectCallback(WWWDownload data);

	// false aborts the download
	boolean ReadCallback(byte[] buffer, int length);

	void DoneCallback(String data);

	void ErrorCallback(String err, String errstr);

	void ProgressCallback(int progress, int total, long speed, long time);
}
