/*
 * Base class for the preference stores. It opens a private SharedPreferences file, SdkSP by
 * default, on the application context and wraps its typed getters and putters. Every write uses
 * commit, so it runs synchronously and its boolean result says whether it reached disk. Each put
 * method refuses a null or blank key by returning false.
 */
package com.talvavia.sdk.witgame.data.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.Set;

public class PrefStorage {
    protected Context context;
    protected SharedPreferences preferences;
    private static final String SHARED_PREFS_NAME = "SdkSP";

    public PrefStorage(Context context) {
        this(context, SHARED_PREFS_NAME);
    }

    public PrefStorage(Context context, String prefsName) {
        if (context == null) {
            throw new NullPointerException("context is null");
        }

        this.context = context.getApplicationContext();
        preferences = this.context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    /**
     * Unlike the put methods, the key is not checked here.
     */
    protected boolean removeKey(String key) {
        return preferences.edit().remove(key).commit();
    }

    /**
     * The returned map is used by CookieStorage to find keys by prefix.
     */
    protected Map<String, ?> getAllEntries() {
        return preferences.getAll();
    }

    protected boolean putStringSet(String key, Set<String> value) {
        boolean ret = false;
        if (key != null && !key.trim().isEmpty()) {
            ret = preferences.edit().putStringSet(key, value).commit();
        }
        return ret;
    }

    protected Set<String> getStringSet(String key, Set<String> defValue) {
        return preferences.getStringSet(key, defValue);
    }

    protected String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    protected boolean putString(String key, String value) {
        boolean ret = false;

        if (key != null && !key.trim().isEmpty()) {
            ret = preferences.edit().putString(key, value).commit();
        }
        return ret;
    }

    protected boolean putFloat(String key, float value) {
        boolean ret = false;
        if (key != null && !key.trim().isEmpty()) {
            ret = preferences.edit().putFloat(key, value).commit();
        }

        return ret;
    }

    /**
     * A null or blank key returns 0, not defValue.
     */
    protected float getFloat(String key, float defValue) {
        float ret = 0;
        if (key != null && !key.trim().isEmpty()) {
            ret = preferences.getFloat(key, defValue);
        }
        return ret;
    }

    protected boolean putInt(String key, int value) {
        boolean ret = false;
        if (key != null && !key.trim().isEmpty()) {
            ret = preferences.edit().putInt(key, value).commit();
        }
        return ret;
    }

    /**
     * A null or blank key returns 0, not defValue.
     */
    protected int getInt(String key, int defValue) {
        int ret = 0;
        if (key != null && !key.trim().isEmpty()) {
            ret = preferences.getInt(key, defValue);
        }
        return ret;
    }

    protected boolean putBoolean(String key, boolean value) {
        boolean ret = false;
        if (key != null && !key.trim().isEmpty()) {
            ret = preferences.edit().putBoolean(key, value).commit();
        }
        return ret;
    }

    /**
     * Reads with a fixed default of false, so a missing key and a null or blank name also give
     * false.
     */
    protected boolean getBoolean(String name) {
        boolean ret = false;
        if (name != null && !name.trim().isEmpty()) {
            ret = preferences.getBoolean(name, false);
        }
        return ret;
    }
}
