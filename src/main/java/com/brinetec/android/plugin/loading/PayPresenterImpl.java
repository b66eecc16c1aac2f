package com.brinetec.android.plugin.loading;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.brinetec.android.plugin.ContextHolder;
import com.brinetec.android.plugin.js.JsBridge;
import com.brinetec.android.plugin.pub.ConfigUtils;
import com.brinetec.android.plugin.pub.Constant;
import com.brinetec.android.plugin.pub.ErrorCode;
import com.brinetec.android.plugin.pub.LocationHelper;
import com.brinetec.android.plugin.pub.SessionStore;
import com.brinetec.android.plugin.util.CommonUtils;
import com.brinetec.android.plugin.util.StringUtils;
import com.brinetec.android.plugin.view.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

/** 支付流程控制：校验订单、向服务器下单、查询订单、转发页面请求与上报日志 */
public class PayPresenterImpl implements PluginContract.PayPresenter {
	public static final String[] REQUIRED_FIELDS = new String[] {Constant.COMM_MERCHANT_ID,
			Constant.COMM_MERCH_ORDER_ID, Constant.COMM_ORDER_ID, Constant.COMM_AMOUNT, Constant.COMM_SIGN, "Broadcast"};
	public static final ErrorCode[] MISSING_FIELD_ERRORS = new ErrorCode[] {ErrorCode.PES0017, ErrorCode.PES0018,
			ErrorCode.PES0019, ErrorCode.PES0020, ErrorCode.PES0021, ErrorCode.PES0022};

	public PluginContract.PayView view;
	public PluginLoader loader;
	public String broadcast;
	public Handler mainHandler = new Handler(Looper.getMainLooper());

	public PayPresenterImpl(PluginContract.PayView view, PluginLoader loader) {
		this.view = view;
		this.loader = loader;
	}

	@Override
	public boolean init(Bundle extras) {
		JSONObject order = new JSONObject();
		try {
			for (int i = 0; i < REQUIRED_FIELDS.length; i++) {
				String value = extras == null ? null : extras.getString(REQUIRED_FIELDS[i]);
				if (StringUtils.isEmpty(value)) {
					ErrorCode error = MISSING_FIELD_ERRORS[i];
					CommonUtils.reportError(error.getCode(), error.getDetailMessage());
					view.showErrorDialog(error.getDetailMessage());
					return false;
				}
				order.put(REQUIRED_FIELDS[i], value);
			}
		} catch (JSONException e) {
			return false;
		}
		this.broadcast = order.optString("Broadcast");
		order.remove("Broadcast");
		ConfigUtils.setEnvironment(extras.getString("Environment"), extras.getString("DevDomain"));
		SessionStore.setOrderJson(order);
		SessionStore.setOrderNo(order.optString(Constant.COMM_ORDER_ID));
		return view.initView(extras.getString("Orientation"));
	}

	/** 在后台线程提交请求，结果或错误回到主线程 */
	private void request(final String tradeCode, final JSONObject fields, final ReplyHandler handler) {
		final JSONObject request;
		try {
			request = loader.newRequest(tradeCode, fields);
		} catch (JSONException e) {
			handler.onError(e);
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final JSONObject reply = loader.send(request);
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							handler.onReply(reply);
						}
					});
				} catch (final Exception e) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							handler.onError(e);
						}
					});
				}
			}
		}).start();
	}

	private interface ReplyHandler {
		void onReply(JSONObject reply);

		void onError(Exception e);
	}

	private void fail(ErrorCode error, Exception e) {
		CommonUtils.reportError(error.getCode(), error.getDetailMessage(), e);
		view.showErrorDialog(error.getDetailMessage());
	}

	@Override
	public void pay(String userAgent) {
		JSONObject fields = new JSONObject();
		try {
			fields.put(Constant.COMM_APP_VER, Constant.PLUGIN_APP_VER);
			fields.put(Constant.COMM_MODEL, Build.MODEL);
			fields.put(Constant.COMM_OS_VER, Build.VERSION.RELEASE);
			fields.put(Constant.COMM_FACTORY, Build.MANUFACTURER);
			fields.put(Constant.COMM_IS_ROOT, new File("/system/bin/su").exists() || new File("/system/xbin/su").exists() ? "1" : "0");
			fields.put("UserAgent", userAgent);
			if (hasPhonePermission()) {
				try {
					TelephonyManager tm = (TelephonyManager) ContextHolder.getContext().getSystemService(Context.TELEPHONY_SERVICE);
					fields.put(Constant.COMM_IMEI, tm.getDeviceId());
					fields.put(Constant.COMM_IMSI, tm.getSubscriberId());
				} catch (SecurityException e) {
					e.printStackTrace();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		request("init", fields, new ReplyHandler() {
			@Override
			public void onReply(JSONObject reply) {
				view.loadPage(reply.optString("Content"));
				if ("1".equals(ConfigUtils.getConfig(Constant.COMM_GETLBS))) {
					view.requestLocation();
				}
			}

			@Override
			public void onError(Exception e) {
				fail(e instanceof IOException ? ErrorCode.PES0001
						: e instanceof JSONException ? ErrorCode.PES0002 : ErrorCode.PES0003, e);
			}
		});
	}

	@Override
	public void queryOrder() {
		request("query", null, new ReplyHandler() {
			@Override
			public void onReply(JSONObject reply) {
				if ("paid".equals(reply.optString("Status"))) {
					view.sendResult(reply.toString());
					if (view instanceof Activity) {
						ConfigUtils.closeActivity((Activity) view);
					}
				} else {
					view.restartPay();
				}
			}

			@Override
			public void onError(Exception e) {
				fail(e instanceof IOException ? ErrorCode.PES0010 : ErrorCode.PES0011, e);
			}
		});
	}

	@Override
	public void sendRequest(final JsBridge jsBridge, JSONObject jsonObject, final String callBack) {
		request(jsonObject.optString(Constant.COMM_TRADE_CODE), jsonObject, new ReplyHandler() {
			@Override
			public void onReply(JSONObject reply) {
				jsBridge.execJsMethodFromFuncs(callBack, 0, "", reply.toString());
			}

			@Override
			public void onError(Exception e) {
				jsBridge.execJsMethodFromFuncs(callBack, 1, String.valueOf(e.getMessage()), "");
			}
		});
	}

	@Override
	public void sendLog() {
		String lines = CommonUtils.takeErrorLogs();
		if (lines == null) {
			return;
		}
		try {
			final JSONObject request = loader.newRequest("log", new JSONObject().put(Constant.COMM_ERROR_INFO, lines));
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						loader.send(request);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String getBroadcast() {
		return broadcast;
	}

	@Override
	public boolean hasPhonePermission() {
		return CommonUtils.hasPermissions(ContextHolder.getContext(), new String[] {Manifest.permission.READ_PHONE_STATE});
	}

	@Override
	public boolean hasLocationPermission() {
		return CommonUtils.hasPermissions(ContextHolder.getContext(),
				new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION});
	}

	@Override
	public void loadSavedLocation() {
		LocationHelper.loadSavedLocation(ContextHolder.getContext());
	}

	@Override
	public void release() {
		SessionStore.clearAll();
		LoadingDialog.release();
	}
}
