package com.talvavia.sdk.witgame.data.database;

import android.content.Context;

import com.talvavia.sdk.witgame.data.database.dao.AccountDao;

/**
 * The accounts kept in the database file that DatabaseManager opens.
 */
public class AccountDatabase extends AccountDao {

    public AccountDatabase(Context context) {
        super(context, new DatabaseManager(context));
    }
}
