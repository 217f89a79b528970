/*
 * Base for optional integrations that are loaded by class name. The constructor resolves the name
 * the subclass supplies with Class.forName and builds an instance through the declared no-arg
 * constructor, made accessible first. A missing class or a failing constructor is only logged or
 * printed and leaves pluginClass or instance null. Subclasses check isInstanceNull before each
 * reflective call, so an absent integration turns every call into a no-op.
 */
package com.talvavia.sdk.witgame.plugins;

import android.os.Looper;

import com.talvavia.sdk.witgame.common.utils.LogHelper;

import java.lang.reflect.Constructor;

public abstract class SdkPlugin {
    protected Class pluginClass;
    protected Object instance;

    public SdkPlugin() {
        // getPluginClassName runs inside the superclass constructor, before subclass fields are
        // set, so it must return a constant.
        pluginClass = loadClass(getPluginClassName());
        createInstance();
    }

    public SdkPlugin(Object... args) {
        pluginClass = loadClass(getPluginClassName());
        createInstance(args);
    }

    // The plugin is always created through its no-arg constructor; args are not used.
    protected void createInstance(Object... args) {
        if (this.pluginClass != null) {
            try {
                Constructor constructor;

                constructor = this.pluginClass.getDeclaredConstructor();
                constructor.setAccessible(true);
                this.instance = constructor.newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Compares the main looper's thread with the current thread; checkMainThread throws a
     * RuntimeException when they differ.
     */
    protected boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    public boolean isInstanceNull() {
        return this.instance == null;
    }

    public boolean isClassNull() {
        return this.pluginClass == null;
    }

    protected void checkMainThread() {
        if (!isMainThread()) {
            throw new RuntimeException("该方法只能在主线程调用");
        }
    }

    private Class loadClass(String name) {
        Class c = null;
        try {
            c = Class.forName(name);
        } catch (ClassNotFoundException e) {
            LogHelper.e(SdkPlugin.class.getSimpleName(), "NotFound " + name);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return c;
    }

    abstract protected String getPluginClassName();
}
