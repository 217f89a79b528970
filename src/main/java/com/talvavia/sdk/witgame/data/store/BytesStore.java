package com.talvavia.sdk.witgame.data.store;

/**
 * Byte arrays kept under a key.
 */
public interface BytesStore {

    boolean saveBytes(String key, byte[] data);

    boolean deleteBytes(String key);

    byte[] loadBytes(String key);
}
