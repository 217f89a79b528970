/*
 * Forwards analytics events and the device-id request to the optional GismSdk2 class by
 * reflection. Each method looks up a public method on the loaded instance by exact name and
 * parameter types and invokes it, repeating the lookup on every call. When the instance is null,
 * nothing happens. Any failure, whether the method is missing, the arguments mismatch or the
 * target throws, is printed and swallowed, so callers never see an error.
 */
package com.talvavia.sdk.witgame.plugins.gism;

import android.app.Application;

import com.talvavia.sdk.witgame.plugins.SdkPlugin;

import java.lang.reflect.Method;
import java.util.Map;

public class GismPlugin extends SdkPlugin {
    @Override
    protected String getPluginClassName() {
        return "com.talvavia.sdk.witgame.gism.GismSdk2";
    }

    public void init(Application application) {
        if (!isInstanceNull()) {
            Method m = null;
            try {
                m = this.instance.getClass().getMethod("init", Application.class);
                m.setAccessible(true);
                m.invoke(this.instance, application);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void trackRegister(String channel, boolean success) {
        if (!isInstanceNull()) {
            Method m = null;
            try {
                // Primitive classes such as boolean.class must match primitive parameters exactly;
                // a target declaring Boolean would not be found and the event would be dropped
                // silently.
                m = this.instance.getClass().getMethod("onRegEvent", String.class, boolean.class);
                m.setAccessible(true);
                m.invoke(this.instance, channel, success);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void trackPay(boolean status, float amount, String payType) {
        if (!isInstanceNull()) {
            Method m = null;
            try {
                // Every argument is boxed for invoke and unboxed into the target's boolean, float
                // and String parameters, so amount keeps float precision only.
                m = this.instance.getClass().getMethod("onPayEvent", boolean.class, float.class, String.class);
                m.setAccessible(true);
                m.invoke(this.instance, status, amount, payType);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void trackRoleUpgrade(Map<String, String> roleInfo, int level) {
        if (!isInstanceNull()) {
            Method m = null;
            try {
                // roleInfo matches only a parameter declared as Map; a target that declares
                // HashMap would not be found.
                m = this.instance.getClass().getMethod("onRoleUpgradeEvent", Map.class, int.class);
                m.setAccessible(true);
                m.invoke(this.instance, roleInfo, level);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void trackCreateRole(Map<String, String> roleInfo) {
        if (!isInstanceNull()) {
            Method m = null;
            try {
                m = this.instance.getClass().getMethod("onCreateRoleEvent", Map.class);
                m.setAccessible(true);
                m.invoke(this.instance, roleInfo);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void trackLogin(String uid) {
        if (!isInstanceNull()) {
            Method m = null;
            try {
                m = this.instance.getClass().getMethod("onLoginEvent", String.class);
                m.setAccessible(true);
                m.invoke(this.instance, uid);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void trackExit() {
        if (!isInstanceNull()) {
            Method m = null;
            try {
                m = this.instance.getClass().getMethod("onExitApp");
                m.setAccessible(true);
                m.invoke(this.instance);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void trackLaunch() {
        if (!isInstanceNull()) {
            Method m = null;
            try {
                m = this.instance.getClass().getMethod("onLaunchApp");
                m.setAccessible(true);
                m.invoke(this.instance);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void enableDebug() {
        if (!isInstanceNull()) {
            Method m = null;
            try {
                // Enables debugging in the target through its no-argument debug method.
                m = this.instance.getClass().getMethod("debug");
                m.setAccessible(true);
                m.invoke(this.instance);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void fetchOaid(IOaidCallBack callBack) {
        if (!isInstanceNull()) {
            Method m = null;
            try {
                // The callback is looked up as Object, so the target's getOaId must declare an
                // Object parameter. The result arrives only through the callback, so when the
                // instance is missing or the call fails, the callback is never invoked.
                m = this.instance.getClass().getMethod("getOaId", Object.class);
                m.setAccessible(true);
                m.invoke(this.instance, callBack);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
