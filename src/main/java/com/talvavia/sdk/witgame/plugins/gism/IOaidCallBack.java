package com.talvavia.sdk.witgame.plugins.gism;

/**
 * Receives the device's oaid from the analytics library.
 */
public interface IOaidCallBack {
    void onOaidGet(String oaid);
}
