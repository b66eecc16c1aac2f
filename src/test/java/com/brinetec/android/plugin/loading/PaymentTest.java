/*
 * Drives the payment activity under Robolectric against a local payment server from the shared
 * test support. Launching sends an "init" request and loads the page it returns. Bad input or an
 * ErrorInfo reply ends in an error dialog. A restored state reuses the saved session key to query
 * the order. The page's payResult call is uploaded with pending errors and broadcast before the
 * activity finishes.
 */
package com.brinetec.android.plugin.loading;

import static com.brinetec.android.plugin.PluginTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.brinetec.android.plugin.pub.SessionStore;
import com.brinetec.android.plugin.util.AppUtils;
import com.brinetec.android.plugin.util.CommonUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

	/**
	 * Reads the message of the most recent dialog, looking the view up by resource name, so a
	 * dialog must have been shown first.
	 */
	private static String dialogText(BrinetecPluginLoadingActivity activity) {
		TextView text = ShadowDialog.getLatestDialog().findViewById(AppUtils.getResourceId(activity, "brinetec_loading_text"));
		return text.getText().toString();
	}

	@Test
	public void startLoadsThePaymentPage() throws Exception {
		BrinetecPluginLoadingActivity activity = launch();
		// While the page loads, the loading dialog shows the initializing tip.
		assertEquals(AppUtils.getString(activity, "brinetec_tip_initializing"), dialogText(activity));
		// The page is loaded as data from the init reply, whose Content names the order, with the
		// server's own address as the base URL.
		assertEquals("http://" + server.domain(), shadowOf(activity.webView).getLastLoadDataWithBaseURL().baseUrl);
		assertTrue(shadowOf(activity.webView).getLastLoadDataWithBaseURL().data.contains("Order O-1"));
		// The init request carries the intent's order fields as strings (Amount 1999 arrives as
		// "1999") together with a non-empty encrypted session key.
		JSONObject init = server.last("init");
		assertEquals("android", init.getString("MobileOS"));
		assertEquals("M100", init.getString("MerchantId"));
		assertEquals("1999", init.getString("Amount"));
		assertFalse(init.getString("CommDesKey").isEmpty());
		assertTrue(init.has("UserAgent"));
	}

	/** A missing order field and a reply with ErrorInfo end in the error dialog, whose button closes the plug-in. */
	@Test
	public void errorsShowTheErrorDialog() throws Exception {
		// This launch drops Amount from an otherwise valid order. The activity shows the dialog
		// without creating a web view and logs an error whose code begins PES0020.
		Intent intent = orderIntent();
		intent.removeExtra("Amount");
		BrinetecPluginLoadingActivity activity = Robolectric.buildActivity(BrinetecPluginLoadingActivity.class, intent).setup().get();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertNull(activity.webView);
		assertTrue(CommonUtils.errorLogs.get(0).startsWith("PES0020"));
		intent = orderIntent();
		// This launch is valid, but every server reply is the raw ErrorInfo object. It is handled
		// after a network round trip, so the test idles until the error log fills.
		server.rawReply = "{\"ErrorInfo\":\"sign error\"}";
		activity = Robolectric.buildActivity(BrinetecPluginLoadingActivity.class, intent).setup().get();
		idleUntil(() -> !CommonUtils.errorLogs.isEmpty());
		assertTrue(CommonUtils.errorLogs.get(0).startsWith("PES0003"));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// Clicking the dialog's button must finish the activity.
		clickButton(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		assertTrue(activity.isFinishing());
	}

	/**
	 * Depth-first search of a view tree that clicks Buttons in child order and stops at the first
	 * whose performClick reports a handled click. A Button without a listener returns false, and
	 * the search goes on.
	 */
	private static boolean clickButton(android.view.View view) {
		if (view instanceof android.widget.Button) {
			return view.performClick();
		}
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				if (clickButton(((android.view.ViewGroup) view).getChildAt(i))) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void resumeQueriesTheOrderWithTheRestoredKey() throws Exception {
		BrinetecPluginLoadingActivity first = launch();
		// The same saved bundle serves all three later launches below.
		Bundle saved = new Bundle();
		first.onSaveInstanceState(saved);
		// The key is read before onDestroy, which clears the stored key, as the next assert shows.
		String key = SessionStore.getCipherString();
		first.onDestroy();
		assertNull(SessionStore.getCipherBytes());
		// Restoring from the bundle puts the same key back: both the order query and the new init
		// are encrypted with it, and an unpaid order keeps the activity open.
		BrinetecPluginLoadingActivity resumed = launch(orderIntent(), saved);
		assertEquals(key, server.sessionKey(server.last("query")));
		assertEquals(key, server.sessionKey(server.last("init")));
		assertFalse(resumed.isFinishing());

		Intent again = orderIntent();
		// Once the order is paid, the query made on restore is enough: the result is broadcast and
		// the activity finishes without any payResult call.
		server.markPaid("O-1");
		BrinetecPluginLoadingActivity paid = Robolectric.buildActivity(BrinetecPluginLoadingActivity.class, again)
				.setup(saved).get();
		idleUntil(() -> !shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
		Intent result = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals("paid", new JSONObject(result.getStringExtra("upPay.Rsp")).getString("Status"));
		assertTrue(paid.isFinishing());

		paid.onDestroy();
		// Backdating saveStateTime by 31 minutes (1,860,000 ms) makes the state too old, so the
		// activity finishes with a toast instead of restoring.
		saved.putLong("saveStateTime", System.currentTimeMillis() - 31 * 60 * 1000);
		BrinetecPluginLoadingActivity expired = Robolectric.buildActivity(BrinetecPluginLoadingActivity.class, orderIntent())
				.setup(saved).get();
		assertTrue(expired.isFinishing());
		// An expired state restores no session key and queries no order.
		assertNull(SessionStore.getCipherBytes());
		assertNull(server.last("query"));
		assertEquals(AppUtils.getString(expired, "brinetec_error_secure1"), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void payResultReachesTheMerchantAndClosesThePlugin() throws Exception {
		BrinetecPluginLoadingActivity activity = launch();
		// An error queued before payment must be uploaded with the result, and the log request's
		// ErrorInfo joins its code and message with a colon.
		CommonUtils.reportError("PES0012", "upload failed");
		// Calls the page's payResult handler with callback id 3, as the page would.
		activity.jsBridge.callHandler("payResult", "{\"Status\":\"paid\"}", "3");
		// The upload and the finish happen asynchronously, so the test idles until it sees both.
		idleUntil(() -> server.last("log") != null && activity.isFinishing());
		assertTrue(server.last("log").getString("ErrorInfo").contains("PES0012:upload failed"));
		Intent result = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		// The result reaches the merchant as a broadcast with the default category and the page's
		// JSON under upPay.Rsp.
		assertEquals("com.merchant.PAY_RESULT", result.getAction());
		assertTrue(result.hasCategory(Intent.CATEGORY_DEFAULT));
		assertEquals("paid", new JSONObject(result.getStringExtra("upPay.Rsp")).getString("Status"));
	}
}
