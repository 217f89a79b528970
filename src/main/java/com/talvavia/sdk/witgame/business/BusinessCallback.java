package com.talvavia.sdk.witgame.business;

/**
 * Receives a server answer on the main thread; a failed request gives a failed result.
 */
public interface BusinessCallback<T> {
    void onResult(T obj);
}
