package com.brinetec.android.plugin.loading;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.brinetec.android.plugin.js.JsBridge;
import com.brinetec.android.plugin.js.JsFunction;
import com.brinetec.android.plugin.pub.ConfigUtils;
import com.brinetec.android.plugin.util.CommonUtils;
import com.brinetec.android.plugin.util.Logger;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.json.JSONException;
import org.json.JSONObject;

/** 把页面的调用按名字交给支付界面，在主线程执行 */
public class BrinetecJsFunction extends JsFunction {
	public PluginContract.PayView view;
	public Handler mainHandler = new Handler(Looper.getMainLooper());

	public BrinetecJsFunction(PluginContract.PayView view, JsBridge jsBridge) {
		super(jsBridge);
		this.view = view;
	}

	@Override
	public void callHandler(final String handleName, final String jsonData, final String index) {
		this.mainHandler.post(new Runnable() {
			@Override
			public void run() {
				dispatch(handleName, jsonData, index);
			}
		});
	}

	private void dispatch(String handleName, String jsonData, String index) {
		JSONObject json;
		try {
			json = new JSONObject(jsonData);
		} catch (Exception e) {
			// 页面未传对象（undefined、null）时按空对象处理
			json = new JSONObject();
		}
		if ("takePhoto".equals(handleName)) {
			this.view.takePhoto(json, index);
		} else if ("recordVideo".equals(handleName)) {
			this.view.recordVideo(json, index);
		} else if ("recordSound".equals(handleName)) {
			this.view.recordSound(json, index);
		} else if ("hexKeyboard".equals(handleName)) {
			this.view.showHexKeyboard(json, index);
		} else if ("pwdKeyboard".equals(handleName)) {
			this.view.showPasswordKeyboard(json, index);
		} else if ("creditKeyboard".equals(handleName)) {
			this.view.showCreditKeyboard(json, index);
		} else if ("sendRequest".equals(handleName)) {
			this.view.sendRequest(json, index);
		} else if ("getLocation".equals(handleName)) {
			this.view.requestLocation();
		} else if ("payResult".equals(handleName)) {
			this.view.sendResult(json.toString());
			if (this.view instanceof Activity) {
				ConfigUtils.closeActivity((Activity) this.view);
			}
		} else if ("showError".equals(handleName)) {
			// 页面的错误文字放在 errMsg 字段
			this.view.showErrorDialog(json.optString("errMsg"));
		} else {
			Logger.error("未知的方法:" + handleName);
			this.jsBridge.execJsMethodFromFuncs(index, 1, "未知的方法:" + handleName, "");
		}
	}

	@Override
	public String syn(String handleName, String data) {
		if ("goBack".equals(handleName)) {
			return this.goBack();
		}
		return this.resultString(1, "未知的方法:" + handleName);
	}

	@Override
	public String goBack() {
		if (CommonUtils.isMainThread()) {
			return this.view.goBack();
		}
		// 页面的同步调用来自 JavaBridge 线程，在主线程执行并等待结果
		FutureTask<String> task = new FutureTask<String>(new Callable<String>() {
			@Override
			public String call() {
				return view.goBack();
			}
		});
		this.mainHandler.post(task);
		try {
			return task.get();
		} catch (Exception e) {
			return this.resultString(1, e.toString());
		}
	}

	private String resultString(int code, String msg) {
		try {
			return this.getResultJson(code, msg).toString();
		} catch (JSONException e) {
			return null;
		}
	}
}
