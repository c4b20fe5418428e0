/*
 * Result of a verified login: the platform user id and the login server's token.
 */
package com.taltevel.helper.callback;

public class AuthInfo {
    private final String userId;
    private final String token;
    private final String extra;
    private final String code;

    public AuthInfo(String userId, String token, String extra, String code) {
        this.userId = userId;
        this.token = token;
        this.extra = extra;
        this.code = code;
    }

    public String getUserId() {
        return userId;
    }

    @Override
    public String toString() {
        return "AuthInfo{userId=" + userId + ", token=" + token + ", extra=" + extra + ", code=" + code + "}";
    }
}
