/*
 * Groups the callback types the game implements: one nested interface per result entity, each with
 * a single method that receives that result. InitListener, PayListener and NormalListener are
 * passed with individual IShunbgnSdk calls. LoginListener, LogoutListener and ExitListener are
 * registered through its setters.
 */
package com.talvavia.sdk.witgame;

import com.talvavia.sdk.witgame.entity.ExitResult;
import com.talvavia.sdk.witgame.entity.InitResult;
import com.talvavia.sdk.witgame.entity.LoginResult;
import com.talvavia.sdk.witgame.entity.LogoutResult;
import com.talvavia.sdk.witgame.entity.NormalResult;
import com.talvavia.sdk.witgame.entity.PayResult;

/**
 * The callbacks through which the SDK answers the game.
 */
public interface ShunbgnSdkListener {

    interface InitListener {
        void onInitCallBack(InitResult initResult);
    }

    interface LoginListener {
        void onLoginCallBack(LoginResult loginResult);
    }

    interface LogoutListener {
        void onLogoutCallBack(LogoutResult logoutResult);
    }

    interface ExitListener {
        void onExitCallBack(ExitResult exitResult);
    }

    interface PayListener {
        void onPayCallBack(PayResult payResult);
    }

    interface NormalListener {
        void onCallBack(NormalResult normalResult);
    }
}
