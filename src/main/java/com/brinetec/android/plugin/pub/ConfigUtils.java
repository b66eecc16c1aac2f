package com.brinetec.android.plugin.pub;

import android.app.Activity;

import org.json.JSONObject;

import java.net.URLEncoder;

/** 插件配置：服务器下发的设置与公钥、运行环境与服务器地址 */
public class ConfigUtils {
	public static final String[] CONFIG_NAMES = new String[] {Constant.COMM_DOMAIN_INDEX,
			Constant.COMM_CLIENT_TRADE_OUT_TIME, Constant.COMM_CLIENT_ERR_OUT_TIME, Constant.COMM_CLIENT_PAY_OUT_TIME,
			Constant.COMM_DNS_SWITCH_TIME, Constant.COMM_GETLBS, Constant.COMM_LBS_TIME, Constant.COMM_SOUND_TIME,
			Constant.COMM_VEDIO_TIME, Constant.COMM_VEDIO_WIDTH, Constant.COMM_VEDIO_HEIGHT, Constant.COMM_SMS_NUMBER,
			Constant.COMM_IS_FETCH_SMS, Constant.COMM_SMS_PATTERN, Constant.COMM_PHOTO_SIZE};
	public static final String[] KEY_NAMES = new String[] {Constant.COMM_COMM_P_KEY,
			Constant.COMM_COMM_P_KEY_INDEX, Constant.COMM_PIN_P_KEY, Constant.COMM_PIN_P_KEY_INDEX};

	public static JSONObject serverConfig = new JSONObject();
	public static JSONObject serverKeys = new JSONObject();
	/** pro（默认）、test、repro、dev */
	public static String environment = "pro";
	/** dev 环境的 host:port */
	public static String devDomain;

	private static String lookup(JSONObject latest, String defaults, String name) {
		if (latest.has(name)) {
			return latest.optString(name);
		}
		try {
			JSONObject def = new JSONObject(defaults);
			return def.has(name) ? def.getString(name) : null;
		} catch (Exception e) {
			return null;
		}
	}

	public static String getConfig(String name) {
		return lookup(serverConfig, Constant.BRINETEC_PLUGIN_DEFAULT_CONFIG, name);
	}

	public static String getSecret(String name) {
		return lookup(serverKeys, Constant.BRINETEC_PLUGIN_DEFAULT_KEY, name);
	}

	/** 保存服务器应答中的设置与公钥字段 */
	public static void saveServerConfig(JSONObject reply) {
		try {
			for (String name : CONFIG_NAMES) {
				if (reply.has(name)) {
					serverConfig.put(name, reply.getString(name));
				}
			}
			for (String name : KEY_NAMES) {
				if (reply.has(name)) {
					serverKeys.put(name, reply.getString(name));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void setEnvironment(String env, String domain) {
		environment = env == null ? "pro" : env;
		devDomain = domain;
	}

	public static String getBaseUrl() {
		if ("test".equals(environment)) {
			return Constant.BRINETEC_PLUGIN_TEST_SCHEME + Constant.BRINETEC_PLUGIN_TEST_DOMAIN;
		} else if ("repro".equals(environment)) {
			return Constant.BRINETEC_PLUGIN_PRO_SCHEME + Constant.BRINETEC_PLUGIN_REPRO_DOMAIN;
		} else if ("dev".equals(environment)) {
			return Constant.BRINETEC_PLUGIN_DEV_SCHEME + devDomain;
		}
		int index = 0;
		try {
			index = Integer.parseInt(getConfig(Constant.COMM_DOMAIN_INDEX));
		} catch (Exception e) {
		}
		return Constant.BRINETEC_PLUGIN_PRO_SCHEME + Constant.BRINETEC_PLUGIN_PRO_DOMAINS[index];
	}

	public static String getServerUrl() {
		return getBaseUrl() + Constant.BRINETEC_PLUGIN_URI;
	}

	public static String getPrefsName() {
		return "brinetec_plugin";
	}

	public static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (Exception e) {
			return value;
		}
	}

	public static void closeActivity(Activity activity) {
		activity.finish();
	}
}
