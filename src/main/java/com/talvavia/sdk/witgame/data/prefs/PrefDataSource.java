/*
 * Implements DataGateway over preferences by splitting the work between two paths. Account, cookie
 * and byte calls are forwarded to an AccountStorage, a CookieStorage and a BytesStorage, and their
 * return values pass straight back to the caller. The two floats, the two ints and the flag are
 * written and read through the put and get methods this class inherits from PrefStorage. Each of
 * those five values has its own fixed key, so a setter and its getter only meet through the same
 * constant. Apart from the three storages, the class keeps no state of its own.
 */
package com.talvavia.sdk.witgame.data.prefs;

import android.content.Context;

import com.talvavia.sdk.witgame.data.database.Platform;
import com.talvavia.sdk.witgame.data.model.Account;
import com.talvavia.sdk.witgame.data.model.Cookie;
import com.talvavia.sdk.witgame.data.store.DataGateway;

import java.util.HashSet;
import java.util.List;

/**
 * Everything in preferences: accounts, cookies and bytes through their storages, the numbers and
 * the flag under keys of their own.
 */
public class PrefDataSource extends PrefStorage implements DataGateway {

    /**
     * These are the keys for the five values held directly: the X pair uses the primary_ names and
     * the Y pair the secondary_ names. Changing a key string means later reads no longer find a
     * value saved under the old string.
     */
    private static final String KEY_FLOAT_X = "primary_float";
    private static final String KEY_PRIMARY_INT = "primary_int";
    private static final String KEY_FLOAT_Y = "secondary_float";
    private static final String KEY_SECONDARY_INT = "secondary_int";
    private static final String KEY_HIDE_TIP_SHOWN = "flag";

    /**
     * These are set once in the constructor and never reassigned, and every account, cookie and
     * byte call goes through them.
     */
    private final AccountStorage accountStorage;
    private final CookieStorage cookieStorage;
    private final BytesStorage bytesStorage;

    /**
     * The parent and all three storages receive the same Context.
     */
    public PrefDataSource(Context context) {
        super(context);
        accountStorage = new AccountStorage(context);
        cookieStorage = new CookieStorage(context);
        bytesStorage = new BytesStorage(context);
    }

    @Override
    public long saveAccount(Account account) {
        return accountStorage.saveAccount(account);
    }

    @Override
    public int deleteAccount(Account account) {
        return accountStorage.deleteAccount(account);
    }

    @Override
    public List<Account> getAccounts() {
        return accountStorage.getAccounts();
    }

    @Override
    public List<Account> getAccountsByPlatform(Platform platform) {
        return accountStorage.getAccountsByPlatform(platform);
    }

    @Override
    public Account getCurrentAccount() {
        return accountStorage.getCurrentAccount();
    }

    @Override
    public Account getCurrentAccountByPlatform(Platform platform) {
        return accountStorage.getCurrentAccountByPlatform(platform);
    }

    @Override
    public int updateAccountStatus(Account account) {
        return accountStorage.updateAccountStatus(account);
    }

    @Override
    public int updateAccountTokens(Account account) {
        return accountStorage.updateAccountTokens(account);
    }

    @Override
    public boolean saveCookie(Cookie cookie) {
        return cookieStorage.saveCookie(cookie);
    }

    @Override
    public boolean deleteCookie(String gameCode) {
        return cookieStorage.deleteCookie(gameCode);
    }

    @Override
    public HashSet<String> getCookies(String gameCode) {
        return cookieStorage.getCookies(gameCode);
    }

    @Override
    public List<Cookie> getAllCookies() {
        return cookieStorage.getAllCookies();
    }

    @Override
    public void saveFloatX(float value) {
        putFloat(KEY_FLOAT_X, value);
    }

    @Override
    public void setPrimaryInt(int value) {
        putInt(KEY_PRIMARY_INT, value);
    }

    /**
     * def goes unchanged to the inherited getFloat. getFloatY and the two int getters follow the
     * same pattern, each with its own key.
     */
    @Override
    public float getFloatX(float def) {
        return getFloat(KEY_FLOAT_X, def);
    }

    @Override
    public int getPrimaryInt(int def) {
        return getInt(KEY_PRIMARY_INT, def);
    }

    @Override
    public void saveFloatY(float value) {
        putFloat(KEY_FLOAT_Y, value);
    }

    @Override
    public void setSecondaryInt(int value) {
        putInt(KEY_SECONDARY_INT, value);
    }

    @Override
    public float getFloatY(float def) {
        return getFloat(KEY_FLOAT_Y, def);
    }

    @Override
    public int getSecondaryInt(int def) {
        return getInt(KEY_SECONDARY_INT, def);
    }

    /**
     * The key is handed to BytesStorage as given. The five constant keys above are used only
     * through the inherited put and get methods.
     */
    @Override
    public boolean saveBytes(String key, byte[] data) {
        return bytesStorage.saveBytes(key, data);
    }

    @Override
    public boolean deleteBytes(String key) {
        return bytesStorage.deleteBytes(key);
    }

    @Override
    public byte[] loadBytes(String key) {
        return bytesStorage.loadBytes(key);
    }

    @Override
    public void setHideTipShown(boolean shown) {
        putBoolean(KEY_HIDE_TIP_SHOWN, shown);
    }

    /**
     * This reads the same key that setHideTipShown writes, through the inherited getBoolean, which
     * is given no default here.
     */
    @Override
    public boolean isHideTipShown() {
        return getBoolean(KEY_HIDE_TIP_SHOWN);
    }
}
