/*
 * Stand-in for Xiaomi's game-center sign-in and billing service (stubs/): no account or payment
 * is real. Init checks that the app id and key are given; miLogin signs in one local account kept
 * in the app's preferences, with a new session id each time; miUniPay answers unpaid; miAppExit
 * answers that the player confirmed. Results are given at once, on the caller's thread.
 */
package com.xiaomi.gamecenter.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.util.Collections;
import java.util.UUID;

public class MiCommplatform {
    private static final String TAG = "MiCommplatform";
    private static final MiCommplatform sInstance = new MiCommplatform();
    /** -18003: not paid. Nothing here changes it. */
    private int mPayCode = -18003;

    public static MiCommplatform getInstance() {
        return sInstance;
    }

    public static void Init(Context context, MiAppInfo appInfo, OnInitProcessListener listener) {
        if (TextUtils.isEmpty(appInfo.getAppId()) || TextUtils.isEmpty(appInfo.getAppKey())) {
            Log.e(TAG, "Init failed: app id or app key is empty");
            return;
        }
        Log.i(TAG, "Init appId=" + appInfo.getAppId());
        listener.finishInitProcess(Collections.singletonList("mi"), 0);
    }

    public void requestPermission(Activity activity) {
        activity.requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 100);
    }

    public void onUserAgreed(Activity activity) {
        Log.i(TAG, "onUserAgreed");
    }

    public void miLogin(Activity activity, OnLoginProcessListener listener) {
        SharedPreferences sp = activity.getSharedPreferences("mi_account", Context.MODE_PRIVATE);
        String uid = sp.getString("uid", null);
        if (uid == null) {
            uid = String.valueOf(System.currentTimeMillis());
            sp.edit().putString("uid", uid).apply();
        }
        listener.finishLoginProcess(0, new MiAccountInfo(uid, UUID.randomUUID().toString()));
    }

    public void submitRoleData(Activity activity, RoleData data) {
        Log.i(TAG, "submitRoleData " + data);
    }

    public void miUniPay(Activity activity, MiBuyInfo buyInfo, OnPayProcessListener listener) {
        Log.i(TAG, "miUniPay " + buyInfo);
        listener.finishPayProcess(mPayCode);
    }

    public void miAppExit(Activity activity, OnExitListner listener) {
        listener.onExit(10001);
    }

    public void onMainActivityDestory() {
        Log.i(TAG, "onMainActivityDestory");
    }
}
