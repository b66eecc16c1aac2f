/*
 * Small helpers the plugin shares: an in-memory error buffer that reportError fills and
 * takeErrorLogs drains, runtime permission checks and requests, and checks for mounted external
 * storage, the main thread and a held plugin context. Both methods that touch the error list
 * synchronize on the list itself, so reporting and draining may run on different threads.
 */
package com.brinetec.android.plugin.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import com.brinetec.android.plugin.ContextHolder;

import java.util.ArrayList;
import java.util.List;

public class CommonUtils {
	/** reportError 记下的错误，由 PayPresenter.sendLog() 上报后清空 */
	public static final List<String> errorLogs = new ArrayList<String>();

	public static void reportError(String code, String msg) {
		reportError(code, msg, null);
	}

	public static void reportError(String code, String msg, Throwable e) {
		// Example: code "E1", msg "timeout" and an exception give "E1:timeout:" plus the
		// exception's toString(); with no exception the last part is dropped. The line is buffered
		// even when Logger output is off.
		String line = code + ":" + msg + (e == null ? "" : ":" + e);
		Logger.error(line);
		synchronized (errorLogs) {
			errorLogs.add(line);
		}
	}

	/** 取出并清空已记下的错误，没有时返回 null */
	public static String takeErrorLogs() {
		synchronized (errorLogs) {
			if (errorLogs.isEmpty()) {
				return null;
			}
			StringBuilder sb = new StringBuilder();
			for (String line : errorLogs) {
				sb.append(line).append('\n');
			}
			errorLogs.clear();
			return sb.toString();
		}
	}

	public static boolean hasPermissions(Context context, String[] permissions) {
		for (String permission : permissions) {
			// An empty array returns true; the first permission not granted ends the loop with
			// false.
			if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	public static void requestPermissions(Activity activity, int requestCode, String[] permissions) {
		activity.requestPermissions(permissions, requestCode);
	}

	public static boolean isSdCardMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean isMainThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	/** 插件已有上下文时可用 */
	public static boolean isAvailable() {
		return ContextHolder.getContext() != null;
	}
}
