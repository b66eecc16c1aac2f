package com.brinetec.android.plugin.loading;

import android.os.Bundle;

import com.brinetec.android.plugin.js.JsBridge;

import org.json.JSONObject;

/** 支付插件界面与控制器之间的约定 */
public interface PluginContract {

	interface PayView {
		void hideLoading();

		void setTitle(String content);

		void showMessage(String msg);

		void showTitle(String content);

		void close();

		boolean isValid(String script);

		String getOrderId();

		void showWarning(JSONObject jsonObject, String callBack);

		void showTips(JSONObject jsonObject, String callBack);

		void showConfirm(JSONObject jsonObject, String callBack);

		void showInfo(JSONObject jsonObject, String callBack);

		void showError(JSONObject jsonObject, String callBack);

		void showPayResult(JSONObject jsonObject, String callBack);

		void showLoading();

		void showResult(JSONObject resultObj, String callBack);
	}

	interface PayPresenter {
		boolean init(Bundle extras);

		void pay(String userAgent);

		void queryOrder();

		void callJsMethod(JsBridge jsBridge, JSONObject jsonObject, String callBack);

		void sendLog();

		String getBroadcast();

		boolean hasPhonePermission();

		boolean hasLocationPermission();

		void startLocation();

		void release();
	}
}
