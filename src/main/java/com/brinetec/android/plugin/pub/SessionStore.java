package com.brinetec.android.plugin.pub;

import org.json.JSONObject;

import com.brinetec.android.plugin.codec.CodecUtils;

/**
 * Process-wide static state for the current payment session. Every field stays set until
 * overwritten or cleared by clearAll.
 */
public class SessionStore {

	public static JSONObject orderJson;
	public static String orderNo;
	public static String sessionToken;
	public static String payerId;
	public static String tradeNo;
	public static byte[] cipherBytes;
	public static String extraData;
	public static JSONObject resultJson;
	
	public static String getSessionToken() {
		return sessionToken;
	}

	public static void setSessionToken(String sessionToken) {
		SessionStore.sessionToken = sessionToken;
	}
	
	public static String getPayerId() {
		return payerId;
	}
	public static void setPayerId(String payerId) {
		SessionStore.payerId = payerId;
	}

	public static JSONObject getResultJson() {
		return resultJson;
	}

	public static void setResultJson(JSONObject result) {
		SessionStore.resultJson = result;
	}

	public static JSONObject getOrderJson() {
		return orderJson;
	}

	public static void setOrderJson(JSONObject orderJson) {
		SessionStore.orderJson = orderJson;
	}

	public static String getOrderNo() {
		return orderNo;
	}

	public static void setOrderNo(String orderNo) {
		SessionStore.orderNo = orderNo;
	}

	public static String getExtraData() {
		return extraData;
	}

	public static void setExtraData(String extraData) {
		SessionStore.extraData = extraData;
	}
	
	public static String getTradeNo() {
		return tradeNo;
	}

	public static void setTradeNo(String tradeNo) {
		SessionStore.tradeNo = tradeNo;
	}

	public static byte[] getCipherBytes() {
		return cipherBytes;
	}

	public static void setCipherBytes(byte[] cipherBytes) {
		SessionStore.cipherBytes = cipherBytes;
	}
	
	/**
	 * If conversion throws, the stack trace is printed and cipherBytes keeps its previous value.
	 */
	public static void setCipherFromString(String cipherStr) {
		try {
			SessionStore.cipherBytes = CodecUtils.toBytes(cipherStr);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns null when conversion throws.
	 */
	public static String getCipherString() {
		try {
			return CodecUtils.toText(cipherBytes);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Resets every field to null; add any new field here too.
	 */
	public static void clearAll() {
		SessionStore.sessionToken = null;
		SessionStore.orderJson = null;
		SessionStore.resultJson = null;
		SessionStore.orderNo = null;
		SessionStore.tradeNo = null;
		SessionStore.payerId = null;
		SessionStore.cipherBytes = null;
		SessionStore.extraData = null;
	}
	
}
