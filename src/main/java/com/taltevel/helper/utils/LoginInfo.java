/*
 * Request map of the login server's session check: the app id, the platform uid, the session data
 * as JSON text, and the game, channel version and channel ids stored in User before the check.
 */
package com.taltevel.helper.utils;

import org.json.JSONObject;

import java.util.HashMap;

public class LoginInfo {
    private final String appId;
    private final String uid;
    private final JSONObject data;

    public LoginInfo(String appId, String uid, JSONObject data) {
        this.appId = appId;
        this.uid = uid;
        this.data = data;
    }

    public HashMap<String, String> getLoginInfo() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("appId", appId);
        map.put("uid", uid);
        map.put("data", data.toString());
        map.put("gameId", User.gameId);
        map.put("channelVersion", User.channelVersion);
        map.put("channelId", User.channelId);
        return map;
    }
}
