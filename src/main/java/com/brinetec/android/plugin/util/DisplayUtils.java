/*
 * Converts sp and dp to pixels with the context's display metrics, and reports the screen size in
 * pixels.
 */
package com.brinetec.android.plugin.util;

import android.content.Context;
import android.util.DisplayMetrics;

public class DisplayUtils {

	public static int sp2px(Context context, float sp) {
		return (int) (sp * context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
	}

	public static int dp2px(Context context, float dp) {
		// Adding 0.5 before the cast rounds positive values to nearest: 7 dp at density 1.5 is
		// 10.5, plus 0.5, cast to 11.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/** {宽, 高}，单位 px */
	public static int[] getScreenSize(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return new int[] {dm.widthPixels, dm.heightPixels};
	}
}
