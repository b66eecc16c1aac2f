package com.brinetec.android.plugin;

import android.content.Context;

/** 插件当前使用的上下文 */
public class ContextHolder {
	public static Context context;

	public static void setContext(Context context) {
		ContextHolder.context = context;
	}

	public static Context getContext() {
		return context;
	}
}
