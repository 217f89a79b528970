/*
 * Keeps one string set of cookie values per game code in shared preferences, under the key
 * prefix_cookies_ followed by the game code. Saving replaces the whole set for that code. Lookups
 * scan all preference entries for that prefix and recover the game code from the rest of the key.
 */
package com.talvavia.sdk.witgame.data.prefs;

import android.content.Context;

import com.talvavia.sdk.witgame.data.store.CookieStore;
import com.talvavia.sdk.witgame.data.model.Cookie;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CookieStorage extends PrefStorage implements CookieStore {

    private final String cookieKeyPrefix = "prefix_cookies_";

    public CookieStorage(Context context) {
        super(context);
    }

    @Override
    public boolean saveCookie(Cookie cookie) {
        if (cookie == null
                || cookie.getGameCode() == null
                || cookie.getGameCode().isEmpty()) {
            return false;
        }

        // Overwrites any earlier set stored for this game code.
        return putStringSet(cookieKeyPrefix + cookie.getGameCode(), cookie.getValues());
    }

    @Override
    public boolean deleteCookie(String gameCode) {
        // gameCode is not checked; concatenating a null gameCode gives the key
        // prefix_cookies_null.
        return removeKey(cookieKeyPrefix + gameCode);
    }

    @Override
    public HashSet<String> getCookies(String gameCode) {
        // Returns an empty set when no stored entry matches gameCode, including when gameCode is
        // null.
        HashSet<String> ret = new HashSet<>();
        List<Cookie> allCookies = this.getAllCookies();
        for (Cookie cookie :
                allCookies) {
            if (cookie.getGameCode().equals(gameCode)) {
                ret = cookie.getValues();
                break;
            }
        }

        return ret;
    }

    @Override
    public List<Cookie> getAllCookies() {
        List<Cookie> ret = new ArrayList<>();

        Map<String, ?> all = getAllEntries();

        for (String key :
                all.keySet()) {
            if (key == null
                    || !key.startsWith(cookieKeyPrefix)) {
                continue;
            }

            // For example, the key prefix_cookies_g1 gives the game code g1.
            String gameCode = key.substring(cookieKeyPrefix.length());
            Set<String> val = getStringSet(key, new HashSet<String>());
            ret.add(new Cookie().setGameCode(gameCode)
                    .setValues(val));
        }

        return ret;
    }
}
