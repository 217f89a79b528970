package com.zenvoza.h5game;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.qqybt.jlqz.R;
import com.zenvoza.usdk.api.GameInfo;
import com.zenvoza.usdk.api.PayParams;
import com.zenvoza.usdk.api.UserInfo;
import com.zenvoza.usdk.bridge.AbsSDKPlugin;

import org.json.JSONObject;

/**
 * The object the game page reaches as window.zenvoza: it hands the page's calls and the
 * activity's lifecycle to the channel plug-in, and the plug-in's results back to the page.
 */
public class JsHelper implements AbsSDKPlugin.ResultListener {

    private final H5GameActivity mActivity;
    private final AbsSDKPlugin mSdkPlugin;

    public JsHelper(H5GameActivity activity) {
        mActivity = activity;
        mSdkPlugin = MyApplication.getSdkPlugin();
        mSdkPlugin.setResultListener(this);
    }

    // The page calls in on the WebView's own thread; the plug-in's SDK must be called on the main one.

    @JavascriptInterface
    public void login() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSdkPlugin.login(mActivity);
            }
        });
    }

    /** serverPayData: the order the game's server made for the channel (JSON). */
    @JavascriptInterface
    public void pay(final String serverPayData) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PayParams payParams = new PayParams();
                payParams.setServerPayData(serverPayData);
                mSdkPlugin.pay(mActivity, payParams);
            }
        });
    }

    @JavascriptInterface
    public void submitRoleInfo(String serverId, String serverName, String roleId, String roleName, String roleLevel) {
        final GameInfo gameInfo = new GameInfo();
        gameInfo.setServerId(serverId);
        gameInfo.setServerName(serverName);
        gameInfo.setRoleId(roleId);
        gameInfo.setRoldName(roleName);
        gameInfo.setRoleLevel(roleLevel);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSdkPlugin.onSubmitGameInfo(gameInfo);
            }
        });
    }

    @JavascriptInterface
    public void exit() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSdkPlugin.exit(mActivity, null, null);
            }
        });
    }

    // The activity's lifecycle; the plug-in has calls for onCreate, onResume and onPause only.

    public void onCreate(Activity activity) {
        mSdkPlugin.onCreate(activity);
    }

    public void onStart(Activity activity) {
    }

    public void onResume(Activity activity) {
        mSdkPlugin.onResume(activity);
    }

    public void onRestart(Activity activity) {
    }

    public void onPause(Activity activity) {
        mSdkPlugin.onPause(activity);
    }

    public void onStop(Activity activity) {
    }

    public void onDestroy(Activity activity) {
    }

    public void onNewIntent(Activity activity, Intent intent) {
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    /** Back goes back in the page's history; with none left it asks the plug-in to exit. */
    public void onBackPressed(Activity activity) {
        WebView webView = activity.findViewById(R.id.wv_content);
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            mSdkPlugin.exit(activity, null, null);
        }
    }

    // The plug-in's results, back to the page.

    @Override
    public void onLoginSuccess(UserInfo userInfo) {
        JSONObject user = new JSONObject();
        try {
            user.put("userId", userInfo.getUserId());
            user.put("token", userInfo.getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
        mActivity.jsCallback("javascript:onLoginSuccess(" + user + ")");
    }

    @Override
    public void onLoginFailed(String msg) {
        mActivity.jsCallback("javascript:onLoginFailed(" + JSONObject.quote(msg) + ")");
    }

    @Override
    public void onPaySuccess() {
        mActivity.jsCallback("javascript:onPaySuccess()");
    }

    @Override
    public void onPayFailed(String msg) {
        mActivity.jsCallback("javascript:onPayFailed(" + JSONObject.quote(msg) + ")");
    }
}
