/*
 * Test screen that drives the PluginInterface singleton through the SDK flow with fixed sample
 * data. onCreate obtains the instance, forwards creation and calls TALTEVELInit with a listener for
 * init, account-switch and logout events. The login, enterGame, pay, logout and exitGame handlers
 * each pass sample values to the matching TALTEVEL call and only log what comes back. Every lifecycle
 * callback and onActivityResult is forwarded to the same instance, which is assigned in onCreate
 * and read by every other method afterward.
 */
package com.taltevel.helper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.taltevel.helper.callback.AuthInfo;
import com.taltevel.helper.callback.InitInfo;
import com.taltevel.helper.callback.PayInfo;
import com.taltevel.helper.model.CreateRoleParams;
import com.taltevel.helper.model.EnterGameParams;
import com.taltevel.helper.model.InitParams;
import com.taltevel.helper.model.LoginParams;
import com.taltevel.helper.model.PayParams;
import com.taltevel.helper.model.RoleUpdateParams;
import com.taltevel.helper.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * TALTEVEL 功能测试
 */
public class MainActivity extends Activity {

    /**
     * Assigned once in onCreate; the lifecycle hooks, button handlers and onActivityResult all use
     * this same reference.
     */
    private PluginInterface mPluginInterface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.zm.mi.R.layout.activity_main);
        mPluginInterface = PluginInterface.getInstance();
        // Forwarded before TALTEVELInit, so the plugin receives the Activity's creation ahead of
        // initialisation.
        mPluginInterface.onCreate(this);
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("gameId","2476");
            InitParams initParams = new InitParams();
            // Besides the init result, this listener also receives later account-switch and logout
            // events; every one is only logged under the LK_Platform tag.
            mPluginInterface.TALTEVELInit(this, initParams, new Listener.InitListener() {
                @Override
                public void onSwitchAccountSuccess(AuthInfo authInfo) {
                    Log.i("LK_Platform","onSwitchAccountSuccess: "+ authInfo.toString());
                }

                @Override
                public void onSwitchAccountFailed(String reason) {
                    Log.i("LK_Platform","onSwitchAccountFailed: "+reason);
                }

                @Override
                public void onLogoutSuccess() {
                    Log.i("LK_Platform","onLogoutSuccess");
                }

                @Override
                public void onInitSuccess(InitInfo init) {
                    Log.i("LK_Platform","onInitSuccess: "+init.toString());
                }

                @Override
                public void onInitFailed(String reason) {
                    Log.i("LK_Platform","onInitFailed: "+reason);
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The framework's own teardown runs first; onPause and onResume keep the same
        // super-then-plugin order.
        mPluginInterface.onDestroy(this);
        Log.i("LK_Platform","MainActivitys onDestroy");
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPluginInterface.onPause(this);
        Log.i("LK_Platform","MainActivitys onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPluginInterface.onResume(this);
        Log.i("LK_Platform","MainActivitys onResume");
    }



    public void login(View view) {
        // A COMMON-type login; the outcome arrives through the LoginListener, where success logs
        // the user id and failure logs the reason.
        LoginParams loginParams = new LoginParams(LoginParams.LoginType.COMMON);
        mPluginInterface.TALTEVELLogin(this, loginParams, new Listener.LoginListener() {
            @Override
            public void onloginFailed(String reason) {
                Logger.d("Login Failed " + reason);
            }

            @Override
            public void onLoginSuccess(AuthInfo login) {
                Logger.d("Login OK " + login.getUserId());
            }

            @Override
            public void onLoginCancel() {
                Logger.d("Login Cancel ");
            }
        });
    }


    /**
     * Reports role creation, game entry and a level update in that order, all with fixed sample
     * values. None of the three calls takes a listener, so nothing reports back here.
     */
    public void enterGame(View view) {

        CreateRoleParams createRoleParams = new CreateRoleParams("1111111","user@mail.example","1222","666","12","6666",12312312,"66666");
        mPluginInterface.TALTEVELCreateRole(createRoleParams);



        EnterGameParams enterGameParams = new EnterGameParams("1111111","6712062","11111","666","123123122","6666",111,12,1);
        mPluginInterface.TALTEVELEnterGame(enterGameParams);

        RoleUpdateParams roleUpdateParams = new RoleUpdateParams("12","666",11,1,"0");
        mPluginInterface.TALTEVELUpdateLevel(roleUpdateParams);
    }

    public void pay(View view) {
        try {
            // Six fixed strings describe the sample order; success, failure and cancel are all
            // only logged.
            PayParams payParams = new PayParams("19","customInfo","diamonds","com.mhjz.game_6","desc","1200");
            mPluginInterface.TALTEVELPay(this, payParams, new Listener.PayListener() {
                @Override
                public void onPaySuccess(PayInfo payInfo) {
                    Logger.d("LK_Platform", "onPaySuccess: "+payInfo.toString());
                }
                @Override
                public void onPayFailed(String reason) {
                    Logger.d("LK_Platform", "onPayFailed: "+reason);
                }
                @Override
                public void onPayCancel() {
                    Logger.d("LK_Platform", "onPayCancel:");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void logout(View view) {
        // An empty string is passed as the second argument; only success has a callback.
        mPluginInterface.TALTEVELLogout(this, "", new Listener.LogoutListener() {
            @Override
            public void onLogoutSuccess() {
                Log.i("LK_Platform","onLogoutSuccess:");
            }
        });
    }

    public void exitGame(View view) {
        // Cancel is left empty, so only a successful exit is logged.
        mPluginInterface.TALTEVELExit(this, new Listener.ExitListener() {
            @Override
            public void onExitCancel() {
                //不需要实现就行
            }

            @Override
            public void onExitSuccess() {
                Log.i("LK_Platform","onExitSuccess:");
            }
        });
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.i("onActivityResult");
        // Results of Activities started for the SDK come back here and are handed on after the
        // framework call.
        mPluginInterface.onActivityResult(requestCode, resultCode, data);
    }
}
