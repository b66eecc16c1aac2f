/*
 * Writes error messages to Logcat under one tag, but only while the static enabled flag is set;
 * the flag starts false.
 */
package com.brinetec.android.plugin.util;

import android.util.Log;

/** 插件日志，仅在 openSdkLog(true) 后输出 */
public class Logger {
	public static final String TAG = "BrinetecPlugin";
	public static boolean enabled = false;

	public static void setEnabled(boolean enabled) {
		Logger.enabled = enabled;
	}

	public static void error(String msg) {
		if (enabled) {
			Log.e(TAG, msg);
		}
	}
}
