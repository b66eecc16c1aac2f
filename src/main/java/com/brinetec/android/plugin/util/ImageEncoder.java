/*
 * Rescales a JPEG to fit a bounding box, re-encodes it at quality 90, and turns bytes into
 * single-line Base64 text.
 */
package com.brinetec.android.plugin.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class ImageEncoder {

	/** 解码 JPEG，按比例缩放到 width×height 以内，再压缩为 JPEG */
	public static byte[] resize(byte[] jpeg, int width, int height) {
		Bitmap src = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		// One factor for both axes keeps the aspect ratio: 4000×3000 into 800×800 takes min(0.2,
		// 0.267) = 0.2 and becomes 800×600. Math.max(1, …) keeps each side at least one pixel.
		float scale = Math.min((float) width / src.getWidth(), (float) height / src.getHeight());
		Bitmap dst = Bitmap.createScaledBitmap(src, Math.max(1, Math.round(src.getWidth() * scale)),
				Math.max(1, Math.round(src.getHeight() * scale)), true);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		dst.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	public static String toBase64(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}
}
