/*
 * Reflective bridge to the optional TrackingioSdk class for install, login, payment, order, role
 * and session tracking. Each method resolves the target method by name and exact parameter types
 * and invokes it on the single instance made by SdkPlugin. Any failure is printed and dropped, and
 * a missing instance makes every call a no-op. The payment and order calls insert the currency
 * code CNY themselves, so callers pass only the order id and the amount.
 */
package com.talvavia.sdk.witgame.plugins.trackingio;

import android.app.Activity;

import com.talvavia.sdk.witgame.plugins.SdkPlugin;

import java.lang.reflect.Method;

public class TrackingPlugin extends SdkPlugin {

    @Override
    protected String getPluginClassName() {
        return "com.talvavia.sdk.witgame.trackingio.TrackingioSdk";
    }

    public void init(Activity activity, String appKey, String channel) {
        if (!isInstanceNull()) {
            Method m = null;
            try {
                // appKey and channel are passed unchanged, after the activity.
                m = this.instance.getClass().getMethod("initSdk", Activity.class, String.class, String.class);
                m.setAccessible(true);
                m.invoke(this.instance, activity, appKey, channel);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void register(String deviceId) {
        if (!isInstanceNull()) {
            Method m = null;
            try {
                m = this.instance.getClass().getMethod("register", String.class);
                m.setAccessible(true);
                m.invoke(this.instance, deviceId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void notifyLoginSuccess(String userId) {
        if (!isInstanceNull()) {
            Method m = null;
            try {
                m = this.instance.getClass().getMethod("loginSuccess", String.class);
                m.setAccessible(true);
                m.invoke(this.instance, userId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void trackPayment(String payType, String orderId, float amount) {
        if (!isInstanceNull()) {
            Method m = null;
            try {
                // The target signature is (String, String, String, float), with CNY inserted
                // third; for example, trackPayment("p", "A1", 6.0f) invokes payment("p", "A1",
                // "CNY", 6.0).
                m = this.instance.getClass().getMethod("payment", String.class, String.class, String.class, float.class);
                m.setAccessible(true);
                m.invoke(this.instance, payType, orderId, "CNY", amount);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setOrder(String orderId, float amount) {
        if (!isInstanceNull()) {
            Method m = null;
            try {
                // Here CNY sits between the id and the amount; for example, setOrder("A1", 6.0f)
                // invokes setOrder("A1", "CNY", 6.0).
                m = this.instance.getClass().getMethod("setOrder", String.class, String.class, float.class);
                m.setAccessible(true);
                m.invoke(this.instance, orderId, "CNY", amount);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void exit() {
        if (!isInstanceNull()) {
            Method m = null;
            try {
                m = this.instance.getClass().getMethod("exitSdk");
                m.setAccessible(true);
                m.invoke(this.instance);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void createRole() {
        if (!isInstanceNull()) {
            Method m = null;
            try {
                // Takes no role details; the target receives only the fact that the event
                // happened.
                m = this.instance.getClass().getMethod("createRoleEvent");
                m.setAccessible(true);
                m.invoke(this.instance);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void trackStart(String id) {
        if (!isInstanceNull()) {
            Method m = null;
            try {
                // trackStart and trackEnd each pass their id straight to the target method of the
                // same name, with no pairing or checking done here.
                m = this.instance.getClass().getMethod("trackStart", String.class);
                m.setAccessible(true);
                m.invoke(this.instance, id);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void trackEnd(String id) {
        if (!isInstanceNull()) {
            Method m = null;
            try {
                m = this.instance.getClass().getMethod("trackEnd", String.class);
                m.setAccessible(true);
                m.invoke(this.instance, id);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
