/*
 * Reflective bridge to the optional WXSdk2 class for WeChat login, covering initialization, a
 * no-argument login and an installed check. A missing instance or any reflection failure is
 * printed and ignored, and in that case isInstalled returns false.
 */
package com.talvavia.sdk.witgame.plugins.wechat;

import android.content.Context;

import com.talvavia.sdk.witgame.plugins.SdkPlugin;

import java.lang.reflect.Method;

public class WechatPlugin extends SdkPlugin {

    @Override
    protected String getPluginClassName() {
        return "com.talvavia.sdk.witgame.wechat.WXSdk2";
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
     * Takes no arguments and returns nothing, so no login outcome comes back through this call.
     */
    public void showLogin() {
        if (!isInstanceNull()) {
            Method m = null;
            try {
                m = this.instance.getClass().getMethod("showWXLogin");
                m.setAccessible(true);
                m.invoke(this.instance);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Also returns false when the instance is missing or the call fails, so false does not prove
     * WeChat is absent.
     */
    public boolean isInstalled(Context context) {
        if (!isInstanceNull()) {
            Method m = null;
            try {
                m = this.instance.getClass().getMethod("isWXAppInstalled", Context.class);
                m.setAccessible(true);
                return (boolean) m.invoke(this.instance, context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }
}
