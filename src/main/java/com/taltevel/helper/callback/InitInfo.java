/*
 * Result of SDK initialisation: whether the platform offers account switching and logout.
 */
package com.taltevel.helper.callback;

public class InitInfo {
    private final boolean switchAccount;
    private final boolean logout;

    public InitInfo(boolean switchAccount, boolean logout) {
        this.switchAccount = switchAccount;
        this.logout = logout;
    }

    @Override
    public String toString() {
        return "InitInfo{switchAccount=" + switchAccount + ", logout=" + logout + "}";
    }
}
