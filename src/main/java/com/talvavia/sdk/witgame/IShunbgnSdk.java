/*
 * Declares what a game can do with the SDK: initialize it with or without InitParams, show the
 * login and exit dialogs, pay, upload role data, forward activity pause and resume, and register
 * listeners. Only initSdk, pay and uploadRole take a listener with the call. Login, logout and
 * exit take no listener argument, so their listeners are registered through the setters instead.
 */
package com.talvavia.sdk.witgame;

import android.app.Activity;
import android.app.Application;

import com.talvavia.sdk.witgame.entity.InitParams;
import com.talvavia.sdk.witgame.entity.InitResult;
import com.talvavia.sdk.witgame.entity.LoginResult;
import com.talvavia.sdk.witgame.entity.PayParams;
import com.talvavia.sdk.witgame.entity.RoleData;

/**
 * The SDK as a game sees it; ShunbgnSdk.getInstance() hands it out.
 */
public interface IShunbgnSdk {

    boolean isLogin();

    LoginResult getLoginResult();

    InitResult getInitResult();

    void initSdk(Activity activity, ShunbgnSdkListener.InitListener initListener);

    void initSdk(Activity activity, InitParams initParams, ShunbgnSdkListener.InitListener initListener);

    void showLoginDialog(Activity activity, boolean isForce);

    void showExitDialog(Activity activity);

    void pay(Activity activity, PayParams payParams, ShunbgnSdkListener.PayListener payListener);

    void uploadRole(RoleData roleData, ShunbgnSdkListener.NormalListener normalListener);

    void onPause(Activity activity);

    void onResume(Activity activity);

    void setLoginListener(ShunbgnSdkListener.LoginListener loginListener);

    void setLogoutListener(ShunbgnSdkListener.LogoutListener logoutListener);

    void setExitListener(ShunbgnSdkListener.ExitListener exitListener);

    void initAliBaichuan(Application application);
}
