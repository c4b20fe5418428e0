/* Stand-in for Xiaomi's game-center SDK (stubs/): the result of miUniPay; 0 is paid. */
package com.xiaomi.gamecenter.sdk;

public interface OnPayProcessListener {
    void finishPayProcess(int code);
}
