/*
 * Hands out the SDK implementation through getInstance, typed as IShunbgnSdk, and its private
 * constructor blocks instantiation.
 */
package com.talvavia.sdk.witgame;

/**
 * The SDK's public entry.
 */
public final class ShunbgnSdk {

    private ShunbgnSdk() {
    }

    public static IShunbgnSdk getInstance() {
        return TalvaviaSdkImpl.getInstance();
    }
}
