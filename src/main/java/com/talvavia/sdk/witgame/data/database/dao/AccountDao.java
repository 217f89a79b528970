/*
 * Reads and writes rows of the account table through the inherited database handles, implementing
 * AccountStore. Each write checks for a non-blank user id, runs a single replace, delete or update
 * and releases the writable handle in finally, returning -1 when the check fails or the call
 * throws. Reads order rows by last_login_time descending, optionally filter by platform id, and
 * build Account objects via readFromCursor, releasing the cursor and readable handle in finally.
 */
package com.talvavia.sdk.witgame.data.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.talvavia.sdk.witgame.common.utils.LogHelper;
import com.talvavia.sdk.witgame.data.store.AccountStore;
import com.talvavia.sdk.witgame.data.model.Account;
import com.talvavia.sdk.witgame.data.database.DatabaseManager;
import com.talvavia.sdk.witgame.data.database.Platform;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * 功能 :操作用户的数据库
 * </p>
 */
public class AccountDao extends BaseDao implements AccountStore {

    private final String TAG = AccountDao.class.getSimpleName();

    public AccountDao(Context context, DatabaseManager dbManager) {
        super(context, dbManager);
    }

    @Override
    public long saveAccount(Account account) {
        long rowId = -1;
        ContentValues values = account == null ? null : account.toContentValues();
        // A blank or whitespace-only uid is rejected before any database access, e.g. "  " returns
        // -1.
        if (account != null && account.getUserId() != null && !account.getUserId().trim().isEmpty() && values != null) {
            LogHelper.e("saveAccount0", account.toString());
            try {
                // replace inserts the row or overwrites one that conflicts on a unique key, so
                // saving an existing user updates it; the result is the new row id, or -1 when
                // skipped or when SQLite reports an error.
                rowId = getWritableDb().replace("account", null, values);
            } catch (Exception e) {
                LogHelper.w(TAG, e);
            } finally {
                closeWritableDb();
            }
        }
        return rowId;
    }

    @Override
    public int deleteAccount(Account account) {
        int affectedRow = -1;
        if (account != null && account.getUserId() != null
                && !account.getUserId().trim().isEmpty()) {
            try {
                // Returns the number of rows removed, 0 when no row has this uid.
                affectedRow = getWritableDb().delete("account",
                        "uid = ? ", new String[]{account.getUserId()});
            } catch (Exception e) {
                LogHelper.w(TAG, e);
            } finally {
                closeWritableDb();
            }
        }
        return affectedRow;
    }

    @Override
    public List<Account> getAccounts() {
        // A null platform means no filter, so every account is returned, newest login first.
        return getAccountsByPlatform(null);
    }

    @Override
    public List<Account> getAccountsByPlatform(Platform platform) {
        List<Account> list = new ArrayList<Account>();
        Cursor cursor = null;
        try {
            if (platform == null) {
                cursor = getReadableDb()
                        .query("account", null, null, null,
                                null, null,
                                "last_login_time DESC");
            } else {
                cursor = getReadableDb()
                        .query("account",
                                null,
                                "platform_id=?",
                                new String[]{(platform.getId() + "")},
                                null, null,
                                "last_login_time DESC");
            }
            if (cursor != null) {
                // On an empty cursor moveToFirst leaves it after the last row, so the loop body
                // never runs and the list stays empty.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    Account account = new Account();
                    // Rows that readFromCursor rejects are skipped rather than ending the read.
                    if (account.readFromCursor(cursor)) {
                        list.add(account);
                        LogHelper.e(TAG, "getAccounts " + account.getUserName() + " " + account.getLoginTime());
                    }
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            // Failures are logged and whatever rows were read so far are returned.
            LogHelper.w(TAG, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            closeReadableDb();
        }
        return list;
    }

    @Override
    public Account getCurrentAccount() {
        // The current account is the one with the latest login across all platforms.
        return getCurrentAccountByPlatform(null);
    }

    @Override
    public Account getCurrentAccountByPlatform(Platform platform) {
        Cursor cursor = null;
        Account account = null;
        boolean isFind = false;
        try {
            if (platform == null) {
                cursor = getReadableDb()
                        .query("account", null, null, null,
                                null, null,
                                "last_login_time DESC");
            } else {
                cursor = getReadableDb()
                        .query("account",
                                null,
                                "platform_id=?",
                                new String[]{(platform.getId() + "")},
                                null, null,
                                "last_login_time DESC");
            }
            // Only the first row, the most recent login, is read.
            if (cursor != null && cursor.moveToFirst()) {
                account = new Account();
                isFind = account.readFromCursor(cursor);
            }
        } catch (Exception e) {
            LogHelper.w(TAG, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            closeReadableDb();
        }
        // Null when no row matches, the row can't be read, or the query throws.
        return !isFind ? null : account;
    }

    @Override
    public int updateAccountTokens(Account account) {
        int affectedRow = -1;
        if (account != null && account.getUserId() != null
                && !account.getUserId().trim().isEmpty()) {
            try {
                // Only the three credential columns are set, so the rest of the row keeps its
                // stored values.
                ContentValues values = new ContentValues();
                values.put("password", account.getPassword());
                values.put("access_token", account.getAccessToken());
                values.put("refresh_token", account.getRefreshToken());
                // Result is the number of rows with this uid that were changed, or -1 if skipped
                // or on an exception.
                affectedRow = getWritableDb().update(
                        "account",
                        values, "uid = ?",
                        new String[]{account.getUserId()});
            } catch (Exception e) {
                LogHelper.w(TAG, e);
            } finally {
                closeWritableDb();
            }
        }
        return affectedRow;
    }

    @Override
    public int updateAccountStatus(Account account) {
        int affectedRow = -1;
        if (account != null && account.getUserId() != null
                && !account.getUserId().trim().isEmpty()) {
            try {
                ContentValues values = new ContentValues();
                values.put("status", account.getStatus());
                // Booleans are stored as 1 or 0.
                values.put("remind_psw", account.isRemindPassword() ? 1 : 0);
                values.put("auto_login", account.isAutoLogin() ? 1
                        : 0);
                affectedRow = getWritableDb().update(
                        "account",
                        values, "uid = ?",
                        new String[]{account.getUserId()});
            } catch (Exception e) {
                LogHelper.w(TAG, e);
            } finally {
                closeWritableDb();
            }
        }
        return affectedRow;
    }
}
