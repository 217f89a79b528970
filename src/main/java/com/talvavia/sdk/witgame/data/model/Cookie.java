/*
 * Pairs a game code with a set of cookie values and maps them to and from a cookie table row,
 * storing the set as JSON array text.
 */
package com.talvavia.sdk.witgame.data.model;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONArray;

import java.util.HashSet;
import java.util.Set;

/**
 * A game's cookies: the game code (the "url" column of the cookie table) and its values.
 */
public class Cookie {

    private String gameCode;
    /**
     * Starts empty, and readFromCursor and setValues always assign a new set, so these methods
     * never leave it null.
     */
    private HashSet<String> values = new HashSet<>();

    public String getCreateTableSql() {
        return "CREATE TABLE IF NOT EXISTS cookie (url TEXT PRIMARY KEY, cookie_values TEXT)";
    }

    public ContentValues toContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("url", gameCode);
        // A HashSet has no fixed order, so the array's order can differ between two writes of the
        // same values.
        contentValues.put("cookie_values", new JSONArray(values).toString());
        return contentValues;
    }

    public boolean readFromCursor(Cursor cursor) {
        gameCode = cursor.getString(cursor.getColumnIndexOrThrow("url"));
        // Replaced before parsing, so a failed parse leaves only the values read up to the error.
        values = new HashSet<>();
        try {
            JSONArray array = new JSONArray(cursor.getString(cursor.getColumnIndexOrThrow("cookie_values")));
            for (int i = 0; i < array.length(); i++) {
                values.add(array.getString(i));
            }
        } catch (Exception e) {
            // Text that is not a JSON array gives false, although the game code has already been
            // set.
            return false;
        }
        return gameCode != null;
    }

    public String getGameCode() {
        return gameCode;
    }

    public Cookie setGameCode(String gameCode) {
        this.gameCode = gameCode;
        return this;
    }

    /**
     * Returns the live set, so changes made through it alter this cookie.
     */
    public HashSet<String> getValues() {
        return values;
    }

    public Cookie setValues(Set<String> values) {
        // Copies the given set, so later changes to the caller's set do not reach this cookie;
        // null becomes an empty set.
        this.values = values == null ? new HashSet<String>() : new HashSet<>(values);
        return this;
    }
}
