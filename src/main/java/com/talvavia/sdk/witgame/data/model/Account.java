/*
 * Holds one account's login data and converts it three ways: to a SQLite row through
 * getCreateTableSql and toContentValues, back from a cursor row through readFromCursor, and to and
 * from JSON text through serialize and deserialize. The table columns, the ContentValues keys and
 * the JSON keys share the same names, so a rename must be made in all of them. Flags are stored as
 * 1/0 in the table and as true/false in the JSON.
 */
package com.talvavia.sdk.witgame.data.model;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONObject;

/**
 * One logged-in account. It is a row of the "account" table (the user id is the key) and, in
 * preferences, one serialized JSON text.
 */
public class Account {

    /**
     * Text fields start empty rather than null, so a fresh account serializes every key.
     */
    private String userId = "";
    private String userName = "";
    private String password = "";
    private String accessToken = "";
    private String refreshToken = "";
    /**
     * The numeric fields and flags start at 0 and false, and deserialize falls back to those same
     * values for missing keys.
     */
    private int platformId;
    private int status;
    private long loginTime;
    private boolean remindPassword;
    private boolean autoLogin;

    /**
     * uid is the primary key, so a second row with the same user id conflicts with the first
     * instead of adding another account.
     */
    public String getCreateTableSql() {
        return "CREATE TABLE IF NOT EXISTS account ("
                + "uid TEXT PRIMARY KEY, "
                + "user_name TEXT, "
                + "password TEXT, "
                + "access_token TEXT, "
                + "refresh_token TEXT, "
                + "platform_id INTEGER, "
                + "status INTEGER, "
                + "last_login_time INTEGER, "
                + "remind_psw INTEGER, "
                + "auto_login INTEGER)";
    }

    /**
     * Flags become 1 or 0 to match the INTEGER columns, and readFromCursor turns them back by
     * comparing with 1.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("uid", userId);
        values.put("user_name", userName);
        values.put("password", password);
        values.put("access_token", accessToken);
        values.put("refresh_token", refreshToken);
        values.put("platform_id", platformId);
        values.put("status", status);
        values.put("last_login_time", loginTime);
        values.put("remind_psw", remindPassword ? 1 : 0);
        values.put("auto_login", autoLogin ? 1 : 0);
        return values;
    }

    /**
     * Fills this account from the cursor's current row; false when the row has no user id.
     */
    public boolean readFromCursor(Cursor cursor) {
        // getColumnIndexOrThrow throws IllegalArgumentException when a column is missing, so the
        // cursor must select every column of the table.
        userId = cursor.getString(cursor.getColumnIndexOrThrow("uid"));
        userName = cursor.getString(cursor.getColumnIndexOrThrow("user_name"));
        password = cursor.getString(cursor.getColumnIndexOrThrow("password"));
        accessToken = cursor.getString(cursor.getColumnIndexOrThrow("access_token"));
        refreshToken = cursor.getString(cursor.getColumnIndexOrThrow("refresh_token"));
        platformId = cursor.getInt(cursor.getColumnIndexOrThrow("platform_id"));
        status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
        loginTime = cursor.getLong(cursor.getColumnIndexOrThrow("last_login_time"));
        // Any stored value other than 1, such as 2 or -1, reads as false.
        remindPassword = cursor.getInt(cursor.getColumnIndexOrThrow("remind_psw")) == 1;
        autoLogin = cursor.getInt(cursor.getColumnIndexOrThrow("auto_login")) == 1;
        // A row whose uid is null or empty yields false, even though the other fields have already
        // been copied into this object.
        return userId != null && !userId.isEmpty();
    }

    /**
     * The keys mirror the table columns, and anything that reads the stored text depends on these
     * exact names.
     */
    public String serialize() {
        try {
            return new JSONObject()
                    .put("uid", userId)
                    .put("user_name", userName)
                    .put("password", password)
                    .put("access_token", accessToken)
                    .put("refresh_token", refreshToken)
                    .put("platform_id", platformId)
                    .put("status", status)
                    .put("last_login_time", loginTime)
                    .put("remind_psw", remindPassword)
                    .put("auto_login", autoLogin)
                    .toString();
        } catch (Exception e) {
            // Returns "" instead of throwing when the JSON cannot be built.
            return "";
        }
    }

    /**
     * Returns this account filled from the text, or null when the text is not an account.
     */
    public Account deserialize(String text) {
        // Fills and returns this same object rather than a new one. uid is read first and is the
        // only required key, so a text that is not JSON or lacks uid returns null and leaves the
        // account unchanged. The other keys fall back to "", 0 or false.
        try {
            JSONObject json = new JSONObject(text);
            userId = json.getString("uid");
            userName = json.optString("user_name");
            password = json.optString("password");
            accessToken = json.optString("access_token");
            refreshToken = json.optString("refresh_token");
            platformId = json.optInt("platform_id");
            status = json.optInt("status");
            loginTime = json.optLong("last_login_time");
            remindPassword = json.optBoolean("remind_psw");
            autoLogin = json.optBoolean("auto_login");
            return this;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * setUserId and readFromCursor can store null, and this getter turns that into "".
     */
    public String getUserId() {
        return userId == null ? "" : userId;
    }

    /**
     * Like every setter here, this returns this, so several fields can be set in one chain.
     */
    public Account setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public String getUserName() {
        return userName;
    }

    public Account setUserName(String userName) {
        this.userName = userName;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public Account setPassword(String password) {
        this.password = password;
        return this;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public Account setAccessToken(String accessToken) {
        this.accessToken = accessToken;
        return this;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public Account setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
        return this;
    }

    public int getPlatformId() {
        return platformId;
    }

    public Account setPlatformId(int platformId) {
        this.platformId = platformId;
        return this;
    }

    public int getStatus() {
        return status;
    }

    public Account setStatus(int status) {
        this.status = status;
        return this;
    }

    public long getLoginTime() {
        return loginTime;
    }

    public Account setLoginTime(long loginTime) {
        this.loginTime = loginTime;
        return this;
    }

    public boolean isRemindPassword() {
        return remindPassword;
    }

    public Account setRemindPassword(boolean remindPassword) {
        this.remindPassword = remindPassword;
        return this;
    }

    public boolean isAutoLogin() {
        return autoLogin;
    }

    public Account setAutoLogin(boolean autoLogin) {
        this.autoLogin = autoLogin;
        return this;
    }

    /**
     * Leaves out the password and tokens, which serialize does include.
     */
    @Override
    public String toString() {
        return "Account{" +
                "userId='" + userId + '\'' +
                ", userName='" + userName + '\'' +
                ", platformId=" + platformId +
                ", status=" + status +
                ", loginTime=" + loginTime +
                '}';
    }
}
