// Stand-in for the USDK host, which is not rebuilt here (README, "Stand-ins"): the base of a
// channel plug-in, with just the members com.zenvoza.usdk.plugin.QiQiYouSDKPlugin calls and
// overrides. It answers from what it is sent and hands every result to whoever loaded the
// plug-in (the ResultListener), on the main thread.
package com.zenvoza.usdk.bridge;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.zenvoza.usdk.api.GameInfo;
import com.zenvoza.usdk.api.IExitGameListener;
import com.zenvoza.usdk.api.PayParams;
import com.zenvoza.usdk.api.UserInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Hashtable;

public abstract class AbsSDKPlugin {

    /** The plug-in's parameters (JSON), a file shipped in the app's assets. */
    public static final String SDK_PARAMS_FILE = "usdk_sdk_params.json";

    /** Where the host's results go: the app that loaded the plug-in. */
    public interface ResultListener {
        void onLoginSuccess(UserInfo userInfo);

        void onLoginFailed(String msg);

        void onPaySuccess();

        void onPayFailed(String msg);
    }

    public static class PayResponse {
        /** The order the pay data was asked for. */
        public final PayParams payParams;

        public PayResponse(PayParams payParams) {
            this.payParams = payParams;
        }
    }

    public static class TokenVerifyResponse {
        private boolean success;
        private String respMsg;
        public String uSdkUniqueKey;
        public String uSdkToken;

        public boolean isSuccess() {
            return success;
        }

        public String getRespMsg() {
            return respMsg;
        }
    }

    protected Context mContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ResultListener resultListener;
    private UserInfo currentUser;

    public AbsSDKPlugin(Context ctx) {
        this.mContext = ctx;
    }

    public void setResultListener(ResultListener resultListener) {
        this.resultListener = resultListener;
    }

    public abstract void onApplicationCreate(Application app);

    public void onCreate(Activity activity) {
    }

    public void onResume(Activity activity) {
    }

    public void onPause(Activity activity) {
    }

    public abstract void login(Activity activity);

    public abstract void pay(Activity activity, PayParams payParams);

    public abstract void onSubmitGameInfo(GameInfo gameInfo);

    public abstract void exit(Activity activity, GameInfo gameInfo, IExitGameListener exitListener);

    /** The host has no order server here: the answer carries back the order it was asked for. */
    public PayResponse requestPayData(PayParams payParams) {
        return new PayResponse(payParams);
    }

    /** The plug-in's parameters as text, "" when the file cannot be read. */
    public String getSDKParams() {
        try {
            InputStream in = mContext.getAssets().open(SDK_PARAMS_FILE);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /** The host's id for a channel user. */
    public String createUSDKUserId(String uid) {
        return "usdk_" + uid;
    }

    /**
     * Accepts a channel user id ("userid") with its token ("token"); the host's token is derived
     * from the host's user id and the channel's token, so it changes with either.
     */
    public TokenVerifyResponse tokenVerify(Activity activity, String userId, Hashtable<String, Object> params) {
        TokenVerifyResponse resp = new TokenVerifyResponse();
        Object uid = params.get("userid");
        Object token = params.get("token");
        if (TextUtils.isEmpty(userId) || uid == null || TextUtils.isEmpty(uid.toString())
                || token == null || TextUtils.isEmpty(token.toString())) {
            resp.respMsg = "token校验失败：缺少用户或token";
            return resp;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest((userId + ":" + token).getBytes("UTF-8"));
            resp.uSdkToken = String.format("%032x", new BigInteger(1, hash));
        } catch (Exception e) {
            resp.respMsg = "token校验失败：" + e;
            return resp;
        }
        resp.success = true;
        resp.respMsg = "token校验成功";
        resp.uSdkUniqueKey = userId;
        return resp;
    }

    public void setCurrentUser(UserInfo userInfo) {
        this.currentUser = userInfo;
    }

    public void notifyLoginSuccess(final UserInfo userInfo) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (resultListener != null) {
                    resultListener.onLoginSuccess(userInfo);
                }
            }
        });
    }

    public void notifyLoginFailed(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (resultListener != null) {
                    resultListener.onLoginFailed(msg);
                }
            }
        });
    }

    public void notifyPaySuccess() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (resultListener != null) {
                    resultListener.onPaySuccess();
                }
            }
        });
    }

    public void notifyPayFailed(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (resultListener != null) {
                    resultListener.onPayFailed(msg);
                }
            }
        });
    }

    public void showMsg(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void runOnUiThread(Runnable runnable) {
        mainHandler.post(runnable);
    }

    /** Starts the app's launcher activity again in a new task. */
    public void restartApp(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }
    }
}
