/*
 * Base for data access objects. Subclasses get a database from the shared DatabaseManager and must
 * give it back with the matching close method once they are done.
 */
package com.talvavia.sdk.witgame.data.database.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.talvavia.sdk.witgame.data.database.DatabaseManager;

/**
 * Base of the DAOs: each call takes a database from DatabaseManager and gives it back.
 */
public class BaseDao {

    protected Context context;
    private final DatabaseManager dbManager;

    public BaseDao(Context context, DatabaseManager dbManager) {
        // Keeps the application context, so a DAO does not hold on to an activity.
        this.context = context.getApplicationContext();
        this.dbManager = dbManager;
    }

    protected SQLiteDatabase getWritableDb() {
        return dbManager.acquireWritable();
    }

    protected void closeWritableDb() {
        dbManager.releaseWritable();
    }

    protected SQLiteDatabase getReadableDb() {
        return dbManager.acquireReadable();
    }

    protected void closeReadableDb() {
        dbManager.releaseReadable();
    }
}
