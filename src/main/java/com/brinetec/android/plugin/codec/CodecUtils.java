package com.brinetec.android.plugin.codec;

/** 字节与十六进制文本互转 */
public class CodecUtils {
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	public static String toText(byte[] data) {
		char[] out = new char[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			out[i * 2] = HEX[(data[i] >> 4) & 0x0F];
			out[i * 2 + 1] = HEX[data[i] & 0x0F];
		}
		return new String(out);
	}

	public static byte[] toBytes(String text) {
		if (text.length() % 2 != 0) {
			throw new IllegalArgumentException("hex length: " + text.length());
		}
		byte[] out = new byte[text.length() / 2];
		for (int i = 0; i < out.length; i++) {
			out[i] = (byte) Integer.parseInt(text.substring(i * 2, i * 2 + 2), 16);
		}
		return out;
	}
}
