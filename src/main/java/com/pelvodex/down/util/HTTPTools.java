/*
 * Shared singleton that performs one-shot GET requests and returns the whole response body as
 * UTF-8 text.
 */
package com.pelvodex.down.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 简单的 HTTP 请求工具
 */
public class HTTPTools {

	private static final HTTPTools instance = new HTTPTools();

	public static HTTPTools getInstance() {
		return instance;
	}

	/**
	 * GET 请求，返回内容文本；失败时抛出异常
	 */
	public String sendGetRequest(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(15000);
		try {
			int code = conn.getResponseCode();
			// Any status other than 200, including other 2xx codes, throws with the URL and status
			// code in the message.
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException(url + " 请求失败，返回码：" + code);
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			InputStream in = conn.getInputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		} finally {
			// Runs whether reading succeeded or threw.
			conn.disconnect();
		}
	}

}
