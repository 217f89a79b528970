/*
 * Stores byte arrays in shared preferences as Base64 text. The preference key is made by passing
 * the caller's key through keyEncryptor. Save, load and delete all map the key the same way, so an
 * entry is found again only if that mapping gives the same string for the same key each time.
 */
package com.talvavia.sdk.witgame.data.prefs;

import android.content.Context;
import android.util.Base64;

import com.talvavia.sdk.witgame.common.crypto.CipherStrategy;
import com.talvavia.sdk.witgame.common.crypto.KeyEncryptor;
import com.talvavia.sdk.witgame.data.store.BytesStore;

public class BytesStorage extends PrefStorage implements BytesStore {

    private KeyEncryptor keyEncryptor;

    public BytesStorage(Context context) {
        super(context);
        keyEncryptor = new KeyEncryptor(new CipherStrategy());
    }

    // ***************************************************************************
    //region implements BytesStore
    @Override
    public boolean saveBytes(String key, byte[] data) {
        // Null or blank keys and null or empty data are refused with false, and nothing is stored.
        if (key == null
                || key.trim().isEmpty()
                || data == null
                || data.length == 0) {
            return false;
        }

        return putString(encryptKey(key), Base64.encodeToString(data, Base64.DEFAULT));
    }

    @Override
    public boolean deleteBytes(String key) {
        if (key == null
                || key.trim().isEmpty()) {
            return false;
        }
        return removeKey(encryptKey(key));
    }

    @Override
    public byte[] loadBytes(String key) {
        // A blank key, a missing entry or empty stored text all return a zero-length array, never
        // null.
        byte[] ret = new byte[0];
        if (key == null
                || key.trim().isEmpty()) {
            return ret;
        }

        String strContent = getString(encryptKey(key), "");
        if (strContent != null && !strContent.trim().isEmpty()) {
            ret = Base64.decode(strContent, Base64.DEFAULT);
        }

        return ret;
    }

    //endregion

    private String encryptKey(String key) {
        return keyEncryptor.encrypt(key);
    }
}
