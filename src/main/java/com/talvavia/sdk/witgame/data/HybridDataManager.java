/*
 * Keeps account records in two places, a database and a preferences store, and chooses between
 * them on each call by whether WRITE_EXTERNAL_STORAGE is currently granted. Account writes go to
 * the database only when the permission is held, but always go to the preferences store, and the
 * caller gets the preferences result. Account reads without the permission come from preferences
 * alone. With it, the two copies are merged by platform id, user id and login time, and the
 * database copy is brought up to date. Cookies, the float and int settings, byte blobs and the tip
 * flag use the preferences store only.
 */
package com.talvavia.sdk.witgame.data;

import android.Manifest;
import android.content.Context;

import com.talvavia.sdk.witgame.common.utils.LogHelper;
import com.talvavia.sdk.witgame.common.utils.PermissionUtils;
import com.talvavia.sdk.witgame.data.store.DataGateway;
import com.talvavia.sdk.witgame.data.model.Account;
import com.talvavia.sdk.witgame.data.model.Cookie;
import com.talvavia.sdk.witgame.data.database.AccountDatabase;
import com.talvavia.sdk.witgame.data.database.Platform;
import com.talvavia.sdk.witgame.data.prefs.PrefDataSource;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class HybridDataManager implements DataGateway {
    private AccountDatabase accountDatabase;
    private PrefDataSource prefStore;
    /**
     * Stored as the application context; it is used only for the permission check.
     */
    private Context context;

    private HybridDataManager() {
    }

    public HybridDataManager(Context context) {
        if (context == null) {
            throw new NullPointerException("context is null");
        }

        this.accountDatabase = new AccountDatabase(context);
        this.prefStore = new PrefDataSource(context);
        this.context = context.getApplicationContext();
    }

    /**
     * Checked on every call rather than cached, so the stores used can change between calls if the
     * permission is granted or revoked.
     */
    private boolean hasStoragePermission() {
        return PermissionUtils.isPermissionGranted(this.context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * The result comes from the preferences store only; the database save's return value is not
     * used.
     */
    @Override
    public long saveAccount(Account account) {
        LogHelper.e("saveAccount_",account.toString());
        LogHelper.e("saveAccount_",account.serialize());
        if (hasStoragePermission()) {
            this.accountDatabase.saveAccount(account);
        }

        return this.prefStore.saveAccount(account);
    }

    /**
     * Same pattern as saveAccount: the database delete runs only with the permission, and the
     * result is taken from preferences.
     */
    @Override
    public int deleteAccount(Account account) {
        if (hasStoragePermission()) {
            this.accountDatabase.deleteAccount(account);
        }

        return this.prefStore.deleteAccount(account);
    }

    @Override
    public List<Account> getAccounts() {
        // Passes null straight through as the platform to both stores.
        return getAccountsByPlatform(null);
    }

    @Override
    public List<Account> getAccountsByPlatform(Platform platform) {
        List<Account> ret;
        if (!hasStoragePermission()) {
            //没有授权,只从配置读取
            ret = this.prefStore.getAccountsByPlatform(platform);
        } else {
            //已经授权,则借助DB存储
            ret = new ArrayList<>();
            ret.addAll(this.accountDatabase.getAccountsByPlatform(platform));

            // An empty database, such as when every earlier write happened without the permission,
            // is filled from preferences, and the preferences list itself is returned.
            if (ret.size() == 0) {
                //如果数据库中还无账号信息,则从SP中读取,并保存到DB中
                List<Account> accountsInSp = this.prefStore.getAccountsByPlatform(platform);
                for (Account one :
                        accountsInSp) {
                    this.accountDatabase.saveAccount(one);
                }
                ret = accountsInSp;
            } else {
                //否则,需要比对一下db和sp中的数据
                List<Account> accountsInSp = this.prefStore.getAccountsByPlatform(platform);
                if (accountsInSp.size() != 0) {
                    for (Account one :
                            accountsInSp) {
                        if (one.getLoginTime() == 0) {
                            //登陆时间为0, 不用管
                            continue;
                        }
                        boolean found = false;
                        //分别比对每一个sp账号信息,在DB中是否存在
                        for (Account dbOne :
                                ret) {
                            // Accounts match when both platform id and user id are equal. The loop
                            // does not break, so every database row with that pair is compared.
                            if (one.getPlatformId() == dbOne.getPlatformId() && one.getUserId().equals(dbOne.getUserId())) {
                                found = true;
                                //如果找到,再比对登陆时间
                                if (one.getLoginTime() > dbOne.getLoginTime()) {
                                    //SP中数据更新,则更新DB中的信息
                                    this.accountDatabase.saveAccount(one);
                                }
                            }
                        }
                        // Accounts with a zero login time never reach here, so they are neither
                        // added nor used to overwrite database rows.
                        if (!found) {
                            //DB中未找到,则新增一条记录
                            this.accountDatabase.saveAccount(one);
                        }
                    }
                    // Re-read after the merge so the returned list includes any rows just saved.
                    // Example: DB holds (platform 1, user A, login 100) and SP holds (1, A, 200)
                    // and (1, B, 50). A is saved again because 200 > 100, B is added, and the
                    // re-read returns both. If the preferences list was empty, the earlier
                    // database copy is returned instead.
                    ret = this.accountDatabase.getAccountsByPlatform(platform);
                }
            }
        }

        return ret;
    }

    @Override
    public Account getCurrentAccount() {
        return getCurrentAccountByPlatform(null);
    }

    @Override
    public Account getCurrentAccountByPlatform(Platform platform) {
        Account ret;
        // The preferences account is the answer when the permission is missing or the database has
        // no current account.
        ret = this.prefStore.getCurrentAccountByPlatform(platform);
        if (this.hasStoragePermission()) {
            Account dbAccount = this.accountDatabase.getCurrentAccountByPlatform(platform);
            if (ret == null) {
                ret = dbAccount;
            } else if (dbAccount != null) {
                // On equal login times the database account wins. SP login 100 against DB login
                // 100 returns the database copy, while SP 150 against DB 100 keeps the preferences
                // copy.
                if (ret.getLoginTime() <= dbAccount.getLoginTime()) {
                    ret = dbAccount;
                }
            }
        }

        return ret;
    }

    /**
     * Both update methods follow saveAccount: the database is updated only with the permission,
     * and the preferences result is returned.
     */
    @Override
    public int updateAccountStatus(Account account) {
        if (hasStoragePermission()) {
            this.accountDatabase.updateAccountStatus(account);
        }

        return this.prefStore.updateAccountStatus(account);
    }

    @Override
    public int updateAccountTokens(Account account) {
        if (hasStoragePermission()) {
            this.accountDatabase.updateAccountTokens(account);
        }

        return this.prefStore.updateAccountTokens(account);
    }

    /**
     * From here on every method uses the preferences store alone, whatever the permission state.
     */
    @Override
    public boolean saveCookie(Cookie cookie) {
        return this.prefStore.saveCookie(cookie);
    }

    @Override
    public boolean deleteCookie(String gameCode) {
        return this.prefStore.deleteCookie(gameCode);
    }

    @Override
    public HashSet<String> getCookies(String gameCode) {
        return this.prefStore.getCookies(gameCode);
    }

    @Override
    public List<Cookie> getAllCookies() {
        return this.prefStore.getAllCookies();
    }

    @Override
    public void saveFloatX(float value) {
        this.prefStore.saveFloatX(value);
    }

    @Override
    public void setPrimaryInt(int value) {
        this.prefStore.setPrimaryInt(value);
    }

    @Override
    public float getFloatX(float def) {
        return this.prefStore.getFloatX(def);
    }

    @Override
    public int getPrimaryInt(int def) {
        return this.prefStore.getPrimaryInt(def);
    }

    @Override
    public void saveFloatY(float value) {
        this.prefStore.saveFloatY(value);
    }

    @Override
    public void setSecondaryInt(int value) {
        this.prefStore.setSecondaryInt(value);
    }

    @Override
    public float getFloatY(float def) {
        return this.prefStore.getFloatY(def);
    }

    @Override
    public int getSecondaryInt(int def) {
        return this.prefStore.getSecondaryInt(def);
    }

    @Override
    public boolean saveBytes(String key, byte[] data) {
        return this.prefStore.saveBytes(key, data);
    }

    @Override
    public boolean deleteBytes(String key) {
        return this.prefStore.deleteBytes(key);
    }

    @Override
    public byte[] loadBytes(String key) {
        return this.prefStore.loadBytes(key);
    }

    @Override
    public void setHideTipShown(boolean shown) {
        this.prefStore.setHideTipShown(shown);
    }

    @Override
    public boolean isHideTipShown() {
        return this.prefStore.isHideTipShown();
    }
}
