package com.brinetec.android.plugin.js;

import org.json.JSONException;
import org.json.JSONObject;

/** 页面调用的处理者，创建时注册到 JsBridge */
public abstract class JsFunction {
	public JsBridge jsBridge;

	public JsFunction(JsBridge jsBridge) {
		this.jsBridge = jsBridge;
		jsBridge.jsFunction = this;
	}

	/** 返回给页面的结果：{"errCode":code,"errMsg":msg} */
	public JSONObject getResultJson(int code, String msg) throws JSONException {
		JSONObject ret = new JSONObject();
		ret.put("errCode", code);
		ret.put("errMsg", msg);
		return ret;
	}

	/** 返回键：返回给页面的 JSON 字符串 */
	public abstract String goBack();

	/** 页面的异步调用，结果回调 funcs[index] */
	public abstract void callHandler(String handleName, String jsonData, String index);

	/** 页面的同步调用，data 可为 null；返回 JSON 字符串 */
	public abstract String syn(String handleName, String data);
}
