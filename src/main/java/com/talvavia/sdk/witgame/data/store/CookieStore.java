package com.talvavia.sdk.witgame.data.store;

import com.talvavia.sdk.witgame.data.model.Cookie;

import java.util.HashSet;
import java.util.List;

/**
 * Where each game's cookies are kept, by game code.
 */
public interface CookieStore {

    boolean saveCookie(Cookie cookie);

    boolean deleteCookie(String gameCode);

    HashSet<String> getCookies(String gameCode);

    List<Cookie> getAllCookies();
}
