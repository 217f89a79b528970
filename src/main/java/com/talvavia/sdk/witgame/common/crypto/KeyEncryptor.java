package com.talvavia.sdk.witgame.common.crypto;

import java.nio.charset.StandardCharsets;

/**
 * Turns a storage key into the text stored in its place: the strategy's digest of the key, as
 * lower-case hex.
 */
public class KeyEncryptor {

    private final CipherStrategy strategy;

    public KeyEncryptor(CipherStrategy strategy) {
        this.strategy = strategy;
    }

    public String encrypt(String key) {
        StringBuilder sb = new StringBuilder();
        for (byte b : strategy.digest(key.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
