package com.brinetec.android.plugin.js;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.json.JSONObject;

/** 页面与插件之间的桥，以 "mybridge" 注入页面；页面的调用交给 JsFunction 处理 */
public class JsBridge {
	public Context context;
	public WebView webView;
	/** 由 JsFunction 的构造方法注册 */
	public JsFunction jsFunction;

	public JsBridge(Context context, WebView webView) {
		this.context = context;
		this.webView = webView;
	}

	/** 页面的异步调用，结果由 funcs[index] 回调 */
	@JavascriptInterface
	public void callHandler(String handleName, String jsonData, String index) {
		this.jsFunction.callHandler(handleName, jsonData, index);
	}

	/** 页面的同步调用，返回 JSON 字符串 */
	@JavascriptInterface
	public String syn(String handleName) {
		return this.jsFunction.syn(handleName, null);
	}

	@JavascriptInterface
	public String syn(String handleName, String data) {
		return this.jsFunction.syn(handleName, data);
	}

	/** 在页面中执行 name('arg') */
	public void execJsMethod(String name, String arg, ValueCallback<String> callback) {
		// JSONObject.quote 转义反斜杠、双引号与控制字符，单引号另行转义
		String quoted = JSONObject.quote(arg);
		String literal = "'" + quoted.substring(1, quoted.length() - 1).replace("'", "\\'") + "'";
		this.evaluate(name + "(" + literal + ")", callback);
	}

	/** 在页面中执行 funcs[index](args...)：字符串加引号并转义，数字与布尔值原样 */
	public void execJsMethodFromFuncs(String index, Object... args) {
		StringBuilder sb = new StringBuilder();
		sb.append("funcs[").append(index).append("](");
		for (int i = 0; i < args.length; i++) {
			if (i > 0) {
				sb.append(",");
			}
			Object arg = args[i];
			if (arg == null) {
				sb.append("null");
			} else if (arg instanceof Number || arg instanceof Boolean) {
				sb.append(arg);
			} else {
				sb.append(JSONObject.quote(String.valueOf(arg)));
			}
		}
		sb.append(")");
		this.evaluate(sb.toString(), null);
	}

	private void evaluate(final String script, final ValueCallback<String> callback) {
		this.webView.post(new Runnable() {
			@Override
			public void run() {
				webView.evaluateJavascript(script, callback);
			}
		});
	}
}
