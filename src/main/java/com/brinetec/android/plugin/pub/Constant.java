package com.brinetec.android.plugin.pub;

/**
 * String constants shared across the plugin. The COMM_ values are JSON field names, and the
 * default config and key strings below use the same spellings, so renaming a value breaks lookups
 * against them.
 */
public class Constant {
	// endpoints
	public static final String BRINETEC_PLUGIN_PRO_SCHEME = "https://";
	/**
	 * Only the dev scheme is plain http; the pro and test schemes are both https.
	 */
	public static final String BRINETEC_PLUGIN_DEV_SCHEME = "http://";
	public static final String BRINETEC_PLUGIN_TEST_SCHEME = "https://";
	/**
	 * Only the REPRO domain carries an explicit port (9443); the other hosts use the scheme's
	 * default port.
	 */
	public static final String BRINETEC_PLUGIN_REPRO_DOMAIN = "epsmobile.vendor.example:9443";
	public static final String BRINETEC_PLUGIN_TEST_DOMAIN = "testmobile.vendor.example";
	public static final String BRINETEC_PLUGIN_URI = "/ppi/plugin/itf.do";
	
	// default config and public keys
	public static final String BRINETEC_PLUGIN_DEFAULT_CONFIG = "{\"ClientErrOutTime\":\"30\",\"SmsNumber\":\"1250000000000000,\",\"IsFetchSms\":\"1\",\"SoundTime\":\"10\",\"LbsTime\":\"3000\",\"SmsPattern\":\"验证码:(\\\\d+)\",\"PhotoSize\":\"500\"}";
	/**
	 * Default key set: two base64 public keys, each paired with an index. The "\\/" sequences
	 * become "/" once the JSON is parsed.
	 */
	public static final String BRINETEC_PLUGIN_DEFAULT_KEY = "{\"PinPKey\":\"MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDJ1fKGMV\\/yOUnY1ysFCk0yPP4bfOolC\\/nTAyHmoser+1yzeLtyYsfitYonFIsXBKoAYwSAhNE+ZSdXZs4A5zt4EKoU+T3IoByCoKgvpCuOx8rgIAqC3O\\/95pGb9n6rKHR2sz5EPT0aBUUDAB2FJYjA9Sy+kURxa52EOtRKolSmEwIDAQAB\",\"PinPKeyIndex\":\"1\",\"CommPKey\":\"MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDS4TageE+BMTBTsq\\/fayJZBY6p9jMe3TLBhGJag2dP+vVOJxWwT2guucBMvM+z29d1CIc3LKVbxcO9wF3UBgLbw5F4LpNUeG+KmHyeH\\/qwVWIu13dCsrvqOzUvsJlA9zVA9YVvvCaCfTIHfd\\/bU5KDQeIJpnwYvm5LNCZOFEITFwIDAQAB\",\"CommPKeyIndex\":\"1\"}";
	public static final String[] BRINETEC_PLUGIN_PRO_DOMAINS = new String[]{"mobile.vendor.example", "mobilem.vendor.example", "mobileu.vendor.example", "mobilet.vendor.example"};
	
	// app infos
	public static final String PLUGIN_APP_VER = "2.2.0";
	/**
	 * Integer counterpart of PLUGIN_APP_VER; bump both together.
	 */
	public static final int PLUGIN_APP_VER_CODE = 14;
	public static final String PLUGIN_CHANNEL = "100";
	
	// temp files
	public static final String TEMP_PHOTO_PATH = "brinetecPhoto.jpg";
	/**
	 * Each PATH/NAME pair holds the same file name, so either constant resolves to the same file.
	 */
	public static final String TEMP_PHOTO_NAME = "brinetecPhoto.jpg";
	public static final String TEMP_CAMERA_PATH = "brinetecCamera.jpg";
	public static final String TEMP_CAMERA_NAME = "brinetecCamera.jpg";
	public static final String TEMP_RECORD_PATH = "brinetecRecord.mp3";
	public static final String TEMP_RECORD_NAME = "brinetecRecord.mp3";
	/**
	 * The "Vedio" spelling is part of the file name; changing it changes the file used.
	 */
	public static final String TEMP_VIDEO_PATH = "brinetecVedio.mp4";
	public static final String TEMP_VIDEO_NAME = "brinetecVedio.mp4";
	
	// comm keys
	public final static String COMM_VERSION = "Version";
	public final static String COMM_MOBILE_OS = "MobileOS";
	public final static String COMM_TRADE_CODE = "TradeCode";
	public final static String COMM_TRADE_TIME = "TradeTime";
	public final static String COMM_ORDER_ID = "OrderId";
	public final static String COMM_MERCH_ORDER_ID = "MerchOrderId";
	public final static String COMM_MERCHANT_ID = "MerchantId";
	public final static String COMM_CHANNEL = "Channel";
	public final static String COMM_AMOUNT = "Amount";
	public final static String COMM_SIGN = "Sign";
	public final static String COMM_ERROR_INFO = "ErrorInfo";
	/**
	 * The only lower-camel value here; the key is case-sensitive.
	 */
	public final static String COMM_TRADE_ID = "tradeId";
	public final static String COMM_MAC = "Mac";
	
	/**
	 * Settings and key fields. Those in the default config and key strings above fall back to the
	 * defaults given there.
	 */
	public final static String COMM_DOMAIN_INDEX = "DomainIndex";
	public final static String COMM_COMM_P_KEY = "CommPKey";
	public final static String COMM_COMM_P_KEY_INDEX = "CommPKeyIndex";
	public final static String COMM_PIN_P_KEY = "PinPKey";
	public final static String COMM_PIN_P_KEY_INDEX = "PinPKeyIndex";
	public final static String COMM_COMM_DES_KEY = "CommDesKey";
	public final static String COMM_CLIENT_TRADE_OUT_TIME = "ClientTradeOutTime";
	public final static String COMM_CLIENT_ERR_OUT_TIME = "ClientErrOutTime";
	public final static String COMM_CLIENT_PAY_OUT_TIME = "ClientPayOutTime";
	public final static String COMM_DNS_SWITCH_TIME = "DnsSwitchTime";
	public final static String COMM_GETLBS = "GetLBS";
	/**
	 * LocationHelper reads this as the minimum update interval in ms; the default config gives
	 * "3000".
	 */
	public final static String COMM_LBS_TIME = "LbsTime";
	public final static String COMM_SOUND_TIME = "SoundTime";
	/**
	 * These keys keep the "Vedio" spelling; changing it changes the field looked up.
	 */
	public final static String COMM_VEDIO_TIME = "VedioTime";
	public final static String COMM_VEDIO_WIDTH = "VedioWidth";
	public final static String COMM_VEDIO_HEIGHT = "VedioHeight";
	public final static String COMM_SMS_NUMBER = "SmsNumber";
	public final static String COMM_IS_FETCH_SMS = "IsFetchSms";
	public final static String COMM_SMS_PATTERN = "SmsPattern";
	public final static String COMM_PHOTO_SIZE = "PhotoSize";
	
	/**
	 * Device description fields.
	 */
	public final static String COMM_APP_VER = "AppVer";
	public final static String COMM_MODEL = "Model";
	public final static String COMM_IMEI = "Imei";
	public final static String COMM_OS_VER = "OsVer";
	public final static String COMM_IMSI = "Imsi";
	public final static String COMM_IS_ROOT = "IsRoot";
	public final static String COMM_FACTORY = "Factory";
}
