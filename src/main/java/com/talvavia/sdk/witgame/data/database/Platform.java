package com.talvavia.sdk.witgame.data.database;

/**
 * The platform an account belongs to; its id is stored with the account.
 */
public enum Platform {
    TALVAVIA(1);

    private final int id;

    Platform(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
