/*
 * These tests check the DataGateway returned by DataManager. Accounts are always kept in
 * SharedPreferences. When WRITE_EXTERNAL_STORAGE is granted, they are also kept in an
 * AccountDatabase, and the two are merged on read. The store also holds cookies per game code,
 * Base64-encoded byte blobs, two floats, two ints and a flag. setUp mounts external storage and
 * takes a fresh DataManager singleton. Tests flip the storage permission mid-way so that
 * preferences and database can be put in different states before a read.
 */
package com.talvavia.sdk.witgame.data;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Base64;

import com.talvavia.sdk.witgame.SdkTestSupport;
import com.talvavia.sdk.witgame.data.database.AccountDatabase;
import com.talvavia.sdk.witgame.data.database.DatabaseManager;
import com.talvavia.sdk.witgame.data.model.Account;
import com.talvavia.sdk.witgame.data.model.Cookie;
import com.talvavia.sdk.witgame.data.store.DataGateway;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class DataStoreTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private Application app;
    private DataGateway store;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        // Storage is reported as mounted, so only the permission decides whether the database is
        // used.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        store = DataManager.getInstance(app);
    }

    /**
     * The login time decides list order and which account is current, so each helper account gets
     * one explicitly.
     */
    private static Account account(String uid, long loginTime) {
        return new Account().setUserId(uid).setUserName("n" + uid).setPlatformId(1).setLoginTime(loginTime);
    }

    private static HashSet<String> set(String... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    private static String uids(List<Account> accounts) {
        return accounts.stream().map(Account::getUserId).collect(Collectors.joining(" "));
    }

    @Test
    public void accountsInPreferencesWithoutStoragePermission() {
        // saveAccount returns 0 on success and -1 for an empty user id.
        assertEquals(0, store.saveAccount(account("1", 100)));
        store.saveAccount(account("2", 300));
        store.saveAccount(account("3", 200));
        assertEquals(-1, store.saveAccount(account("", 400)));
        // Accounts are listed by login time, latest first: 300, 200 and 100 give "2 3 1". The
        // current account is the latest login.
        assertEquals("2 3 1", uids(store.getAccounts()));
        assertEquals("2", store.getCurrentAccount().getUserId());
        // Both updates find the account by user id and leave its stored login time of 100 alone,
        // though the passed account has 0.
        assertEquals(0, store.updateAccountStatus(account("1", 0).setStatus(5)));
        assertEquals(0, store.updateAccountTokens(account("1", 0).setAccessToken("at").setRefreshToken("rt")));
        Account one = store.getAccounts().get(2);
        assertEquals(5, one.getStatus());
        assertEquals("at", one.getAccessToken());
        assertEquals(100, one.getLoginTime());
        assertEquals(0, store.deleteAccount(account("2", 0)));
        assertEquals("3 1", uids(store.getAccounts()));
        // Without the permission, no row reaches the database.
        assertEquals(0, new AccountDatabase(app).getAccounts().size());
    }

    @Test
    public void accountsAlsoInDatabaseWithStoragePermission() {
        shadowOf(app).grantPermissions(STORAGE);
        store.saveAccount(account("1", 100));
        store.saveAccount(account("2", 200));
        store.updateAccountStatus(account("1", 0).setStatus(5));
        store.updateAccountTokens(account("1", 0).setAccessToken("at"));
        store.deleteAccount(account("2", 0));
        // The database file sits under the app's private files directory, not on the mounted
        // external storage.
        assertTrue(new File(app.getFilesDir(), "shunbgn_sdk/sdk_v1.0.2/database.db").exists());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "shunbgn_sdk/sdk_v1.0.2/database.db").exists());
        List<Account> inDb = new AccountDatabase(app).getAccounts();
        assertEquals("1", uids(inDb));
        assertEquals(5, inDb.get(0).getStatus());
        assertEquals("at", inDb.get(0).getAccessToken());
        assertEquals("at", store.getCurrentAccount().getAccessToken());
        // A handle is closed once its one user gives it back.
        DatabaseManager manager = new DatabaseManager(app);
        SQLiteDatabase written = manager.acquireWritable();
        manager.releaseWritable();
        SQLiteDatabase read = manager.acquireReadable();
        manager.releaseReadable();
        assertFalse(written.isOpen() || read.isOpen());
    }

    @Test
    public void reconcileRulesBetweenPreferencesAndDatabase() {
        AccountDatabase db = new AccountDatabase(app);
        // An empty database is filled from preferences.
        store.saveAccount(account("1", 100));
        store.saveAccount(account("2", 200));
        // Saved while the permission is denied, so these exist only in preferences. Once it is
        // granted, the empty database is filled in the same order: 200, 100 and 0 give "2 1 3".
        store.saveAccount(account("3", 0));
        shadowOf(app).grantPermissions(STORAGE);
        assertEquals("2 1 3", uids(store.getAccounts()));
        assertEquals("2 1 3", uids(db.getAccounts()));
        // A newer preference login overwrites a row, an older one does not, a new one is added.
        db.saveAccount(account("2", 500).setUserName("db"));
        db.deleteAccount(account("3", 0));
        shadowOf(app).denyPermissions(STORAGE);
        store.saveAccount(account("1", 400).setUserName("sp"));
        store.saveAccount(account("2", 300).setUserName("sp"));
        store.saveAccount(account("4", 50));
        shadowOf(app).grantPermissions(STORAGE);
        List<Account> merged = store.getAccounts();
        // Account 2 keeps the database row, because its preference login of 300 is older than 500.
        // Account 1 takes the preference row, because 400 is newer than 100. Account 4 exists only
        // in preferences and is added. The order is 500, 400, 50.
        assertEquals("2 1 4", uids(merged));
        assertEquals("db", merged.get(0).getUserName());
        assertEquals("sp", merged.get(1).getUserName());
        // The later login of the two stores is current; on a tie the database's.
        db.saveAccount(account("4", 900).setUserName("db"));
        // The database login of 900 beats every preference login, so account 4 is current.
        assertEquals("4", store.getCurrentAccount().getUserId());
        store.saveAccount(account("1", 950).setUserName("sp"));
        db.saveAccount(account("1", 950).setUserName("db"));
        // Both stores have 950 for account 1, so the tie goes to the database and the name is
        // "db".
        assertEquals("db", store.getCurrentAccount().getUserName());
        shadowOf(app).denyPermissions(STORAGE);
        assertEquals("sp", store.getCurrentAccount().getUserName());
        store.saveAccount(account("5", 990));
        shadowOf(app).grantPermissions(STORAGE);
        // Account 5 was saved at 990 in preferences only. That is later than the database's 950,
        // so it becomes current once both stores are read.
        assertEquals("5", store.getCurrentAccount().getUserId());
    }

    @Test
    public void accountRefusalsAndMillisecondOrder() {
        // Logins 30 days apart, in milliseconds.
        store.saveAccount(account("1", 1700000000000L));
        // The gap is 2592000000 ms, more than Integer.MAX_VALUE (2147483647). Ordering must
        // compare login times as long values to put account 2 first.
        store.saveAccount(account("2", 1702592000000L));
        assertEquals("2 1", uids(store.getAccounts()));
        assertEquals("2", store.getCurrentAccount().getUserId());
        // An unknown user id makes update and delete return -1, and so does an empty id.
        assertEquals(-1, store.updateAccountStatus(account("9", 0)));
        assertEquals(-1, store.updateAccountTokens(account("9", 0)));
        assertEquals(-1, store.deleteAccount(account("9", 0)));
        assertEquals(-1, store.deleteAccount(account("", 0)));
    }

    @Test
    public void cookiesBytesNumbersAndFlag() {
        assertTrue(store.saveCookie(new Cookie().setGameCode("g1").setValues(set("a=1", "b=2"))));
        assertTrue(store.saveCookie(new Cookie().setGameCode("g2").setValues(set("c=3"))));
        // A cookie without a game code is refused.
        assertFalse(store.saveCookie(new Cookie().setValues(set("x"))));
        assertEquals(set("a=1", "b=2"), store.getCookies("g1"));
        assertEquals(2, store.getAllCookies().size());
        assertTrue(store.deleteCookie("g1"));
        assertTrue(store.getCookies("g1").isEmpty());

        byte[] data = {1, 2, 3};
        assertTrue(store.saveBytes("key", data));
        assertArrayEquals(data, store.loadBytes("key"));
        SharedPreferences sp = app.getSharedPreferences("SdkSP", 0);
        // The bytes are not stored under the key as given. Their Base64 text appears under some
        // other key in the SdkSP preferences file.
        assertFalse(sp.contains("key"));
        assertTrue(sp.getAll().containsValue(Base64.encodeToString(data, Base64.DEFAULT)));
        // A blank key and an empty array are both refused. A missing key loads as an empty array,
        // not null.
        assertFalse(store.saveBytes(" ", data));
        assertFalse(store.saveBytes("other", new byte[0]));
        assertEquals(0, store.loadBytes("other").length);
        assertTrue(store.deleteBytes("key"));
        assertEquals(0, store.loadBytes("key").length);

        store.saveFloatX(1.5f);
        store.saveFloatY(2.5f);
        store.setPrimaryInt(3);
        store.setSecondaryInt(4);
        // The arguments are fallbacks; the saved values come back in their place.
        assertEquals(1.5f, store.getFloatX(0), 0);
        assertEquals(2.5f, store.getFloatY(0), 0);
        assertEquals(3, store.getPrimaryInt(0));
        assertEquals(4, store.getSecondaryInt(0));
        assertFalse(store.isHideTipShown());
        store.setHideTipShown(true);
        assertTrue(store.isHideTipShown());
    }
}
