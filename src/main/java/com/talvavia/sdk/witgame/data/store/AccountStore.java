/*
 * Lists the account operations a store must offer. The long and int results come from the
 * implementation, and PrefDataSource returns AccountStorage's values unchanged.
 */
package com.talvavia.sdk.witgame.data.store;

import com.talvavia.sdk.witgame.data.database.Platform;
import com.talvavia.sdk.witgame.data.model.Account;

import java.util.List;

/**
 * Where accounts are kept: preferences (AccountStorage) or the database (AccountDao).
 */
public interface AccountStore {

    long saveAccount(Account account);

    int deleteAccount(Account account);

    List<Account> getAccounts();

    List<Account> getAccountsByPlatform(Platform platform);

    Account getCurrentAccount();

    Account getCurrentAccountByPlatform(Platform platform);

    int updateAccountStatus(Account account);

    int updateAccountTokens(Account account);
}
