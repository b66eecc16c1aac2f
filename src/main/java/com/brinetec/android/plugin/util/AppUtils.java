/*
 * Looks up resources in the context's own package by name and type, and reads or writes string
 * values in a named private SharedPreferences file. Every resource lookup goes through one
 * Resources.getIdentifier call against context.getPackageName().
 */
package com.brinetec.android.plugin.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

/** 按名称查找资源与读写偏好设置 */
public class AppUtils {

	/**
	 * getIdentifier returns 0 when no resource of that name and type exists. The id, drawable and
	 * style getters pass that 0 straight back, while getString and inflateLayout hand it on to
	 * calls that expect a real id.
	 */
	private static int getIdentifier(Context context, String name, String type) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static String getString(Context context, String name) {
		return context.getResources().getString(getIdentifier(context, name, "string"));
	}

	public static View inflateLayout(Context context, String name) {
		return LayoutInflater.from(context).inflate(getIdentifier(context, name, "layout"), null);
	}

	public static int getResourceId(Context context, String name) {
		return getIdentifier(context, name, "id");
	}

	public static int getDrawableId(Context context, String name) {
		return getIdentifier(context, name, "drawable");
	}

	public static int getStyleId(Context context, String name) {
		return getIdentifier(context, name, "style");
	}

	public static String getPreference(Context context, String prefsName, String key, String defValue) {
		return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(key, defValue);
	}

	public static void putPreference(Context context, String prefsName, String key, String value) {
		// commit() writes synchronously, so this call blocks until the value is stored.
		context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}
}
