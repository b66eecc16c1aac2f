package com.brinetec.android.plugin.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.brinetec.android.plugin.loading.BrinetecPluginLoadingActivity;
import com.brinetec.android.plugin.stub.PaymentServerStub;
import com.brinetec.android.plugin.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** A merchant's app starting the payment plug-in, against the payment server stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class PaymentStartExample {
	@Test
	public void startPayment() throws Exception {
		PaymentServerStub server = new PaymentServerStub().start();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		Intent intent = new Intent(app, BrinetecPluginLoadingActivity.class)
				.putExtra("MerchantId", "M100").putExtra("MerchOrderId", "MO-1").putExtra("OrderId", "O-1")
				.putExtra("Amount", "1999").putExtra("Sign", "sign").putExtra("Broadcast", "com.merchant.PAY_RESULT")
				.putExtra("Environment", "dev").putExtra("DevDomain", server.domain());
		BrinetecPluginLoadingActivity activity = Robolectric.buildActivity(BrinetecPluginLoadingActivity.class, intent).setup().get();
		TextView tip = ShadowDialog.getLatestDialog().findViewById(AppUtils.getResourceId(activity, "brinetec_loading_text"));
		System.out.println("loading dialog: " + tip.getText());
		ShadowWebView web = shadowOf(activity.webView);
		for (int i = 0; i < 500 && web.getLastLoadDataWithBaseURL() == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("WebView base URL: " + web.getLastLoadDataWithBaseURL().baseUrl);
		System.out.println("WebView page: " + web.getLastLoadDataWithBaseURL().data);
		server.server.stop(0);
	}
}
