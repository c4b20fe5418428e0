/*
 * Routes the game's generic SDK entry points and Activity lifecycle events to the PlatformState
 * singleton, which does the platform-specific work. The class is itself a lazily created singleton
 * reached through getInstance. Many methods also call the BaseInterface version, either before or
 * after the platform call depending on the method. Besides forwarding, it offers checkApp to test
 * whether a package is present on the device.
 */
package com.taltevel.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.taltevel.helper.model.InitParams;
import com.taltevel.helper.model.LoginParams;
import com.taltevel.helper.model.PayParams;
import com.taltevel.helper.utils.Logger;

public class PluginInterface extends BaseInterface{

    /**
     * The holder class delays creation until getInstance first runs; class initialization
     * guarantees it happens once even with concurrent callers.
     */
    private static final class PluginInterfaceHolder {
        private static final PluginInterface INSTANCE = new PluginInterface();
    }

    private PluginInterface() {
    }

    public static final PluginInterface getInstance() {
        return PluginInterfaceHolder.INSTANCE;
    }



    public interface BackKeyListener {
        boolean onBackKey();
    }


    /**
     * InitParams is not passed on; PlatformState.init takes only the Activity and the listener.
     */
    protected void onInit(Activity context, InitParams initParams, Listener.InitListener listener) {
        Logger.i("onInit...");
        PlatformState.getInstance().init(context,listener);
    }

    @Override
    public void TALTEVELLogin(final Activity context, final LoginParams loginParams, Listener.LoginListener listener) {
        Logger.i("login...");
        PlatformState.getInstance().login(context,listener);
    }

    /**
     * Only the base class runs here; unlike enterGame, nothing is reported to the platform on role
     * creation.
     */
    protected void createRole(){
        super.createRole();
        Logger.i("createRole...");
    }

    protected void enterGame(){
        Logger.i("enterGame...");
        PlatformState.getInstance().enterGame();
    }
    @Override
    public void TALTEVELLogout(final Activity context,final String data,Listener.LogoutListener listener){
        Logger.i("logout...");
        PlatformState.getInstance().logout(context,listener);
    }

    @Override
    public void TALTEVELExit(final Activity activity, Listener.ExitListener listener) {
        Logger.i("exit...");
        PlatformState.getInstance().exit(activity,listener);
    }
    @Override
    public void TALTEVELPay(final Activity context, final PayParams payParams, Listener.PayListener payListener) {
        // payParams.toString is called for the log line, so payParams must not be null here.
        Logger.i("Call TALTEVELPay, payParams=" + payParams.toString());
        PlatformState.getInstance().pay(context,payParams,payListener);
    }

    public void TALTEVELFacebookAppEventsWithEventName(final Context context, String eventName, Bundle bundle){

    }
    @Override
    public void TALTEVELUserCenter(final Activity context, final String data) {
        PlatformState.getInstance().userCenter(context,data);
    }

    public void onStart(Activity activity){
        PlatformState.getInstance().onStart(activity);
    }
    public void onStop(Activity activity){
        super.onStop(activity);

        PlatformState.getInstance().onStop(activity);
    }

    public void onResume(final Activity activity){
        super.onResume(activity);
        PlatformState.getInstance().onResume(activity);
    }
    public void onPause(Activity activity){
        super.onPause(activity);
        PlatformState.getInstance().onPause(activity);
    }
    public void onDestroy(Activity activity){
        // The platform is notified before the base class tears down; onCreate, onNewIntent and
        // onRestart also call the platform first.
        PlatformState.getInstance().onDestory(activity);
        super.onDestroy(activity);
    }
    public void onCreate(Activity activity){
        PlatformState.getInstance().onCreate(activity);
        super.onCreate(activity);
    }
    public void onNewIntent(Intent intent){
        PlatformState.getInstance().onNewIntent(intent);
        super.onNewIntent(intent);
    }
    public void onRestart(Activity activity) {
        PlatformState.getInstance().onRestart(activity);
        super.onRestart(activity);
    }


    protected void updatelevel(){
        PlatformState.getInstance().userLevelUp();
        super.updatelevel();
    }
    /**
     * 检查应用是否已安装
     */
    public boolean checkApp(Activity context, String pkgName){
        // A null or empty name returns false without a lookup. Otherwise a successful lookup gives
        // true and NameNotFoundException gives false, also for a package removed with its data kept.
        if(pkgName == null || "".equals(pkgName))
            return false;
        try{
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(pkgName, 0);
            Logger.i("checkApp " + pkgName + " info=" + info);
            return true;
        }catch(PackageManager.NameNotFoundException e){
            return false;
        }

    }
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // Forwards only to PlatformState, whose onActivityResult is empty, so results are not
        // acted on and the base class is not called.
        PlatformState.getInstance().onActivityResult(requestCode,resultCode,data);

    }

}
