package com.talvavia.sdk.witgame.common.listener;

/**
 * What QQPlugin hands to the QQ login it starts; the login library calls it back.
 */
public interface LoginListener {
}
