/*
 * Stores every account as one serialized string inside a single string set under the key
 * sharepre_accounts in shared preferences. Each write reads the whole set back into Account
 * objects, changes the matching entry, serializes them all again and commits the new set, so the
 * last commit decides the stored state. An account is identified by its platform id and user id
 * together. Reads return accounts newest login first, and the current account is the one with the
 * highest login time.
 */
package com.talvavia.sdk.witgame.data.prefs;

import android.content.Context;

import com.talvavia.sdk.witgame.common.utils.LogHelper;
import com.talvavia.sdk.witgame.data.store.AccountStore;
import com.talvavia.sdk.witgame.data.model.Account;
import com.talvavia.sdk.witgame.data.database.Platform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AccountStorage extends PrefStorage implements AccountStore {

    private final String storageKey = "sharepre_accounts";

    public AccountStorage(Context context) {
        super(context);
    }

    // ***************************************************************************
    //region implements AccountStore
    @Override
    public long saveAccount(Account account) {
        // An empty user id returns -1 without touching storage.
        if (account == null || account.getUserId().isEmpty()) {
            return -1;
        }

        // getAccounts builds a fresh list, so removing and adding here changes nothing in storage
        // until putStringSet commits.
        List<Account> accounts = this.getAccounts();
        boolean found = false;
        for (Account one :
                accounts) {
            if (one.getPlatformId() == account.getPlatformId() && one.getUserId().equals(account.getUserId())) {
                // Replaces the stored entry with the caller's whole object. The break right after
                // changing the list keeps the for-each from advancing over it, which would throw
                // ConcurrentModificationException.
                accounts.remove(one);
                accounts.add(account);
                found = true;
                break;
            }
        }

        if (!found) {
            accounts.add(account);
        }
        // Rebuilt as a set of serialized strings, so two accounts that serialize to the same
        // string collapse into one entry.
        Set<String> toSave = new HashSet<>();
        for (Account one :
                accounts) {
            toSave.add(one.serialize());
        }
        LogHelper.e("saveAccount1",account.toString());
        // Returns 0 when the commit succeeds and -1 when it fails.
        return putStringSet(storageKey, toSave) ? 0 : -1;
    }

    @Override
    public int deleteAccount(Account account) {
        if (account == null || account.getUserId().isEmpty()) {
            return -1;
        }

        // Stays -1 when no account with that platform id and user id is stored, and in that case
        // nothing is written.
        int ret = -1;
        List<Account> accounts = this.getAccounts();
        //判断是否存在
        boolean found = false;
        for (Account one :
                accounts) {
            if (one.getPlatformId() == account.getPlatformId()
                    && one.getUserId().equals(account.getUserId())) {
                accounts.remove(one);
                found = true;
                break;
            }
        }

        //如果存在,则执行删除,保存到SP中
        if (found) {
            Set<String> toSave = new HashSet<>();
            for (Account one :
                    accounts) {
                toSave.add(one.serialize());
            }
            ret = putStringSet(storageKey, toSave) ? 0 : -1;
        }
        return ret;
    }

    @Override
    public List<Account> getAccounts() {
        // A missing key yields the empty default set and so an empty list. Entries whose
        // deserialize returns null are dropped.
        Set<String> accounts = getStringSet(storageKey, new HashSet<String>());
        List<Account> ret = new ArrayList<>();
        for (String one :
                accounts) {
            Account account = new Account().deserialize(one);
            if (account != null) {
                ret.add(account);
            }
        }

        // Sorted newest login first: login times 300, 100, 200 come back as 300, 200, 100.
        if (ret.size() > 1) {
            //按照登陆时间降序排列
            Collections.sort(ret, new Comparator<Account>() {
                @Override
                public int compare(Account left, Account right) {
                    return Long.compare(right.getLoginTime(), left.getLoginTime());
                }
            });
        }
        return ret;
    }

    @Override
    public List<Account> getAccountsByPlatform(Platform platform) {
        List<Account> allAccounts = getAccounts();
        List<Account> ret = new ArrayList<>();

        // A null platform means no filter, and the full list from getAccounts is returned.
        if (platform != null) {
            for (Account one :
                    allAccounts) {
                if (one.getPlatformId() == platform.getId()) {
                    ret.add(one);
                }
            }
        } else {
            ret = allAccounts;
        }
        return ret;
    }

    @Override
    public Account getCurrentAccountByPlatform(Platform platform) {
        Account current = null;

        List<Account> accounts = getAccountsByPlatform(platform);
        // An empty list gives null, and a single account is returned without sorting.
        if (accounts.size() == 0) {
            return current;
        } else if (accounts.size() == 1) {
            current = accounts.get(0);
            return current;
        }

        //降序排列
        Collections.sort(accounts, new Comparator<Account>() {
            @Override
            public int compare(Account left, Account right) {
                return Long.compare(right.getLoginTime(), left.getLoginTime());
            }
        });

        // The highest login time wins. Collections.sort is stable, so on equal times the entry
        // that came first from getAccounts stays first.
        current = accounts.get(0);

        return current;
    }

    @Override
    public Account getCurrentAccount() {
        return this.getCurrentAccountByPlatform(null);
    }

    /**
     * Changes only the status of the stored entry; all other stored fields, including login time,
     * are kept. Returns -1 when the account is not stored or the commit fails.
     */
    @Override
    public int updateAccountStatus(Account account) {
        if (account == null || account.getUserId().isEmpty()) {
            return -1;
        }

        int ret = -1;
        List<Account> accounts = this.getAccounts();
        //判断是否存在
        boolean found = false;
        for (Account one :
                accounts) {
            if (one.getPlatformId() == account.getPlatformId()
                    && one.getUserId().equals(account.getUserId())) {
                one.setStatus(account.getStatus());
                found = true;
                break;
            }
        }

        //如果存在,则执行更新,保存到SP中
        if (found) {
            Set<String> toSave = new HashSet<>();
            for (Account one :
                    accounts) {
                toSave.add(one.serialize());
            }
            ret = putStringSet(storageKey, toSave) ? 0 : -1;
        }
        return ret;
    }

    /**
     * Copies only the access and refresh tokens onto the stored entry. Returns -1 when the account
     * is not stored or the commit fails.
     */
    @Override
    public int updateAccountTokens(Account account) {
        if (account == null || account.getUserId().isEmpty()) {
            return -1;
        }

        int ret = -1;
        List<Account> accounts = this.getAccounts();
        //判断是否存在
        boolean found = false;
        for (Account one :
                accounts) {
            if (one.getPlatformId() == account.getPlatformId()
                    && one.getUserId().equals(account.getUserId())) {
                one.setAccessToken(account.getAccessToken());
                one.setRefreshToken(account.getRefreshToken());
                found = true;
                break;
            }
        }

        //如果存在,则执行更新,保存到SP中
        if (found) {
            Set<String> toSave = new HashSet<>();
            for (Account one :
                    accounts) {
                toSave.add(one.serialize());
            }
            ret = putStringSet(storageKey, toSave) ? 0 : -1;
        }
        return ret;
    }

    //endregion
}
