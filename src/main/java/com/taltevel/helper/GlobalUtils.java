/*
 * Loads SDK configuration into package-visible static strings. init reads URL, key and debug
 * settings from the asset ok_config.cfg as Java properties, then initMetaData reads ids, keys,
 * version, login flag and orientation from the application's manifest meta-data. The fields keep
 * their defaults until init runs, so readers in this package depend on it having been called
 * first; a failure reading the asset is logged and does not stop the meta-data step.
 */
package com.taltevel.helper;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.taltevel.helper.utils.Logger;

import java.io.InputStream;
import java.util.Properties;

public class GlobalUtils {

  static String LOGIN_AUTH_URL = "";
  static String PREPAY_URL = "";
  static String PAY_PUBLICKEY = "";
  static String DEBUG_MODE = "";

  static String GAME_ID = "";
  static String CHANNEL_ID = "";
  static String CHANNEL_VERSION = "";

  /**
   * This is the only field with a non-empty default; it stays "landscape" unless the
   * LK_Orientation meta-data key is present.
   */
  static String LK_ORIENTATION = "landscape";
  static String SERVER_ID = "";
  static String APPID = "";
  static String APPKEY = "";

  static String TALTEVEL_LOGIN = "";

  static void init(Context context) {
    try {
      Properties properties = new Properties();
      try (InputStream in = context.getAssets().open("ok_config.cfg")) {
        properties.load(in);
      }

      // getProperty returns null for a missing key, so a config without one of these keys replaces
      // its empty default with null.
      PREPAY_URL = properties.getProperty("pre_pay_url");
      PAY_PUBLICKEY = properties.getProperty("publicKey");
      LOGIN_AUTH_URL = properties.getProperty("login_url");
      DEBUG_MODE = properties.getProperty("debug_mode");

      Logger.i("PREPAY_URL=" + PREPAY_URL);
      Logger.i("LOGIN_AUTH_URL=" + LOGIN_AUTH_URL);
    } catch (Exception e) {
      e.printStackTrace();
      Logger.i("Not find in ok_config.");
    }

    // Runs whether or not the config asset loaded, because any exception above is caught first.
    initMetaData(context);
  }


  private static void initMetaData(Context context){
    try {
      // Meta-data values may be numbers or strings, so each one is read as an Object and turned
      // into text with toString.
      ApplicationInfo appInfo = context.getApplicationContext().getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
      if (appInfo.metaData != null) {
        Object tmpGameId = appInfo.metaData.get("GameId");
        if (tmpGameId != null) {
          String tmpValue = tmpGameId.toString();
          // A leading "<a>" is removed by dropping its three characters, so "<a>1001" becomes
          // "1001"; values without the prefix are kept as they are.
          if (tmpValue.startsWith("<a>")) {
            GAME_ID = tmpValue.substring(3);
          } else {
            GAME_ID = tmpValue;
          }
        }

        Object appId = appInfo.metaData.get("AppId");
        if (appId != null) {
          String tmpValue = appId.toString();
          if (tmpValue.startsWith("<a>")) {
            // Only AppId and AppKey are trimmed of surrounding whitespace.
            APPID = tmpValue.substring(3).trim();
          } else {
            APPID = tmpValue.trim();
          }
        }

        Object appKey = appInfo.metaData.get("AppKey");
        if (appKey != null) {
          String tmpValue = appKey.toString();
          if (tmpValue.startsWith("<a>")) {
            APPKEY = tmpValue.substring(3).trim();
          } else {
            APPKEY = tmpValue.trim();
          }
        }

        Object channelVersion = appInfo.metaData.get("ChannelVersion");
        if (channelVersion != null) {
          String tmpValue = channelVersion.toString();
          if (tmpValue.startsWith("<a>")) {
            CHANNEL_VERSION = tmpValue.substring(3);
          } else {
            CHANNEL_VERSION = tmpValue;
          }
        }

        Object channelId = appInfo.metaData.get("ChannelId");
        if (channelId != null) {
          String tmpValue = channelId.toString();
          if (tmpValue.startsWith("<a>")) {
            CHANNEL_ID = tmpValue.substring(3);
          } else {
            CHANNEL_ID = tmpValue;
          }
        }

        Object serverId = appInfo.metaData.get("SERVER_ID");
        if (serverId != null) {
          String tmpValue = serverId.toString();
          if (tmpValue.startsWith("<a>")) {
            SERVER_ID = tmpValue.substring(3);
          } else {
            SERVER_ID = tmpValue;
          }
        }

        Object taltevelLogin = appInfo.metaData.get("TALTEVEL_LOGIN");
        if (taltevelLogin != null) {
          String tmpValue = taltevelLogin.toString();
          if (tmpValue.startsWith("<a>")) {
            TALTEVEL_LOGIN = tmpValue.substring(3);
          } else {
            TALTEVEL_LOGIN = tmpValue;
          }
        }

        Object orientation = appInfo.metaData.get("LK_Orientation");
        if (orientation != null) {
          String tmpValue = orientation.toString();
          if (tmpValue.startsWith("<a>")) {
            LK_ORIENTATION = tmpValue.substring(3);
          } else {
            LK_ORIENTATION = tmpValue;
          }
        }
        // appKey 为密钥，不写入日志
        Logger.i("GameId：" + GAME_ID + "，appId：" + APPID
                    + "，ChannelVersion：" + CHANNEL_VERSION + "，ChannelId：" + CHANNEL_ID + "，SERVER_ID：" + SERVER_ID
                    + "，TALTEVEL_LOGIN：" + TALTEVEL_LOGIN+",LK_Orientation:"+LK_ORIENTATION);
      }
    }catch (PackageManager.NameNotFoundException e) {
      // Only a missing package is caught here; an absent meta-data key just leaves its field at
      // the default.
      Logger.i("Not find in manifest.");
    }
  }
}
