/*
 * Forwards each call to android.util.Log at the matching level, adding "gamesdk_" before the tag
 * and an arrow marker before the message. One global switch turns every level off at once.
 */
package com.talvavia.sdk.witgame.common.utils;

import android.util.Log;

public class LogHelper {

	/**
	 * Public and mutable. When it is false, every method below skips logging and returns -1
	 * instead of the byte count that Log reports.
	 */
	public static boolean debug= true;

	private static final String TAG_PREFIX = "gamesdk_";
	private static final String MESSAGE_PREFIX = "======>>";

	public static int v(String tag, String msg) {
		return debug ? Log.v(TAG_PREFIX + tag, MESSAGE_PREFIX + msg) : -1;
	}

	public static int v(String tag, String msg, Throwable tr) {
		return debug ? Log.v(TAG_PREFIX + tag, MESSAGE_PREFIX + msg, tr) : -1;
	}

	public static int d(String tag, String msg) {
		return debug ? Log.d(TAG_PREFIX + tag, MESSAGE_PREFIX + msg) : -1;
	}

	public static int d(String tag, String msg, Throwable tr) {
		return debug ? Log.d(TAG_PREFIX + tag, MESSAGE_PREFIX + msg, tr) : -1;
	}

	public static int i(String tag, String msg) {
		return debug ? Log.i(TAG_PREFIX + tag, MESSAGE_PREFIX + msg) : -1;
	}

	public static int i(String tag, String msg, Throwable tr) {
		return debug ? Log.i(TAG_PREFIX + tag, MESSAGE_PREFIX + msg, tr) : -1;
	}

	public static int w(String tag, String msg) {
		return debug ? Log.w(TAG_PREFIX + tag, MESSAGE_PREFIX + msg) : -1;
	}

	public static int w(String tag, String msg, Throwable tr) {
		return debug ? Log.w(TAG_PREFIX + tag, MESSAGE_PREFIX + msg, tr) : -1;
	}

	/**
	 * Unlike the other overloads, this one writes no message, so only the tag gets a prefix. For
	 * tag "Pay" the entry appears under "gamesdk_Pay" with just the stack trace.
	 */
	public static int w(String tag, Throwable tr) {
		return debug ? Log.w(TAG_PREFIX + tag, tr) : -1;
	}

	public static int e(String tag, String msg) {
		return debug ? Log.e(TAG_PREFIX + tag, MESSAGE_PREFIX + msg) : -1;
	}

	public static int e(String tag, String msg, Throwable tr) {
		return debug ? Log.e(TAG_PREFIX + tag, MESSAGE_PREFIX + msg, tr) : -1;
	}
}
