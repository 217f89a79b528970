/*
 * Stores Cookie objects as rows of the cookie table, implementing CookieStore. Writes replace or
 * delete one row and release the writable handle in finally; getAllCookies loads every readable
 * row ordered by url descending, and getCookies scans that list in memory.
 */
package com.talvavia.sdk.witgame.data.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.talvavia.sdk.witgame.common.utils.LogHelper;
import com.talvavia.sdk.witgame.data.store.CookieStore;
import com.talvavia.sdk.witgame.data.model.Cookie;
import com.talvavia.sdk.witgame.data.database.DatabaseManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * <p>
 * 功能 :操作Cookie的数据库
 * </p>
 */
public class CookieDao extends BaseDao implements CookieStore {

    private final String TAG = CookieDao.class.getSimpleName();

    public CookieDao(Context context, DatabaseManager dbManager) {
        super(context, dbManager);
    }

    @Override
    public boolean saveCookie(Cookie cookie) {
        long rowId = -1;
        ContentValues values = cookie == null ? null : cookie.toContentValues();
        if (cookie != null && cookie.getGameCode() != null && !cookie.getGameCode().trim().isEmpty() && values != null) {
            try {
                // replace returns -1 when SQLite reports an error, so the boolean result is false
                // in that case, on an exception, or when the game code is blank.
                rowId = getWritableDb().replace("cookie", null, values);
            } catch (Exception e) {
                LogHelper.w(TAG, e);
                rowId = -1;
            } finally {
                closeWritableDb();
            }
        }
        return rowId > -1;
    }

    @Override
    public boolean deleteCookie(String url) {
        int affectedRow = -1;
        if (url != null && !url.trim().isEmpty()) {
            try {
                affectedRow = getWritableDb().delete("cookie", "url = ? ", new String[]{url});
            } catch (Exception e) {
                LogHelper.w(TAG, e);
            } finally {
                closeWritableDb();
            }
        }
        // True whenever the delete ran, even if it removed 0 rows; false only for a null or blank
        // url or an exception.
        return affectedRow > -1;
    }

    @Override
    public HashSet<String> getCookies(String url) {
        List<Cookie> list = getAllCookies();
        HashSet<String> valueSet = new HashSet<String>();
        for (Cookie cookie : list) {
            // The url argument is compared with each cookie's game code; the first match's value
            // set is returned, and with no match the result is a new empty set.
            if (cookie.getGameCode().equals(url)) {
                valueSet = cookie.getValues();
                break;
            }
        }
        return valueSet;
    }

    @Override
    public List<Cookie> getAllCookies() {
        List<Cookie> list = new ArrayList<Cookie>();
        Cursor cursor = null;
        try {
            cursor = getReadableDb().query("cookie", null, null, null, null, null, "url DESC");
            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    Cookie cookie = new Cookie();
                    if (cookie.readFromCursor(cursor)) {
                        list.add(cookie);
                    }
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            // On failure the rows read so far are still returned.
            LogHelper.w(TAG, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            closeReadableDb();
        }
        return list;
    }
}
