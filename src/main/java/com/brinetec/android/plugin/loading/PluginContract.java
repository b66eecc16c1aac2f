package com.brinetec.android.plugin.loading;

import android.os.Bundle;

import com.brinetec.android.plugin.js.JsBridge;

import org.json.JSONObject;

/** 支付插件界面与控制器之间的约定 */
public interface PluginContract {

	interface PayView {
		void hideLoading();

		void loadPage(String html);

		void sendResult(String result);

		void showErrorDialog(String message);

		void requestLocation();

		boolean initView(String orientation);

		String goBack();

		void takePhoto(JSONObject jsonObject, String callBack);

		void recordVideo(JSONObject jsonObject, String callBack);

		void recordSound(JSONObject jsonObject, String callBack);

		void showHexKeyboard(JSONObject jsonObject, String callBack);

		void showPasswordKeyboard(JSONObject jsonObject, String callBack);

		void showCreditKeyboard(JSONObject jsonObject, String callBack);

		void restartPay();

		void sendRequest(JSONObject request, String callBack);
	}

	interface PayPresenter {
		boolean init(Bundle extras);

		void pay(String userAgent);

		void queryOrder();

		void sendRequest(JsBridge jsBridge, JSONObject jsonObject, String callBack);

		void sendLog();

		String getBroadcast();

		boolean hasPhonePermission();

		boolean hasLocationPermission();

		void loadSavedLocation();

		void release();
	}
}
