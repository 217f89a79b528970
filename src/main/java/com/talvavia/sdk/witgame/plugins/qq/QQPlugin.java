/*
 * Reflective bridge to the optional QQSdk2 class for QQ login. It initializes the SDK, shows login
 * with a LoginListener, logs out, forwards activity results and reports whether QQ is installed.
 * Every call is a no-op when the instance could not be created, and reflection failures are
 * printed and swallowed.
 */
package com.talvavia.sdk.witgame.plugins.qq;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.talvavia.sdk.witgame.common.listener.LoginListener;
import com.talvavia.sdk.witgame.plugins.SdkPlugin;

import java.lang.reflect.Method;

public class QQPlugin extends SdkPlugin {
    @Override
    protected String getPluginClassName() {
        return "com.talvavia.sdk.witgame.qq.QQSdk2";
    }

    public void init(Context context) {
        if (!isInstanceNull()) {
            Method m = null;
            try {
                m = this.instance.getClass().getMethod("initSdk", Context.class);
                m.setAccessible(true);
                m.invoke(this.instance, context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The host must route its own onActivityResult here for the target to receive it; the three
     * values pass through unchanged.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isInstanceNull()) {
            Method m = null;
            try {
                m = this.instance.getClass().getMethod("onActivityResult", int.class, int.class, Intent.class);
                m.setAccessible(true);
                m.invoke(this.instance, requestCode, resultCode, data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * If the instance is missing or the call fails, the listener is never called, so the caller
     * gets no login outcome at all.
     */
    public void showLogin(Activity context, LoginListener listener) {
        if (!isInstanceNull()) {
            Method m = null;
            try {
                m = this.instance.getClass().getMethod("showQQLogin", Activity.class, LoginListener.class);
                m.setAccessible(true);
                m.invoke(this.instance, context, listener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void logout(Activity context) {
        if (!isInstanceNull()) {
            Method m = null;
            try {
                m = this.instance.getClass().getMethod("qqLogout", Activity.class);
                m.setAccessible(true);
                m.invoke(this.instance, context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns false when the instance is missing, the method is absent or the call throws; a null
     * or non-Boolean return also fails the cast and ends in false, so false does not prove QQ is
     * absent.
     */
    public boolean isInstalled(Context context) {
        if (!isInstanceNull()) {
            Method m = null;
            try {
                m = this.instance.getClass().getMethod("isQQInstalled", Context.class);
                m.setAccessible(true);
                return (boolean) m.invoke(this.instance, context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }
}
