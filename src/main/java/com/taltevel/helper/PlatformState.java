/*
 * Bridges the game's SDK calls to MiCommplatform. init asks for the phone-state permission,
 * records the Activity and builds the two platform callbacks that login and pay later hand to the
 * platform. Login runs from miLogin through the login callback into loginAuth, which posts the
 * session to GlobalUtils.LOGIN_AUTH_URL and reports to the caller's LoginListener. Payment first
 * posts an order to GlobalUtils.PREPAY_URL and starts miUniPay only when the result is 1; any
 * other result or a failed request reports onPayFailed. State is shared through the singleton's
 * listener fields and the static User fields, so init must run before login, and login must
 * succeed before pay.
 */
package com.taltevel.helper;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.linekong.http.HttpListener;
import com.linekong.http.HttpUtils;
import com.taltevel.helper.callback.AuthInfo;
import com.taltevel.helper.callback.InitInfo;
import com.taltevel.helper.callback.PayInfo;
import com.taltevel.helper.model.PayParams;
import com.taltevel.helper.utils.Logger;
import com.taltevel.helper.utils.LoginInfo;
import com.taltevel.helper.utils.User;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnExitListner;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.RoleData;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PlatformState {
    /**
     * The one shared instance; PluginInterface always reaches this class through getInstance, so
     * the listener fields below keep their values across calls.
     */
    private static final PlatformState _instance = new PlatformState();
    /**
     * The caller's listeners, replaced on each login or pay call; the platform callbacks built in
     * init read these fields when a result arrives, so the most recent caller receives it.
     */
    private Listener.LoginListener mLoginListener;
    private Listener.PayListener mPayListener;
    /**
     * Platform callbacks, built once inside init's UI-thread runnable; they stay null until that
     * runnable has run, so init must come before login and pay.
     */
    private OnLoginProcessListener miLoginListener;
    private OnPayProcessListener miPayListener;
    private String TAG="LK_Platform";
    /**
     * Activity from init; loginAuth posts its work to this Activity's UI thread, and enterGame
     * reports role data against it.
     */
    private Activity mActivity;
    SharedPreferences sp;

    public PlatformState() {
    }

    public interface BackKeyListener {
        boolean onBackKey();
    }

    public static PlatformState getInstance() {
        return _instance;
    }

    /**
     * Checks the phone-state permission and asks the platform to request it only when it is not
     * yet granted. It then marks user agreement with the platform before any other platform call.
     * Listener notification and callback setup both happen on the UI thread.
     */
    public void init(final Activity context, final Listener.InitListener listener){

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {//检查权限

            MiCommplatform.getInstance().requestPermission(context);

        }

        MiCommplatform.getInstance().onUserAgreed(context);

        Log.i(TAG,"lk_sdk_init");
        mActivity =context;
            context.runOnUiThread(new Runnable() {
                @Override
                public void run () {


                    GlobalUtils.init(context);
                    InitInfo initInfo = new InitInfo(false, true);
                    // Receives the platform login result. Code 0 copies the game, version and
                    // channel ids from GlobalUtils into User and passes the uid and session id to
                    // loginAuth for server verification. -18006 is ignored, -12 becomes a cancel,
                    // and -102 and every other code report failure with the text "error".
                    miLoginListener =new OnLoginProcessListener(){
                        @Override
                        public void finishLoginProcess(int code, MiAccountInfo arg1) {
                            switch (code) {
                                case 0://登陆成功
                                    String uid = arg1.getUid();
                                    String session = arg1.getSessionId();
                                    User.gameId = GlobalUtils.GAME_ID; //游戏ID
                                    User.channelVersion =GlobalUtils.CHANNEL_VERSION;//游戏版本
                                    User.channelId =GlobalUtils.CHANNEL_ID;//渠道号
                                    loginAuth(uid, session);

                                    break;
                                case -18006://登陆Activity正在运行
                                    break;
                                case -102:
                                    mLoginListener.onloginFailed("error");
                                    Logger.d("MI Login fail code=" + code);
                                    break;
                                case -12:
                                    mLoginListener.onLoginCancel();
                                    break;
                                default:
                                    mLoginListener.onloginFailed("error");
                                    Logger.d("MI Login fail code=" + code);
                                    break;
                            }
                        }
                    };
                    // Receives the result of miUniPay. 0 reports success with an empty order id in
                    // PayInfo, -18006 is ignored and -18004 cancels. Every other code, -18003
                    // included, fails with a message carrying the code; for example, -18003 gives
                    // "Mi pay failed code=-18003".
                    miPayListener = new OnPayProcessListener(){
                        @Override
                        public void finishPayProcess(int code) {
                            switch (code) {
                                case 0://支付成功
                                    String orderid = "";
                                    PayInfo payInfo = new PayInfo("", "", orderid);
                                    mPayListener.onPaySuccess(payInfo);
                                    Logger.d("pay success...");
                                    break;
                                case -18006:
                                    // 支付Activity正在运行中
                                    break;
                                case -18004://支付取消
                                    mPayListener.onPayCancel();
                                    break;
                                case -18003://支付失败
                                    mPayListener.onPayFailed("Mi pay failed code=" + code);
                                    break;
                                default:
                                    mPayListener.onPayFailed("Mi pay failed code=" + code);
                                    break;
                            }
                        }
                    };
                    // Reported last, so a game that logs in or pays from this callback finds the
                    // platform callbacks above already set.
                    listener.onInitSuccess(initInfo);
                }
            });

    }

    /**
     * Stores the listener and starts platform login on the UI thread; the result comes back
     * through miLoginListener from init, so init must have run first.
     */
    public void login(final Activity context,Listener.LoginListener listener){
        Log.i("activity_login",context.getLocalClassName());
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                mLoginListener =listener;
                // Agreement is marked again before each login, as init also does.
                MiCommplatform.getInstance().onUserAgreed(context);
                MiCommplatform.getInstance().miLogin(context, miLoginListener);
            }
        });
    }
    public void doAccountSwitch(){
    }
    /**
     * Reports the role held in the static User fields to the platform, so the caller must fill
     * those fields first; mActivity comes from init. The level is turned into text by
     * concatenation, so level 5 becomes "5". roleUnion is sent as the zone id, and the zone name
     * is left empty.
     */
    public void enterGame(){
        //小米平台上报角色数据
        RoleData data = new RoleData();
        data.setLevel(""+User.roleLevel);
        data.setRoleId(User.roleId);
        data.setRoleName(User.roleName);
        data.setServerId(User.serverId);
        data.setServerName(User.serverName);
        data.setZoneId(User.roleUnion);
        data.setZoneName("");
        MiCommplatform.getInstance().submitRoleData(this.mActivity, data);
    }
    /**
     * Reports the role again with the level that TALTEVELUpdateLevel stored in User.
     */
    public void userLevelUp(){
        enterGame();
    }

    public void pay(final Activity context, final PayParams payParams, final Listener.PayListener listener){
        // Set before the UI-thread hop so that both miPayListener and payByMI's catch block see
        // this call's listener.
        mPayListener =listener;
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Order fields for the prepay server; chargeMoney takes the amount and
                // chargeAmount takes the goods count.
                HashMap<String, String> order = new HashMap<String, String>();
                // 获取统一下单参数
                order.put("userName", User.channelUserId);
                order.put("cpId", GlobalUtils.CHANNEL_ID);
                order.put("gameId", GlobalUtils.GAME_ID);
                order.put("gatewayId",User.serverId);//服务器id
                order.put("chargeMoney", payParams.getAmount());
                order.put("chargeAmount", payParams.getGoodsNum());
                order.put("productId", payParams.getProductId());
                order.put("roleId", User.roleId);
                Date date = new Date();
                // A fixed locale keeps the formatted text independent of the device's locale
                // setting.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                order.put("payMentTime", simpleDateFormat.format(date));
                order.put("attachCode", payParams.getAttach());
                order.put("expandInfo", "");
                order.put("ver", GlobalUtils.CHANNEL_VERSION);
                // The signature covers only the channel user id, channel id and game id joined
                // together, keyed with GlobalUtils.PAY_PUBLICKEY. channelUserId is set by
                // loginAuth, so pay relies on a completed login.
                String signString = EncryptUtils.getSign(GlobalUtils.PAY_PUBLICKEY, User.channelUserId + GlobalUtils.CHANNEL_ID + GlobalUtils.GAME_ID);
                order.put("sign", signString);
                HttpUtils.post(GlobalUtils.PREPAY_URL, order, new HttpListener() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {

                        try {
                            // get throws JSONException when result is absent, and the catch below
                            // reports it as a failure. The value is compared as text, so a numeric
                            // 1 and a string "1" both match; any other result fails the payment.
                            String code = jsonObject.get("result").toString();
                            if ("1".equals(code)){
                                String payMentId = jsonObject.optString("payMentId");
                                payByMI(context, payParams, payMentId);
                            } else {
                                mPayListener.onPayFailed("prepay failed result=" + code);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            mPayListener.onPayFailed(e.getMessage());
                        }
                    }
                    @Override
                    public void onFailure(int statusCode, String msg) {
                        mPayListener.onPayFailed(msg);
                    }
                });

            }
        });
    }
    /**
     * Ends the login that loginAuth stored, so pay needs a new login, and reports it.
     */
    public void logout(final Activity context,final  Listener.LogoutListener listener){
        User.channelUserId = "";
        listener.onLogoutSuccess();
    }
    private Listener.ExitListener exitListener;
    public void userCenter(Activity activity, String s){
         Logger.i("open userCenter...");
    }
    /**
     * Stores the listener and asks the platform to run its exit flow. Only code 10001 reports exit
     * success and then kills this process.
     */
    public void exit(final Activity context, final Listener.ExitListener listener){
        Logger.i("exit...");
        this.exitListener = listener;
        MiCommplatform.getInstance().miAppExit(context, new OnExitListner(){
            @Override
            public void onExit(int code) {
                if (code == 10001) {
                    listener.onExitSuccess();
                    // The listener is called before the process is killed because nothing runs
                    // after the kill.
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }
        });
    }
    /**
     * Makes the window edge to edge and immersive: transparent system bars, layout under them,
     * content drawn into the display cutout on API 28 and later, and hidden status and navigation
     * bars.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void onCreate(final Activity activity){
        Logger.i("onCreate...");
        Log.i("activity_onCreate",activity.getLocalClassName());
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
        activity.getWindow().setNavigationBarColor(Color.TRANSPARENT);

        // This first call sets only layout flags so content extends under the bars; the full
        // option set below replaces it.
        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        );

        //适配刘海屏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) { //API level 28
            activity.getWindow().getAttributes().layoutInDisplayCutoutMode =
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        final View decorView = activity.getWindow().getDecorView();
        // IMMERSIVE_STICKY lets a swipe show the bars for a while; the touch listener below puts
        // the hidden state back after each touch ends.
        final int option = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;// hide status and navi bar
        decorView.setSystemUiVisibility(option);
        // 触摸抬起后重新隐藏系统栏
        decorView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    decorView.setSystemUiVisibility(option);
                }
                // Returning false leaves the event unconsumed, so the decor view's normal touch
                // handling still runs.
                return false;
            }

        });
    }
    public void onNewIntent(Intent intent){
        Logger.i("onNewIntent");

    }
    public void onStart(Activity activity){
        Logger.i("onStart...");

    }
    public void onRestart(Activity activity){
        Logger.i("onReStart...");
    }
    public void onStop(Activity activity){
        Logger.i("onStop...");
    }
    public void onResume(Activity activity){
        Logger.i("onResume...");
    }
    public void onPause(Activity activity){
        Logger.i("onPause...");
    }
    public void onDestory(Activity activity){
        Logger.i("onDestory...");
        // Tells the platform the main Activity is being destroyed; PluginInterface.onDestroy calls
        // this before its base-class teardown.
        MiCommplatform.getInstance().onMainActivityDestory();
    }
    public void onConfigurationChanged(Configuration newConfig){
        Logger.i("onConfigChanged...");
    }
    public void onWindowFocusChanged(boolean hasFocus){
        Logger.i("onWindowFocusChanged...");
    }
    public void onSaveInstanceState(Bundle outState){
        Logger.i("onSaveInstance...");
    }
    public void onBackPressed(){
        Logger.i("onBackPressed...");
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Verifies the platform session with the game's login server. The session id is wrapped as
     * token in JSON, LoginInfo builds the request map from GlobalUtils.APPID and the uid, and the
     * map is posted. ret_status 1 stores data.userId in User.channelUserId, which pay later signs
     * with, and reports an AuthInfo built from the platform uid and the server token. Any other
     * status, or an HTTP failure, reports failure.
     */
    private void loginAuth(final String uid, final String sessionId) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JSONObject data = new JSONObject();
                try {
                    data.put("token", sessionId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Without a listener the request is not sent at all, since no result could be
                // reported.
                if(mLoginListener == null) {
                    Logger.i("LoginListener is null");
                    return;
                }
                Logger.i("loginUrl=" + GlobalUtils.LOGIN_AUTH_URL);
                LoginInfo loginInfo = new LoginInfo(GlobalUtils.APPID, uid, data);
                HashMap<String, String> loginMap = loginInfo.getLoginInfo();

                HttpUtils.post(GlobalUtils.LOGIN_AUTH_URL, loginMap, new HttpListener() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        // optInt gives 0 when ret_status is missing or not numeric, which leads
                        // into the failure branch.
                        int ret_status = jsonObject.optInt("ret_status");

                        if (ret_status == 1) {
                            JSONObject dataJson = jsonObject.optJSONObject("data");
                            String token = dataJson.optString("token");
                            User.channelUserId = dataJson.optString("userId");
                            AuthInfo authInfo = new AuthInfo(uid, token, "", "0");
                            if(null != mLoginListener) {
                                mLoginListener.onLoginSuccess(authInfo);
                                Logger.i("authInfo:" + authInfo.toString());
                            }
                        } else {
                            Logger.i("LOGIN_FAIL:ret_status=" + ret_status);
                            mLoginListener.onloginFailed("loginAuth  is fail");
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String msg) {
                        Logger.i("LOGIN_FAIL:reason=" + msg);
                        mLoginListener.onloginFailed("loginAuth  is fail");
                    }
                });
            }
        });
    }
    /**
     * Opens platform payment for the order id returned by the prepay server. A null attach value
     * counts as empty, and attach text longer than 32 characters fails before any platform call.
     * The platform user info is serverId:userId:attach; for example, server 3, user 77 and attach
     * "x" give "3:77:x".
     */
    private void payByMI(final Activity context, PayParams payParams,String orderid) {
        try {
            Logger.i("pay-------");
            String customInfo = payParams.getAttach();
            if (customInfo == null) {
                customInfo = "";
            }
            Logger.d("customInfo  : " + customInfo.length());
            if (customInfo.length() > 32) {
                Logger.d("透传参数过长..." );
                mPayListener.onPayFailed("attach longer than 32");
                return;
            }

            String mCustomInfo = User.serverId+":"+User.userId + ":" + customInfo;
            Logger.i("mCustomInfo  : " + mCustomInfo);
            // parseInt throws NumberFormatException for a non-numeric amount; the catch below
            // reports that through onPayFailed with the exception message.
            int amount = Integer.parseInt(payParams.getAmount());
            MiBuyInfo miBuyInfo = new MiBuyInfo();
            miBuyInfo.setCpOrderId(orderid);
            miBuyInfo.setCpUserInfo(mCustomInfo);
            miBuyInfo.setAmount(amount);

            // Role details from User travel to the platform as extras; numeric vip and level
            // values become text, so level 10 is sent as "10".
            Bundle mBundle = new Bundle();
            mBundle.putString("balance", User.roleBalance);
            mBundle.putString("vip", "" + User.roleVip);
            mBundle.putString("lv", "" + User.roleLevel);
            mBundle.putString("partyName", User.roleUnion);
            mBundle.putString("roleName", User.roleName);
            mBundle.putString("roleId", User.roleId);
            mBundle.putString("serverName", User.serverName);

            miBuyInfo.setExtraInfo(mBundle);// 设置透传参数
            // The result returns through miPayListener from init, which reports to the
            // mPayListener that pay set.
            MiCommplatform.getInstance().miUniPay(context, miBuyInfo,
                    miPayListener);

        } catch (Exception e) {
            mPayListener.onPayFailed( e.getMessage());
        }
    }
}
