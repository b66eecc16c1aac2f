package com.brinetec.android.plugin.loading;

import com.brinetec.android.plugin.a.CryptoUtils;
import com.brinetec.android.plugin.codec.CodecUtils;
import com.brinetec.android.plugin.pub.ConfigUtils;
import com.brinetec.android.plugin.pub.Constant;
import com.brinetec.android.plugin.pub.SessionStore;
import com.brinetec.android.plugin.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

/** 与支付服务器通信：组装请求并提交 */
public class PluginLoader {
	public static final String[] ORDER_FIELDS = new String[] {Constant.COMM_MERCHANT_ID,
			Constant.COMM_MERCH_ORDER_ID, Constant.COMM_ORDER_ID, Constant.COMM_AMOUNT, Constant.COMM_SIGN};
	public static PluginLoader instance;

	public static synchronized PluginLoader getInstance() {
		if (instance == null) {
			instance = new PluginLoader();
		}
		return instance;
	}

	/** 服务器应答中带有 ErrorInfo */
	public static class ServerException extends Exception {
		public ServerException(String errorInfo) {
			super(errorInfo);
		}
	}

	/** 组装请求：公共字段、订单字段、fields 中的字段，以及用服务器公钥加密的会话密钥 */
	public JSONObject newRequest(String tradeCode, JSONObject fields) throws JSONException {
		JSONObject request = new JSONObject();
		request.put(Constant.COMM_VERSION, Constant.PLUGIN_APP_VER);
		request.put(Constant.COMM_MOBILE_OS, "android");
		request.put(Constant.COMM_CHANNEL, Constant.PLUGIN_CHANNEL);
		request.put(Constant.COMM_TRADE_TIME, new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()));
		JSONObject order = SessionStore.getOrderJson();
		for (String name : ORDER_FIELDS) {
			if (order != null && order.has(name)) {
				request.put(name, order.getString(name));
			}
		}
		if (fields != null) {
			Iterator<String> keys = fields.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				request.put(key, fields.get(key));
			}
		}
		request.put(Constant.COMM_TRADE_CODE, tradeCode);
		if (SessionStore.getCipherBytes() == null) {
			byte[] key = new byte[24];
			new SecureRandom().nextBytes(key);
			SessionStore.setCipherBytes(key);
		}
		request.put(Constant.COMM_COMM_P_KEY_INDEX, ConfigUtils.getSecret(Constant.COMM_COMM_P_KEY_INDEX));
		request.put(Constant.COMM_COMM_DES_KEY, CryptoUtils.encrypt(ConfigUtils.getSecret(Constant.COMM_COMM_P_KEY),
				CodecUtils.toText(SessionStore.getCipherBytes())));
		return request;
	}

	/**
	 * POST 到 ConfigUtils.getServerUrl()。无应答抛 IOException，应答不是 JSON 抛 JSONException，
	 * 应答带 ErrorInfo 抛 ServerException；成功时保存应答中的设置与公钥。
	 */
	public JSONObject send(JSONObject request) throws IOException, JSONException, ServerException {
		HttpURLConnection conn = (HttpURLConnection) new URL(ConfigUtils.getServerUrl()).openConnection();
		try {
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream out = conn.getOutputStream();
			out.write(request.toString().getBytes("UTF-8"));
			out.close();
			InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while (in != null && (n = in.read(buf)) != -1) {
				body.write(buf, 0, n);
			}
			JSONObject reply = new JSONObject(body.toString("UTF-8"));
			String errorInfo = reply.optString(Constant.COMM_ERROR_INFO);
			if (!StringUtils.isEmpty(errorInfo)) {
				throw new ServerException(errorInfo);
			}
			ConfigUtils.saveServerConfig(reply);
			return reply;
		} finally {
			conn.disconnect();
		}
	}
}
