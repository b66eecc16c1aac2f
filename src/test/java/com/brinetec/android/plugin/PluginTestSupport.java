/*
 * Shared setup for the plug-in tests. orderIntent starts the payment server once per JVM and
 * resets what it recorded. It also resets the plug-in's static config, loading dialog and error
 * log, then builds a merchant order intent that points at the server's domain. launch starts the
 * loading activity with that intent and returns once the payment page has loaded and its
 * page-finished work has run. idleUntil and lastJs are the polling and inspection helpers the
 * tests rely on.
 */
package com.brinetec.android.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.brinetec.android.plugin.loading.BrinetecPluginLoadingActivity;
import com.brinetec.android.plugin.pub.ConfigUtils;
import com.brinetec.android.plugin.stub.PaymentServerStub;
import com.brinetec.android.plugin.util.CommonUtils;
import com.brinetec.android.plugin.view.LoadingDialog;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.function.BooleanSupplier;

/** Starts the plug-in as a merchant's app does, against the payment server stand-in. */
public class PluginTestSupport {
	/**
	 * Static, so one server serves every test in the JVM; orderIntent clears its recorded replies,
	 * requests and paid orders between tests.
	 */
	public static PaymentServerStub server;

	public static Intent orderIntent() throws Exception {
		if (server == null) {
			server = new PaymentServerStub().start();
		}
		server.rawReply = null;
		server.requests.clear();
		server.paidOrders.clear();
		// Plug-in state held in statics outlives each test, so the config, dialog instance and
		// error logs are reset before every launch.
		ConfigUtils.serverConfig = new JSONObject();
		LoadingDialog.release();
		CommonUtils.errorLogs.clear();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		return new Intent(RuntimeEnvironment.getApplication(), BrinetecPluginLoadingActivity.class)
				.putExtra("MerchantId", "M100").putExtra("MerchOrderId", "MO-1").putExtra("OrderId", "O-1")
				.putExtra("Amount", "1999").putExtra("Sign", "sign").putExtra("Broadcast", "com.merchant.PAY_RESULT")
				.putExtra("Orientation", "port").putExtra("Environment", "dev").putExtra("DevDomain", server.domain());
	}

	/** The activity once the payment page is loaded and the page-finished callbacks have run. */
	public static BrinetecPluginLoadingActivity launch(Intent intent, Bundle saved) throws Exception {
		ActivityController<BrinetecPluginLoadingActivity> controller = Robolectric.buildActivity(
				BrinetecPluginLoadingActivity.class, intent);
		// Passing a saved Bundle starts the activity as if restored after recreation.
		BrinetecPluginLoadingActivity activity = (saved == null ? controller.setup() : controller.setup(saved)).get();
		ShadowWebView web = shadowOf(activity.webView);
		idleUntil(() -> web.getLastLoadDataWithBaseURL() != null);
		// The recorded base URL is fed to the page-finished callback by hand. The main looper is
		// then drained so the work it posts has run before the test continues.
		web.getWebViewClient().onPageFinished(activity.webView, web.getLastLoadDataWithBaseURL().baseUrl);
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	public static BrinetecPluginLoadingActivity launch() throws Exception {
		return launch(orderIntent(), null);
	}

	public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		// Polls every 20 ms for up to 10 seconds, draining the main looper each round; a condition
		// that is already true returns at once. The sleep gives threads off the main looper time
		// to make progress.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	public static String lastJs(BrinetecPluginLoadingActivity activity) {
		return shadowOf(activity.webView).getLastEvaluatedJavascript();
	}
}
