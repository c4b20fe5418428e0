/*
 * Hosts the game in Unity's player activity and hands every lifecycle callback, new intent,
 * activity result and permission result to the shared PluginInterface, always after the super
 * call. The back key starts the SDK exit flow. When that flow succeeds, a JSON message is sent to
 * the Unity game object named in UnitySendMessage.GAMEOBJ so the game side can react.
 */
package com.taltevel.helper;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.taltevel.helper.base.UnitySendMessage;
import com.taltevel.helper.utils.Logger;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unity activity forwarding lifecycle events to the plugin interface
 */
public class OKUnityPlayerNativeActivity extends UnityPlayerActivity {

	/**
	 * The same shared instance that OKUnityPlayerActivity uses, obtained when the activity is
	 * constructed.
	 */
	PluginInterface mPluginInterface = PluginInterface.getInstance();

	@Override  
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
 
        Logger.i("OKUnityPlayerNativeActivity onCreate");

        // Called after Unity's own setup in super.onCreate, so the plugin sees an initialised
        // player.
        mPluginInterface.onCreate(this);

	}

	/**
	 * call Refresh intent
	 * @param intent intent
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// 将新的Intent数据转交给插件
		mPluginInterface.onNewIntent(intent);
	}

	/**
	 * onStart method
	 */
	@Override
	protected void onStart(){
		super.onStart();
		mPluginInterface.onStart(this);
	}

	/**
	 * onRestart method
	 */
	@Override
	protected void onRestart(){
		super.onRestart();
		mPluginInterface.onRestart(this);
	}

	/**
	 * onActivityResult method
	 * @param requestCode requestCode
	 * @param resultCode resultCode
	 * @param data intent data
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mPluginInterface.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * onResume method
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mPluginInterface.onResume(this);
	}

	/**
	 * onPause method
	 */
	@Override
	protected void onPause() {
		super.onPause();
		mPluginInterface.onPause(this);
	}

	/**
	 * onStop method
	 */
	@Override
	protected void onStop(){
		super.onStop();
		mPluginInterface.onStop(this);
	}

	/**
	 * onDestroy method
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mPluginInterface.onDestroy(this);
	}
	/**
	 * onRequestPermissionsResult method
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		mPluginInterface.onRequestPermissionsResult(requestCode,permissions,grantResults);
	}

	/**
	 * onKeyDown method
	 */

	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event){
		Logger.i("OKUnityPlayerNativeActivity onKeyDown");
        boolean result = false;

		// Only back is intercepted; every other key goes to Unity's default handling.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
            Logger.i("OKUnityPlayerNativeActivity TALTEVELExit");
			mPluginInterface.TALTEVELExit(this, new Listener.ExitListener() {
				@Override
				public void onExitSuccess() {
					Logger.i("TALTEVELExit onExitSuccess");
                    try {
                        JSONObject json = new JSONObject();
                        // The payload is {"code":1}, which marks a completed exit for the
                        // receiving script.
                        json.put("code", 1);
                        // Sent only when a receiver object name has been set; Unity then calls the
                        // onExitFinish method on that object with the JSON string.
                        if (!TextUtils.isEmpty(UnitySendMessage.GAMEOBJ)) {
                            Logger.d("UnitySendMessage onKeyDown onExitFinish : " + json.toString());
                            UnityPlayer.UnitySendMessage(UnitySendMessage.GAMEOBJ, "onExitFinish", json.toString());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
				}

				@Override
				public void onExitCancel() {

				}
			});
            // Returning true consumes the key, so the activity is not closed by back alone.
            result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

}
