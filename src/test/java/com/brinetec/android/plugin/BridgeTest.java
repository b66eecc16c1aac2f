/*
 * Robolectric tests of the JavaScript bridge on the loading activity. Each test calls a handler or
 * bridge method on a launched activity, then checks the script the web view last evaluated, or the
 * dialog or popup it left. Callbacks appear as funcs[id](...) calls whose arguments are parsed
 * back as JSON. In these tests the first argument is the result code: 0 on success, 1 on failure.
 */
package com.brinetec.android.plugin;

import static com.brinetec.android.plugin.PluginTestSupport.*;
import static org.junit.Assert.*;

import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brinetec.android.plugin.loading.BrinetecPluginLoadingActivity;
import com.brinetec.android.plugin.view.LoadingDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

	/** The arguments of the last funcs[index](...) call, read back as JSON values. */
	private static JSONArray funcsArgs(BrinetecPluginLoadingActivity a, String index) throws Exception {
		String js = lastJs(a);
		assertTrue(js, js.startsWith("funcs[" + index + "]("));
		// Wraps the text between the first '(' and the final ')' in brackets, so
		// funcs[3](0,"ok","{}") parses to [0,"ok","{}"]. The arguments must therefore be valid
		// JSON literals.
		return new JSONArray("[" + js.substring(js.indexOf('(') + 1, js.length() - 1) + "]");
	}

	@Test
	public void handlersReachTheViewOrAnswerCode1() throws Exception {
		BrinetecPluginLoadingActivity a = launch();
		// Logging is on only around the unknown-handler call; the check that the BrinetecPlugin
		// tag logged something relies on it.
		BrinetecPluginLoadingActivity.openSdkLog(true);
		a.jsBridge.callHandler("noSuchHandler", "{}", "7");
		idleUntil(() -> lastJs(a).startsWith("funcs[7]"));
		BrinetecPluginLoadingActivity.openSdkLog(false);
		assertEquals(1, funcsArgs(a, "7").getInt(0));
		assertFalse(ShadowLog.getLogsForTag("BrinetecPlugin").isEmpty());
		a.jsBridge.callHandler("showError", "{\"errMsg\":\"卡已冻结\"}", "8");
		// The error dialog is shown through the main looper, which is drained before checking.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// The message is expected as the first child of the LoadingDialog view.
		View text = ((ViewGroup) LoadingDialog.getInstance().dialogView).getChildAt(0);
		assertEquals("卡已冻结", ((TextView) text).getText().toString());
	}

	@Test
	public void sendRequestRelaysToTheServer() throws Exception {
		BrinetecPluginLoadingActivity a = launch();
		a.jsBridge.callHandler("sendRequest", "{\"TradeCode\":\"query\"}", "3");
		idleUntil(() -> lastJs(a).startsWith("funcs[3]"));
		JSONArray args = funcsArgs(a, "3");
		assertEquals(0, args.getInt(0));
		// The third argument is the server's reply as a JSON string, and the server keeps the
		// request under its trade code.
		assertTrue(new JSONObject(args.getString(2)).has("Status"));
		assertNotNull(server.last("query"));
		a.jsBridge.callHandler("sendRequest", "{\"TradeCode\":\"nope\"}", "4");
		idleUntil(() -> lastJs(a).startsWith("funcs[4]"));
		// A trade code the server does not handle comes back as result 1.
		assertEquals(1, funcsArgs(a, "4").getInt(0));
	}

	@Test
	public void backKeyClosesThePopupThenCallsPageBack() throws Exception {
		BrinetecPluginLoadingActivity a = launch();
		PopupWindow popup = new PopupWindow(new View(a), 10, 10);
		popup.showAtLocation(a.container, Gravity.BOTTOM, 0, 0);
		a.popupWindow = popup;
		// The first back press is consumed: it closes the popup and must not call pageBack.
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertFalse(popup.isShowing());
		assertFalse(lastJs(a).contains("pageBack"));
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		// With no popup left, back is forwarded to the page as pageBack('').
		assertEquals("pageBack('')", lastJs(a));
		assertEquals(0, new JSONObject(a.jsBridge.syn("goBack")).getInt("errCode"));
	}

	@Test
	public void argumentsAreEscaped() throws Exception {
		BrinetecPluginLoadingActivity a = launch();
		// Contains both quote kinds, a backslash, a newline, a carriage return and a tab, each of
		// which must be escaped inside a JavaScript string.
		String msg = "it's \"x\" \\ \n\r\t";
		a.jsBridge.execJsMethodFromFuncs("5", 1, msg, 6);
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		// No raw newline may reach the evaluated script, and the text must round-trip exactly.
		assertFalse(lastJs(a).contains("\n"));
		JSONArray args = funcsArgs(a, "5");
		assertEquals(1, args.getInt(0));
		assertEquals(msg, args.getString(1));
		assertEquals(6, args.get(2));
		a.jsBridge.execJsMethod("receiveSMS", msg, null);
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		String js = lastJs(a);
		assertFalse(js.contains("\n"));
		// 11 is the length of receiveSMS(, so the substring is just the argument list.
		assertEquals(msg, new JSONArray("[" + js.substring(11, js.length() - 1) + "]").getString(0));
	}
}
