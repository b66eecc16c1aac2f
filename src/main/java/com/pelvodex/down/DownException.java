/*
 * Checked exception carrying an int error code next to its message.
 */
package com.pelvodex.down;

/**
 * 下载异常，code 即下载错误类型
 */
public class DownException extends Exception {

	public int code = 0;

	public DownException(int code, String message) {
		super(message);
		this.code = code;
	}

}
