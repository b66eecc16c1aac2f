/*
 * Logs messages at info level and throwables with their stack trace at error level, under one tag.
 */
package com.pelvodex.down.util;

import android.util.Log;

/**
 * 日志管理
 */
public class LogManager {

	public static final String TAG = "PelvodexDown";

	public static void L(String msg) {
		Log.i(TAG, msg);
	}

	public static void L(Throwable e) {
		Log.e(TAG, "异常", e);
	}

}
