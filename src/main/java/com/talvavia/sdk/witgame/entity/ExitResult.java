/*
 * A SimpleResult for the exit confirmation, chainable as ExitResult.
 */
package com.talvavia.sdk.witgame.entity;

public class ExitResult extends SimpleResult<ExitResult> {
}
