/*
 * Owns one SQLiteOpenHelper for the SDK database and hands out shared readable and writable
 * handles, each with its own reference count. Callers pair each acquire with a release; the
 * release that brings a count to zero closes that handle and clears it. The helper creates the
 * account and cookie tables from SQL supplied by the models.
 */
package com.talvavia.sdk.witgame.data.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.talvavia.sdk.witgame.data.model.Account;
import com.talvavia.sdk.witgame.data.model.Cookie;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * <p>
 * 功能		：数据库类管理，只惟一一份连接数据库，注意 这里没有使用线程锁，
 * </p>
 */
public final class DatabaseManager {

    private DatabaseOpenHelper dbHelper;
    private SQLiteDatabase readableDatabase;
    private SQLiteDatabase writableDatabase;

    /**
     * 数据库名称
     */
    private final String dbName = "database.db";

    /**
     * 读数据库引用计数
     */
    private AtomicInteger readCount = new AtomicInteger();
    /**
     * 写数据库引用计数
     */
    private AtomicInteger writeCount = new AtomicInteger();

    private DatabaseManager() {
        throw new RuntimeException("不允许被构造");
    }

    public DatabaseManager(Context context) {
        if (context == null) {
            throw new NullPointerException("context is null");
        }
        // The helper is built once, from the application context, and reused by every acquire.
        dbHelper = new DatabaseOpenHelper(context.getApplicationContext());
    }

    /**
     * 解析数据库地址
     */
    private String resolveDbPath(Context context) {
        String dbPath = dbName;
        // When external storage is mounted the file goes in a fixed subfolder of the internal
        // files directory, made on demand; otherwise only the bare name is passed to the helper.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File pathFile = new File(context.getFilesDir(), "shunbgn_sdk/sdk_v1.0.2");
            if (!pathFile.exists()) {
                pathFile.mkdirs();
            }
            File file = new File(pathFile, dbName);
            dbPath = file.getAbsolutePath();
        }

        return dbPath;
    }

    /**
     * 获得一个可操作的数据库对象
     */
    public SQLiteDatabase acquireReadable() {
        if (readableDatabase == null) {
            readableDatabase = dbHelper.getReadableDatabase();
        }
        // Only the first holder (count 0 to 1) closes and reopens the handle; later holders share
        // it, so two acquires give counts 1 and 2 and one object.
        if (readCount.incrementAndGet() == 1) {
            if (null != readableDatabase && readableDatabase.isOpen()) {
                readableDatabase.close();
            }
            readableDatabase = dbHelper.getReadableDatabase();
        }
        return readableDatabase;
    }

    public void releaseReadable() {
        // Reset to 0 so extra releases can't leave the count negative.
        if (readCount.decrementAndGet() <= 0) {
            readCount.set(0);
            if (null != readableDatabase && readableDatabase.isOpen()) {
                readableDatabase.close();
            }
            readableDatabase = null;
        }
    }

    /**
     * 获得一个可操作的数据库对象
     */
    public SQLiteDatabase acquireWritable() {
        if (writableDatabase == null) {
            writableDatabase = dbHelper.getWritableDatabase();
        }
        // Same scheme as the read side, with a separate counter.
        if (writeCount.incrementAndGet() == 1) {
            if (null != writableDatabase && writableDatabase.isOpen()) {
                writableDatabase.close();
            }
            writableDatabase = dbHelper.getWritableDatabase();
        }
        return writableDatabase;
    }

    public void releaseWritable() {
        if (writeCount.decrementAndGet() <= 0) {
            writeCount.set(0);
            if (null != writableDatabase && writableDatabase.isOpen()) {
                writableDatabase.close();
            }
            writableDatabase = null;
        }
    }

    /**
     * 创建数据库
     */
    private class DatabaseOpenHelper extends SQLiteOpenHelper {

        /**
         * 数据库版本号
         */
        private static final int VERSION = 1;

        public DatabaseOpenHelper(Context context) {
            // resolveDbPath runs inside the super call, fixing the file location at construction.
            super(context.getApplicationContext(), resolveDbPath(context),
                    null, VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // 创建用户表
            db.execSQL(new Account().getCreateTableSql());
            // 创建Cookie
            db.execSQL(new Cookie().getCreateTableSql());
        }

        /**
         * Empty: with VERSION at 1, raising it without steps here leaves existing tables as they
         * are.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,
                              int newVersion) {
        }
    }
}
