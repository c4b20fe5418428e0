/*
 * Defines the entry points that callers drive: the lifecycle hooks only log by default, init,
 * login, pay, logout and exit are left to subclasses, and the role-reporting methods are final.
 * TALTEVELCreateRole, TALTEVELEnterGame and TALTEVELUpdateLevel copy only non-empty strings and non-zero
 * numbers from their params into the static fields of User. Each then calls an empty protected
 * hook (createRole, enterGame, updatelevel) that a subclass overrides to act on the updated User
 * state. Because missing values are skipped, User keeps whatever an earlier call stored, so its
 * contents depend on the order of these calls.
 */
package com.taltevel.helper;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.taltevel.helper.model.CreateRoleParams;
import com.taltevel.helper.model.EnterGameParams;
import com.taltevel.helper.model.InitParams;
import com.taltevel.helper.model.LoginParams;
import com.taltevel.helper.model.PayParams;
import com.taltevel.helper.model.RoleUpdateParams;
import com.taltevel.helper.utils.Logger;
import com.taltevel.helper.utils.User;

/**
 * 所有SDK接口类的基类，包含可供子类重写的生命周期回调方法
 */

public abstract class BaseInterface {

  /**
   * The lifecycle methods from here to onDestroy only log; they run only when the caller forwards
   * each Activity callback, and subclasses override the ones they need.
   */
  public void onCreate(Activity activity) {
    Logger.d("Execute onCreate method. activity=" + activity);
  }

  public void onRestart(Activity activity) {
    Logger.d("Execute onRestart method. activity=" + activity);
  }

  public void onStart(Activity activity) {
    Logger.d("Execute onStart method. activity=" + activity);
  }

  public void onResume(Activity activity) {
    Logger.d("Execute onResume method. activity=" + activity);
  }

  public void onPause(Activity activity) {
    Logger.d("Execute onPause method. activity=" + activity);
  }

  public void onStop(Activity activity) {
    Logger.d("Execute onStop method. activity=" + activity);
  }

  public void onNewIntent(Intent intent){
    Logger.d("Execute onNewIntent method. intent=" + intent);
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    Logger.d("Execute onActivityResult method. requestCode=" + requestCode + ", resultCode=" + resultCode + ", data=" + data);
  }

  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // The arrays are concatenated directly, so the log shows their identity strings, not their
    // contents.
    Logger.d("Execute onRequestPermissionsResult method. requestCode=" + requestCode + ", permissions=" + permissions + ", grantResults=" + grantResults);
  }

  public void onDestroy(Activity activity) {
    Logger.d("Execute onDestroy method. activity=" + activity);
  }

  protected abstract void onInit(Activity activity, InitParams initParams, Listener.InitListener initListener);

  /**
   * Final, so every subclass gets the same log line before onInit runs; initParams must be
   * non-null because toString is called on it.
   */
  public final void TALTEVELInit(final Activity activity, final InitParams initParams, final Listener.InitListener initListener) {
    Logger.d("call init method -> params: " + initParams.toString() + ",  listener: " + initListener);
    onInit(activity, initParams, initListener);
  }

  public abstract void TALTEVELLogin(Activity activity, LoginParams loginParams, Listener.LoginListener loginListener);

  public abstract void TALTEVELPay(Activity activity, PayParams payParams, Listener.PayListener payListener);

  public abstract void TALTEVELLogout(Activity activity, String orientation, Listener.LogoutListener logoutListener);

  /**
   * Example: a call with an empty roleName leaves the previous User.roleName in place, and a
   * createRoleTime of 0 keeps the stored time. Career is stored in User.roleProfession here, while
   * TALTEVELEnterGame stores it in User.roleCareer.
   */
  public final void TALTEVELCreateRole(CreateRoleParams createRoleParams) {
    Logger.d("call createRole method -> params: " + createRoleParams.toString());
    if (!TextUtils.isEmpty(createRoleParams.getUserId())) {
      User.userId = createRoleParams.getUserId();
    }
    if (!TextUtils.isEmpty(createRoleParams.getChannelUserId())) {
      User.channelUserId = createRoleParams.getChannelUserId();
    }
    if (!TextUtils.isEmpty(createRoleParams.getServerId())) {
      User.serverId = createRoleParams.getServerId();
    }
    if (!TextUtils.isEmpty(createRoleParams.getServerName())) {
      User.serverName = createRoleParams.getServerName();
    }
    if (!TextUtils.isEmpty(createRoleParams.getRoleId())) {
      User.roleId = createRoleParams.getRoleId();
    }
    if (!TextUtils.isEmpty(createRoleParams.getRoleName())) {
      User.roleName = createRoleParams.getRoleName();
    }
    if (createRoleParams.getCreateRoleTime() != 0) {
      User.createRoleTime = createRoleParams.getCreateRoleTime();
    }
    if (!TextUtils.isEmpty(createRoleParams.getRoleCareer())) {
      User.roleProfession = createRoleParams.getRoleCareer();
    }
    // The hook is called after all User fields are merged, so an override sees the combined
    // values.
    createRole();
  }

  protected void createRole(){
  }

  /**
   * Uses the same merge rule as TALTEVELCreateRole over a wider set of role fields; roleLevel and
   * vipLevel of 0 count as missing, so a level of 0 never overwrites a stored level.
   */
  public final void TALTEVELEnterGame(EnterGameParams enterGameParams){
    Logger.d("call enterGame method -> params: " + enterGameParams);
    if (!TextUtils.isEmpty(enterGameParams.getUserId())) {
      User.userId = enterGameParams.getUserId();
    }
    if (!TextUtils.isEmpty(enterGameParams.getChannelUserId())) {
      User.channelUserId = enterGameParams.getChannelUserId();
    }
    if (!TextUtils.isEmpty(enterGameParams.getServerId())) {
      User.serverId = enterGameParams.getServerId();
    }
    if (!TextUtils.isEmpty(enterGameParams.getServerName())) {
      User.serverName = enterGameParams.getServerName();
    }
    if (!TextUtils.isEmpty(enterGameParams.getRoleId())) {
      User.roleId = enterGameParams.getRoleId();
    }
    if (!TextUtils.isEmpty(enterGameParams.getRoleName())) {
      User.roleName = enterGameParams.getRoleName();
    }
    if (enterGameParams.getRoleLevel() != 0) {
      User.roleLevel = enterGameParams.getRoleLevel();
    }
    if (enterGameParams.getVipLevel() != 0) {
      User.roleVip = enterGameParams.getVipLevel();
    }
    if (!TextUtils.isEmpty(enterGameParams.getRoleUnion())) {
      User.roleUnion = enterGameParams.getRoleUnion();
    }
    if (!TextUtils.isEmpty(enterGameParams.getRoleBalance())) {
      User.roleBalance = enterGameParams.getRoleBalance();
    }
    if (!TextUtils.isEmpty(enterGameParams.getRoleCareer())) {
      User.roleCareer = enterGameParams.getRoleCareer();
    }
    if (!TextUtils.isEmpty(enterGameParams.getRoleGender())) {
      User.roleGender = enterGameParams.getRoleGender();
    }
    if (!TextUtils.isEmpty(enterGameParams.getRoleFaction())) {
      User.roleFaction = enterGameParams.getRoleFaction();
    }
    if (enterGameParams.getCreateRoleTime() != 0) {
      User.createRoleTime = enterGameParams.getCreateRoleTime();
    }
    enterGame();
  }

  protected void enterGame(){
  }

  /**
   * Only the role id, name, level, VIP, union and balance are updated; the user and server fields
   * stay as earlier calls set them.
   */
  public final void TALTEVELUpdateLevel(RoleUpdateParams roleUpdateParams){
    Logger.d("call UpdateLevel -> params: " + roleUpdateParams.toString());

    if (!TextUtils.isEmpty(roleUpdateParams.getRoleId())) {
      User.roleId = roleUpdateParams.getRoleId();
    }
    if (!TextUtils.isEmpty(roleUpdateParams.getRoleName())) {
      User.roleName = roleUpdateParams.getRoleName();
    }
    if (roleUpdateParams.getRoleLevel() != 0) {
      User.roleLevel = roleUpdateParams.getRoleLevel();
    }
    if (roleUpdateParams.getVipLevel() != 0) {
      User.roleVip = roleUpdateParams.getVipLevel();
    }
    if (!TextUtils.isEmpty(roleUpdateParams.getRoleUnion())) {
      User.roleUnion = roleUpdateParams.getRoleUnion();
    }
    if (!TextUtils.isEmpty(roleUpdateParams.getRoleBalance())) {
      User.roleBalance = roleUpdateParams.getRoleBalance();
    }

    updatelevel();
  }

  protected void updatelevel(){
  }

  public abstract void TALTEVELExit(Activity activity, Listener.ExitListener exitListener);

  /**
   * The default user center and BBS entry points only log, so a subclass without these features
   * can leave them as they are.
   */
  public void TALTEVELUserCenter(Activity activity, String orientation){
    Logger.d("call userCenter method -> params: " + orientation);
  }

  public void TALTEVELEnterBBS(Activity activity, String orientation){
    Logger.d("call enterBBS method -> params: " + orientation);
  }

  /**
   * Returns false unless a subclass overrides it.
   */
  public boolean TALTEVELJoinQQGroup(Activity activity, String group_key){
    Logger.d("call enterJoin method -> params: " + group_key);
    return false;
  }

}
