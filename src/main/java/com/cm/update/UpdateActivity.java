/*
 * Runs the launch-time update flow of an Android app, then hands over to the Unity player
 * activity. The flow starts with a storage check and a local version read. It then either extracts
 * the packed data bundled in the APK, or downloads a server list that decides between installing a
 * new APK, downloading and unpacking a data package, or starting the game directly. Long work runs
 * on worker threads or download callbacks, which post numbered messages to mHandler. Each step is
 * chosen inside that handler, so the numbers in the messages are the steps of one state machine.
 * UpdateConfig holds the version, file-list and path state shared across all steps.
 */
package com.cm.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.taltevel.helper.OKUnityPlayerNativeActivity;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.xmlpull.v1.XmlPullParserException;

public class UpdateActivity extends Activity { 
	/**
	 * Message codes for mSplash: Splash_Fade carries a grey level in arg1, and Splash_Stop ends
	 * the splash and starts the update check.
	 */
	private static final int Splash_Fade = 0;
	private static final int Splash_Stop = 1;
		
	/**
	 * Created in the constructor, so every handler case and worker thread can use it from the
	 * first call to CheckUpdate onward.
	 */
	private UpdateConfig mConfig;
	private StorageList mStorageList;
	public UpdateActivity()
	{
		mConfig = new UpdateConfig();
	}
	/**
	 * Created while the activity is constructed, so these messages run on the activity's own
	 * thread even when a splash worker sends them.
	 */
	Handler mSplash = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == Splash_Fade)
			{
				((ImageView)findViewById(GetResourceId("id", "imageView1"))).setColorFilter(Color.rgb(msg.arg1, msg.arg1, msg.arg1), PorterDuff.Mode.MULTIPLY);
			}
			else if(msg.what == Splash_Stop) {
				CheckUpdate();
			}
		}		
	};
	
	/**
	 * Central dispatcher for the update steps. Workers and download callbacks only post codes
	 * here, so the view and dialog work, and the choice of the next step, happen on the activity's
	 * thread.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// Server list downloaded. An APK update takes priority over a data update. A
				// leftover APK file is installed at once; otherwise the bundled assets are
				// extracted before the new APK is downloaded.
				case 1:
					try {
						mConfig.ParseServerList((byte[])msg.obj);
						if (mConfig.NeedUpdateApk()) {
							if(ContinueFile.Exist(mConfig.GetUpdateApkPath()))
							{
								VersionUtil.InstallApk(mConfig.GetUpdateApkPath(), UpdateActivity.this);
							}
							else
							{
								ExtractBundles();
							}
							break;
						}
						// A data package already on disk is unpacked without downloading it again;
						// otherwise a download is started whose completion posts code 3.
						if (mConfig.NeedUpdate()) {
							ShowTip(false);
							if(ContinueFile.Exist(mConfig.GetUpdatePak()))
							{
								UnzipUpdatePak();
							}
							else
							{
								DownloadPak(mConfig.GetUpdatePakUrl(), mConfig.GetUpdatePak(), 3);
							}
							break;
						}
						StartUnity();
						break;
					} catch (XmlPullParserException e) {
						VersionUtil.PrintStack(e.toString());
						ShowNetError();
					} catch (IOException e) {
						VersionUtil.PrintStack(e.toString());
						ShowCriticalError(GetResourceId("string", "cm_apk2sd_error"), 2);
					}
					break;
				// Download progress from DownloadPak: arg1 is bytes so far and arg2 is the total.
				case 2:
					SetProgress(msg.arg1, msg.arg2);
					break;
				// Package download finished, so it is unpacked into the root path with pv 1, which
				// marks the later code 7 as the end of an update.
				case 3:
					SetTipText(GetResourceId("string", "cm_extractor_data"));
					try {
						UnzipUpdatePak();
						break;
					} catch (IOException e) {
						VersionUtil.PrintStack(e.toString());
					}
					ShowCriticalError(GetResourceId("string", "cm_apk2sd_error"), 3);
					break;
				// APK download finished.
				case 4:
					VersionUtil.InstallApk(mConfig.GetUpdateApkPath(), UpdateActivity.this);
					break;
				case 5:
					SetUnPakProgress(msg.arg1, msg.arg2);
					break;
				// Each file name reported by the extractor is added to the config's file list, so
				// SaveFileList in code 7 records everything that was unpacked.
				case 6:
					mConfig.AddFileList((String)msg.obj);
					break;
				// Extraction finished. The version is saved before the file list, and either
				// failure stops the flow. With arg1 1 an update package was unpacked, so it is
				// deleted and the game starts. Otherwise the first-run data was unpacked, so its
				// splash and game definition files are copied out, the raw package is deleted, and
				// the server list is fetched.
				case 7:
					try {		
						mConfig.SaveClientVersion();					
					} catch (IOException e1) {
						e1.printStackTrace();
						ShowCriticalError(GetResourceId("string", "cm_apk2sd_error"), 4);
						break;
					}					
					try {
						mConfig.SaveFileList();
					} catch (IOException e) {
						VersionUtil.PrintStack(e.toString());
						ShowCriticalError(GetResourceId("string", "cm_apk2sd_error"), 5);
						break;
					}
					if(msg.arg1 == 1)
					{
						mConfig.RemoveList();
						ContinueFile.Delete(mConfig.GetUpdatePak());
						StartUnity();
					}
					else
					{
						try {															
							if(UpdateConfig.HasBundleData(UpdateActivity.this, "splash.png"))
							{
								VersionUtil.ExtractToSD(UpdateActivity.this, "splash.png", mConfig.GetSplashPath());
							}
							VersionUtil.ExtractToSD(UpdateActivity.this, "gameDefine.txt", mConfig.GetAssetPath());
						} catch (IOException e1) {
							e1.printStackTrace();
							ShowCriticalError(GetResourceId("string", "cm_apk2sd_error"), 6);
							break;
						}						
						ContinueFile.Delete(mConfig.GetRawPak());
						ShowTip(false);			
						DownloadServerlist();
					}
					break;
				// Codes 8, 9 and 10 come from extractor errors, download errors and failed copies
				// to storage. Code 11 means the raw package was copied out of the APK and is now
				// unpacked with pv 0.
				case 8:
					ShowCriticalError(GetResourceId("string", "cm_apk2sd_error"), 8);
					break;
				case 9:
					ShowNetError();
					break;
				case 10:
					ShowCriticalError(GetResourceId("string", "cm_apk2sd_error"), 7);
					break;
				case 11:
					ShowTip(true);
					UnzipFile(mConfig.GetRawPak(), mConfig.GetRootPath(), 0);
					break;
			}
		}
	};

	// Back navigation is disabled while updating.
	@Override
	public void onBackPressed() {
	}

	/**
	 * Passes the asset path as the "apkpath" extra and finishes this activity, so back navigation
	 * cannot return to the updater.
	 */
	void StartActivity(Class<?> mainClass)
	{
		Intent it = new Intent(this, mainClass);
		it.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		it.putExtra("apkpath", mConfig.GetAssetPath());
		startActivity(it);						
		finish();
	}
	
	/**
	 * The lk MainActivity is preferred when it is on the classpath; when it is missing,
	 * ClassNotFoundException selects OKUnityPlayerNativeActivity instead. The downloaded APK file
	 * is removed first because the game is starting without installing it.
	 */
	void StartUnity()
	{
		
		mConfig.RemoveApk();
		try {
			Class<?> mainClass=Class.forName("com.lk.sdk.MainActivity");
			if(mainClass!=null)
			{
				StartActivity(mainClass);
			}
		} catch (ClassNotFoundException e) {
			StartActivity(OKUnityPlayerNativeActivity.class);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 获取Intent对象
		Intent intent = getIntent();

		if (intent != null) {
			// When a Unity activity already exists, this launch is treated as a callback. The
			// incoming intent is passed unchanged to the main activity, which is brought to the
			// front, and the update flow is skipped.
			if (UnityPlayer.currentActivity != null) {
				Class<?> mainClass = OKUnityPlayerNativeActivity.class;
				try {
					mainClass = Class.forName("com.lk.sdk.MainActivity");
				} catch (ClassNotFoundException ex) {

				}
				// 将接受到的intent继续传递给MainActivity
				intent.setClass(UpdateActivity.this, mainClass);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
				Log.d("Unity", "---------wx callback UpdateActivity::onCreate-> intent"+intent);
				finish();
				return;
			} else {
				Log.d("Unity", "UnityPlayer.currentActivity==null");
			}

		} else {
			Log.d("Unity", "intent == null");
		}
		
		// The title bar must be turned off before any content view is set, and CheckUpdate sets
		// one.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,  
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  
		
		
				
		mStorageList = new StorageList(this);		
		CheckUpdate();
	}
	
	/**
	 * Resources are looked up by name at run time rather than through the generated R class; the
	 * lookup yields 0 when the name is not found.
	 */
	int GetResourceId(String resType, String resName)
	{
		return this.getResources().getIdentifier(resName, resType, this.getPackageName());
	}
	
	/**
	 * Fades the splash in over 256 steps of 10 ms, about 2.6 s, waits 2 s more, then sends
	 * Splash_Stop, which runs CheckUpdate.
	 */
	void Splash()
	{
		 setContentView(GetResourceId("layout", "activity_main"));
		 Thread mThread = new Thread(new Runnable() {
	            @Override
	            public void run() {
	            	int count = 0;
	            	for(count = 0; count < 256; count++)
	            	{
	            		Message mMessage = new Message();
	            		mMessage.what = Splash_Fade;
	            		mMessage.arg1 = count;
	            		mSplash.sendMessage(mMessage);
	            		try {
	            			Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
	            	}	                        
	                try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
	                mSplash.sendEmptyMessage(Splash_Stop);
	            }
	        });
	        mThread.start();
	}
	
	void SetVersionText(String version)
	{
		TextView mVersionText = ((TextView)findViewById(GetResourceId("id", "textView3")));
		if(mVersionText != null)
		{
			mVersionText.setText(version);
		}
	}
	
	void SetSplashText(int resid)
	{
		TextView tipText = (TextView)findViewById(GetResourceId("id", "textView2"));
		tipText.setText(resid);
	}
	
	/**
	 * Retry downloads the server list again; Exit kills the process. The dialog cannot be
	 * cancelled, so one of the two buttons must be chosen.
	 */
	void ShowNetError()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(UpdateActivity.this);
		builder.setMessage(GetResourceId("string", "cm_net_error"));
		builder.setPositiveButton(GetResourceId("string", "cm_retry"),
                new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	dialog.dismiss();
	                    DownloadServerlist();
                    }
		});
		builder.setNegativeButton(GetResourceId("string", "cm_exist"),
	                new android.content.DialogInterface.OnClickListener() {

	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                        dialog.dismiss();
	                        android.os.Process.killProcess(android.os.Process.myPid());
	                    }
	        });
		AlertDialog mAlert = builder.create();
		mAlert.setCancelable(false);
		mAlert.show();
	}
	
	/**
	 * Appends the numeric step code, for example "...[error:5]" when saving the file list fails,
	 * so users can report which step failed.
	 */
	void ShowCriticalError(int resid, int code)
	{
		ShowCriticalError(getString(resid) + "[error:" + code + "]");
	}
	
	void ShowCriticalError(int resid)
	{
		ShowCriticalError(getString(resid));
	}
	
	/**
	 * The only way out is Exit, which kills the process, so any error shown here ends the update
	 * flow.
	 */
	void ShowCriticalError(String err)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(UpdateActivity.this);
		builder.setMessage(err);
		builder.setPositiveButton(GetResourceId("string", "cm_exist"),
                new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	dialog.dismiss();
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
		});
		AlertDialog mAlert = builder.create();
		mAlert.setCancelable(false);
		mAlert.show();
	}

	/**
	 * Runs a DataExtractor whose callbacks only post messages: 6 per file, 5 for progress, 7 on
	 * finish and 8 on error. pv is echoed in arg1 of codes 6 and 7 so that code 7 can tell the
	 * update package (1) from the first-run package (0).
	 */
	void UnzipFile(final String pakfile, final String path, final int pv)
	{
		new DataExtractor(pakfile, path, new IExtractorCallback()
		{
			public void ProgressFileCallback(String name)
			{
				Message mMessage = new Message();
				mMessage.what = 6;
				mMessage.arg1 = pv;
				mMessage.obj = name;
				mHandler.sendMessage(mMessage);
			}
			
			public void ProgressCallback(int progress, int filesize)
			{
				Message mMessage = new Message();
				mMessage.what = 5;
				mMessage.arg1 = progress;
				mMessage.arg2 = filesize;
				mHandler.sendMessage(mMessage);
			}

			@Override
			public void FinishCallback() {
				Message mMessage = new Message();
				mMessage.what = 7;
				mMessage.arg1 = pv;
				mHandler.sendMessage(mMessage);
			}

			@Override
			public void ErrorCallback(String err) {
				VersionUtil.PrintStack(err);
				mHandler.sendEmptyMessage(8);
			}
		});
	}
	
	void UnzipUpdatePak() throws IOException
	{
		// The stored file list is loaded first, so names added by code 6 extend it rather than
		// replacing it.
		mConfig.ReadFileList();
		UnzipFile(mConfig.GetUpdatePak(), mConfig.GetRootPath(), 1);
	}
	
	/**
	 * true shows the progress text and bar and hides the splash element; false does the reverse.
	 */
	void ShowTip(boolean tip)
	{
		int p = View.INVISIBLE;
		int s = View.VISIBLE;
		if(tip == true)
		{
			p = View.VISIBLE;
			s = View.INVISIBLE;
		}
		findViewById(GetResourceId("id", "textView1")).setVisibility(p);
		findViewById(GetResourceId("id", "progressBar1")).setVisibility(p);
		findViewById(GetResourceId("id", "splash")).setVisibility(s);
	}
	
	/**
	 * Resumable download. The ContinueFile's current position is passed to the download as its
	 * starting offset, and when the download completes the file is marked done before the given
	 * message code is posted. A write failure returned by ReadCallback is passed back to
	 * WWWDownload.
	 */
	void DownloadPak(String url, final String filename, final int callback)
	{
		ShowTip(true);
		new WWWDownload(url, new IDownloadCallback()
		{
			ContinueFile mFile;
			public boolean ConnectCallback(WWWDownload data)
			{
				try
				{
					mFile = new ContinueFile(filename);
					// If opening the file fails, ConnectCallback returns false and mFile stays
					// null, so ReadCallback and DoneCallback skip file work.
					data.SetContinue(mFile.GetPosition());
					return true;
				}
				catch(Exception e)
				{
					VersionUtil.PrintStack(e.toString());
					return false;
				}
			}
				
            public boolean ReadCallback(byte[] buffer, int length)
            {
            	if(mFile != null) return mFile.WriteData(buffer, length);
            	return true;
            }
            
            public void DoneCallback(String data)
            {            
            	if( mFile != null) mFile.Succeed();
            	mHandler.sendEmptyMessage(callback);
            }
            
            public void ErrorCallback(String err, String errstr)
            {
            	VersionUtil.PrintStack(err + errstr);
            	mHandler.sendEmptyMessage(9);
            }   
            
            public void ProgressCallback(int progress, int total, long speed,	long time)
            {
                Message mMessage = new Message();
                mMessage.what = 2;
                mMessage.arg1 = progress;
                mMessage.arg2 = total;
                mHandler.sendMessage(mMessage);
            }
        });
	}
	
	/**
	 * Collects the whole server list in memory and posts a copy of exactly the bytes received as
	 * code 1; any failure posts code 9, which offers a retry.
	 */
	void DownloadServerlist()
	{
		SetSplashText(GetResourceId("string", "cm_download_serverlist"));
		new WWWDownload(mConfig.GetServerlist(), new IDownloadCallback()
				{
		            // Fixed 4 MiB (4,194,304 bytes) buffer. A chunk that would push the total past
		            // this is logged and left out, while earlier chunks are kept.
		            private ByteBuffer mBuffer = ByteBuffer.allocate(4 * 1024 * 1024);
		            
                    public boolean ConnectCallback(WWWDownload data)
                    {
                		return true;
                    }
		   		            
                    public boolean ReadCallback(byte[] buffer, int length)
                    {
                		if(length > 0)
                		{    					
                			if(mBuffer.position() + length > 4 * 1024 * 1024)
                			{
                				Log.e("Unity", "serverlist size over 4M");
                			}
                			else
                			{
                				mBuffer.put(buffer, 0, length);
                			}
                		}
                		return true;
                    }
    		            
                    public void DoneCallback(String data)
                    {
            			Message mMessage = new Message();
                        mMessage.what = 1;
                        // Only position() bytes are copied, so an 800-byte list yields an 800-byte
                        // array rather than the whole 4 MiB backing array.
                        byte[] temp = new byte[mBuffer.position()];
                        System.arraycopy(mBuffer.array(), 0, temp, 0, mBuffer.position());                              
                        mMessage.obj = temp;                       
                        mHandler.sendMessage(mMessage);
                    }
    		            
                    public void ErrorCallback(String err, String errstr)
                    {
                    	VersionUtil.PrintStack(err + errstr);
                    	mHandler.sendEmptyMessage(9);
                    }
    		            
                    public void ProgressCallback(int progress, int total, long speed,
    		                    long time)
                    {
                    }
                });
	}
	
	/**
	 * First-run path, on a worker thread. Old version data is removed, then the raw package stored
	 * in the APK is copied to the asset path. Success posts code 11, which unpacks it, and a copy
	 * failure posts code 10.
	 */
	void ExtractApkToSD()
	{
		SetSplashText(GetResourceId("string", "cm_first_run"));
		Thread mThread = new Thread(new Runnable() {
        @Override
        public void run() {
        	mConfig.RemoveOldVersion();
        	try {
				VersionUtil.ExtractToSD(UpdateActivity.this, mConfig.GetRawPakInApk(), mConfig.GetAssetPath());
			} catch (IOException e) {
				VersionUtil.PrintStack(e.toString());
				mHandler.sendEmptyMessage(10);
				return;
			}               
            mHandler.sendEmptyMessage(11);
        }
		});
        mThread.start();
	}
	
	/**
	 * Before the new APK is fetched, bundled asset data, when present, is extracted to the data
	 * path, with progress posted as code 5, and the file list is saved. The APK download then
	 * posts code 4 when done, which installs it.
	 */
	void ExtractBundles()
 	{
		ShowTip(true);
 		Thread mThread = new Thread(new Runnable() {
            @Override
            public void run() {
            	if(UpdateConfig.HasBundleData(UpdateActivity.this))
            	{
            		mConfig.ReadFileList();
            		try {
            			VersionUtil.ExtractAssetToSD(UpdateActivity.this, mConfig.GetDataPath(), mConfig.GetFileList(), new IExtractorCallback(){

							@Override
							public void FinishCallback() {
							}
							@Override
							public void ProgressFileCallback(String name) {
							}
							@Override
							public void ProgressCallback(int progress, int filesize) {
								Message mMessage = new Message();
								mMessage.what = 5;
								mMessage.arg1 = progress;
								mMessage.arg2 = filesize;
								mHandler.sendMessage(mMessage);
							}
							@Override
							public void ErrorCallback(String err) {
							}            			
            			});
            			mConfig.SaveFileList();
            		} catch (IOException e) {
            			VersionUtil.PrintStack(e.toString());
                        mHandler.sendEmptyMessage(10);
                        return;
            		}
            	}
            	DownloadPak(mConfig.GetUpdateApkUrl(), mConfig.GetUpdateApkPath(), 4);
            }
    	});
        mThread.start();
 	}
	
	void SetTipText(int textid)
	{
		TextView mTipText = (TextView)findViewById(GetResourceId("id", "textView1"));
		if(mTipText != null)
		{
			mTipText.setText(textid);
		}
	}
	
	/**
	 * Used for extraction progress; unlike SetProgress it shows a fixed label instead of a size.
	 */
	void SetUnPakProgress(int progress, int max)
	{
		ProgressBar mProgressBar = (ProgressBar)findViewById(GetResourceId("id", "progressBar1"));
		mProgressBar.setProgress(progress);
		mProgressBar.setMax(max);
		TextView mTipText = (TextView)findViewById(GetResourceId("id", "textView1"));
		mTipText.setText(GetResourceId("string", "cm_extractor_data"));
	}
	
	void SetProgress(int progress, int max)
	{
		ProgressBar mProgressBar = (ProgressBar)findViewById(GetResourceId("id", "progressBar1"));
		mProgressBar.setProgress(progress);
		mProgressBar.setMax(max);
		TextView mTipText = (TextView)findViewById(GetResourceId("id", "textView1"));
		// The total is shown in decimal megabytes: for example, max 52,428,800 bytes gives
		// 52.4288, formatted by the cm_update_lable string.
		float size = max/1000000.0f;
		mTipText.setText(String.format(getString(GetResourceId("string", "cm_update_lable")), size));		
	}
	
	/**
	 * Entry point of the update flow: it rejects missing storage or 200 MiB (209,715,200 bytes) of
	 * storage or less, then reads the local version.
	 */
	void CheckUpdate()
	{
		setContentView(GetResourceId("layout", "activity_update"));
		if(StorageList.IsMounted() == false)
		{
			ShowCriticalError(GetResourceId("string", "cm_storage_none"));
			return;
		}
		if(StorageList.GetStorage() <= 200 * 1024 * 1024)
		{
			ShowCriticalError(GetResourceId("string", "cm_storage_limit"));
			return;
		}
    	boolean exist = false;
    	try {
			exist = mConfig.ReadVersionFromLocal(this);
		} 
    	catch (IOException e) 
    	{
			VersionUtil.PrintStack(e.toString());
			ShowCriticalError(GetResourceId("string", "cm_apk2sd_error"), 0);
			return;
        } 
    	catch (PackageManager.NameNotFoundException e) 
    	{
        	VersionUtil.PrintStack(e.toString());
        }
    	catch (UpdateApkException e)
    	{
    		ShowCriticalError(GetResourceId("string", "cm_update_apk"));
    		return;
    	}
    	// A true result sends the flow to the first-run extraction; otherwise the installed data
    	// is checked against the server list.
    	if(exist)
    	{
    		ExtractApkToSD();
    	}
    	else
    	{
    		DownloadServerlist();
    	}
    	
    	// Runs after either branch is started, since both continue asynchronously, so the version
    	// label shows the value read locally.
    	SetVersionText(mConfig.GetVersion());
	}
}
