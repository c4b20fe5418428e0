/*
 * Callbacks through which the SDK entry points report their results to the game.
 */
package com.taltevel.helper;

import com.taltevel.helper.callback.AuthInfo;
import com.taltevel.helper.callback.InitInfo;
import com.taltevel.helper.callback.PayInfo;

public interface Listener {

    /**
     * Besides the init result, InitListener also receives account switch results and logout, so
     * one implementation covers all three.
     */
    interface InitListener {
        void onInitSuccess(InitInfo init);

        void onInitFailed(String reason);

        void onSwitchAccountSuccess(AuthInfo authInfo);

        void onSwitchAccountFailed(String reason);

        void onLogoutSuccess();
    }

    interface LoginListener {
        void onLoginSuccess(AuthInfo login);

        void onloginFailed(String reason);

        /**
         * Cancellation is reported apart from failure and carries no reason.
         */
        void onLoginCancel();
    }

    interface PayListener {
        void onPaySuccess(PayInfo payInfo);

        void onPayFailed(String reason);

        void onPayCancel();
    }

    /**
     * Same signature as InitListener.onLogoutSuccess but a separate type, so one class can
     * implement both.
     */
    interface LogoutListener {
        void onLogoutSuccess();
    }

    interface ExitListener {
        void onExitSuccess();

        void onExitCancel();
    }
}
