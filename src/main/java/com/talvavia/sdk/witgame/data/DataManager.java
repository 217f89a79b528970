/*
 * Process-wide entry point to the data layer. getInstance lazily builds one DataManager around a
 * HybridDataManager made from the application context, and every DataGateway method passes its
 * arguments to that delegate and returns its result. Callers therefore get exactly the delegate's
 * behavior. This class adds only the single shared instance, and the first non-null context passed
 * in decides how that instance is built.
 */
package com.talvavia.sdk.witgame.data;

import android.content.Context;

import com.talvavia.sdk.witgame.data.store.DataGateway;
import com.talvavia.sdk.witgame.data.model.Account;
import com.talvavia.sdk.witgame.data.model.Cookie;
import com.talvavia.sdk.witgame.data.database.Platform;

import java.util.HashSet;
import java.util.List;

public class DataManager implements DataGateway {
    /**
     * Assigned by the Context constructor; getInstance only ever uses that constructor, so the
     * shared instance always has a delegate.
     */
    private HybridDataManager delegate;

    /**
     * volatile lets the unsynchronized read in getInstance see a fully constructed object that
     * another thread published.
     */
    private static volatile DataGateway instance;

    private DataManager() {
    }

    private DataManager(Context context) {
        this.delegate = new HybridDataManager(context);
    }

    /**
     * Double-checked locking. Once an instance exists, the fast path returns it even for a null
     * context, so the null check only matters before the first creation. Contexts passed on later
     * calls are ignored.
     */
    public static DataGateway getInstance(Context context) {
        if (instance != null) {
            return instance;
        }

        if (context == null) {
            throw new NullPointerException("context is null");
        }

        // The second null test inside the lock stops two threads that both passed the first test
        // from creating two managers.
        synchronized (DataManager.class) {
            if (instance == null) {
                // Storing the application context keeps the singleton from holding on to a
                // short-lived context such as an Activity passed by the caller.
                instance = new DataManager(context.getApplicationContext());
            }
        }

        return instance;
    }

    /**
     * This method and every one below forward unchanged to the delegate. Return codes, defaults
     * and null handling are whatever HybridDataManager produces.
     */
    @Override
    public long saveAccount(Account account) {
        return delegate.saveAccount(account);
    }

    @Override
    public int deleteAccount(Account account) {
        return delegate.deleteAccount(account);
    }

    @Override
    public List<Account> getAccounts() {
        return delegate.getAccounts();
    }

    @Override
    public List<Account> getAccountsByPlatform(Platform platform) {
        return delegate.getAccountsByPlatform(platform);
    }

    @Override
    public Account getCurrentAccount() {
        return delegate.getCurrentAccount();
    }

    @Override
    public Account getCurrentAccountByPlatform(Platform platform) {
        return delegate.getCurrentAccountByPlatform(platform);
    }

    @Override
    public int updateAccountStatus(Account account) {
        return delegate.updateAccountStatus(account);
    }

    @Override
    public int updateAccountTokens(Account account) {
        return delegate.updateAccountTokens(account);
    }

    @Override
    public boolean saveCookie(Cookie cookie) {
        return delegate.saveCookie(cookie);
    }

    @Override
    public boolean deleteCookie(String gameCode) {
        return delegate.deleteCookie(gameCode);
    }

    @Override
    public HashSet<String> getCookies(String gameCode) {
        return delegate.getCookies(gameCode);
    }

    @Override
    public List<Cookie> getAllCookies() {
        return delegate.getAllCookies();
    }

    @Override
    public void saveFloatX(float value) {
        delegate.saveFloatX(value);
    }

    @Override
    public void setPrimaryInt(int value) {
        delegate.setPrimaryInt(value);
    }

    @Override
    public float getFloatX(float def) {
        return delegate.getFloatX(def);
    }

    @Override
    public int getPrimaryInt(int def) {
        return delegate.getPrimaryInt(def);
    }

    @Override
    public void saveFloatY(float value) {
        delegate.saveFloatY(value);
    }

    @Override
    public void setSecondaryInt(int value) {
        delegate.setSecondaryInt(value);
    }

    @Override
    public float getFloatY(float def) {
        return delegate.getFloatY(def);
    }

    @Override
    public int getSecondaryInt(int def) {
        return delegate.getSecondaryInt(def);
    }

    @Override
    public boolean saveBytes(String key, byte[] data) {
        return delegate.saveBytes(key, data);
    }

    @Override
    public boolean deleteBytes(String key) {
        return delegate.deleteBytes(key);
    }

    @Override
    public byte[] loadBytes(String key) {
        return delegate.loadBytes(key);
    }

    @Override
    public void setHideTipShown(boolean shown) {
        delegate.setHideTipShown(shown);
    }

    @Override
    public boolean isHideTipShown() {
        return delegate.isHideTipShown();
    }
}
