/* Stand-in for Xiaomi's game-center SDK (stubs/): the result of miAppExit; 10001 is exit. */
package com.xiaomi.gamecenter.sdk;

public interface OnExitListner {
    void onExit(int code);
}
