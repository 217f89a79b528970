/*
 * A SimpleResult for logging out; its setters chain as LogoutResult through the self type.
 */
package com.talvavia.sdk.witgame.entity;

public class LogoutResult extends SimpleResult<LogoutResult> {
}
