/*
 * Parameters of a login request.
 */
package com.taltevel.helper.model;

public class LoginParams {

    /**
     * COMMON is the only constant, so a LoginParams holds either COMMON or null.
     */
    public enum LoginType {
        COMMON
    }

    private final LoginType loginType;

    public LoginParams(LoginType loginType) {
        this.loginType = loginType;
    }

    @Override
    public String toString() {
        return "LoginParams{loginType=" + loginType + "}";
    }
}
