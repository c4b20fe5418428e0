/*
 * Application start-up that initialises GlobalUtils and HttpUtils before the base class's
 * onCreate. It then passes the app id and key held in GlobalUtils to MiCommplatform.Init.
 */
package com.taltevel.helper;

import com.linekong.http.Config;
import com.linekong.http.HttpUtils;
import com.taltevel.helper.utils.Logger;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnInitProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;

import java.util.List;

/**
 * TALTEVEL Application 初始化
 */
public class OKApplication extends BaseApplication {
    @Override
    public void onCreate() {
        GlobalUtils.init(this);
        HttpUtils.init(this,Config.Channel.CHINA);
        super.onCreate();
        MiAppInfo appInfo = new MiAppInfo();
        appInfo.setAppId(GlobalUtils.APPID);
        appInfo.setAppKey(GlobalUtils.APPKEY);
        MiCommplatform.Init(this, appInfo, new OnInitProcessListener() {
            @Override
            public void finishInitProcess(List<String> loginMethod, int gameConfig) {
                Logger.i("MI Init success");
            }

            @Override
            public void onMiSplashEnd() {

            }
        });
    }

}
