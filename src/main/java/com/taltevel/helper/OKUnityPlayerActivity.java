/*
 * Hosts the game in a NativeActivity and hands every lifecycle callback, new intent, activity
 * result and permission result to the shared PluginInterface instance, always after the super
 * call. The back key is consumed and starts the SDK exit flow instead of closing the activity.
 */
package com.taltevel.helper;

import android.app.NativeActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.taltevel.helper.utils.Logger;

/**
 * Native activity forwarding lifecycle events to the plugin interface
 */
public class OKUnityPlayerActivity extends NativeActivity{

	/**
	 * Obtained from getInstance() when the activity is constructed, so it is ready before onCreate
	 * forwards anything.
	 */
	PluginInterface mPluginInterface = PluginInterface.getInstance();

	@Override  
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);

		Logger.i("OKUnityPlayerActivity onCreate !");

		// Passing this activity lets the plugin bind to it before any later callback is forwarded.
		mPluginInterface.onCreate(this);

	}

	/**
	 * on new intent
	 * @param intent intent
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// set intent
		mPluginInterface.onNewIntent(intent);
	}

	/**
	 * onStart call
	 */
	@Override
	protected void onStart(){
		super.onStart();
		mPluginInterface.onStart(this);

	}

	/**
	 * onRestart call
	 */
	@Override
	protected void onRestart(){
	super.onRestart();
		mPluginInterface.onRestart(this);
	}

	/**
	 * call back onActivityResult
	 * @param requestCode  request Code
	 * @param resultCode result Code 
	 * @param data  Intent
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mPluginInterface.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * onResume call
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mPluginInterface.onResume(this);
	}

	/**
	 * onPause call
	 */
	@Override
	protected void onPause() {
		super.onPause();
		mPluginInterface.onPause(this);
	}

	/**
	 * onStop call
	 */
	@Override
	protected void onStop(){
		super.onStop();
		mPluginInterface.onStop(this);

	}

	/**
	 * onDestroy call
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mPluginInterface.onDestroy(this);
	}
	/**
	 * onRequestPermissionsResult call
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		mPluginInterface.onRequestPermissionsResult(requestCode,permissions,grantResults);
	}

	/**
	 * Back key starts the SDK exit flow
	 */
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event){
        boolean result = false;
		// Back is always consumed (true is returned), so the system does not finish the activity
		// itself. What happens after a successful exit is left to the plugin, and a cancel does
		// nothing, so the game keeps running.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			mPluginInterface.TALTEVELExit(this, new Listener.ExitListener() {
				@Override
				public void onExitSuccess() {
					Logger.i("TALTEVELExit onExitSuccess");
				}

				@Override
				public void onExitCancel() {

				}
			});
            result = true;
		} else {
            result =  super.onKeyDown(keyCode, event);
		}
        return result;
	}
}
