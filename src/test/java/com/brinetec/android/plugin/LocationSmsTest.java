/*
 * Robolectric tests of location and SMS reading on the loading activity. The location test seeds a
 * saved latitude and longitude, then checks that getLocation writes them to the server cookie at
 * once and that a simulated GPS fix later replaces them in both the cookie and the preferences.
 * The SMS test registers SmsStore under the sms authority and signals two inbox changes. It checks
 * that only a message from the observer's first listed number passes its code to the page as
 * receiveSMS.
 */
package com.brinetec.android.plugin;

import static com.brinetec.android.plugin.PluginTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.brinetec.android.plugin.loading.BrinetecPluginLoadingActivity;
import com.brinetec.android.plugin.loading.SmsObserver;
import com.brinetec.android.plugin.pub.ConfigUtils;
import com.brinetec.android.plugin.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationSmsTest {

	private static String cookie() {
		// String.valueOf turns a missing cookie into the text null, so contains works and the
		// assertion message stays readable.
		return String.valueOf(CookieManager.getInstance().getCookie(ConfigUtils.getServerUrl()));
	}

	/** getLocation: the saved place is in the cookie at once, then a GPS fix replaces it and is saved. */
	@Test
	public void locationGoesToCookieAndPreferences() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		BrinetecPluginLoadingActivity a = launch();
		CookieSyncManager.createInstance(a); // a real WebView allows CookieSyncManager.getInstance()
		String prefs = ConfigUtils.getPrefsName();
		AppUtils.putPreference(a, prefs, "brinetecLat", "31.2");
		AppUtils.putPreference(a, prefs, "brinetecLon", "121.5");
		LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		a.jsBridge.callHandler("getLocation", "{}", "2");
		shadowOf(Looper.getMainLooper()).idle();
		// The cookie holds longitude then latitude, with the comma URL-encoded as %2C: 121.5 and
		// 31.2 give 121.5%2C31.2.
		assertTrue(cookie(), cookie().contains("PPI_location=121.5%2C31.2"));
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(39.9);
		fix.setLongitude(116.4);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(fix);
		// The fix is handled asynchronously, so the test polls until both the cookie and the saved
		// longitude show it.
		idleUntil(() -> cookie().contains("PPI_location=116.4%2C39.9")
				&& "116.4".equals(AppUtils.getPreference(a, prefs, "brinetecLon", null)));
		assertEquals("39.9", AppUtils.getPreference(a, prefs, "brinetecLat", null));
	}

	/** Stands in for the phone's SMS store: one message. */
	public static class SmsStore extends ContentProvider {
		/**
		 * Static so the test can set the row before each change notification, and the provider
		 * returns whatever is current.
		 */
		static String address, body;

		public boolean onCreate() {
			return true;
		}

		/**
		 * Ignores the URI, selection and sort, and always answers with a single row of the current
		 * address and body.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor cursor = new MatrixCursor(new String[] {"address", "body"});
			cursor.addRow(new Object[] {address, body});
			return cursor;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void smsCodeFromTheBankReachesThePage() throws Exception {
		Robolectric.setupContentProvider(SmsStore.class, "sms");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECEIVE_SMS);
		BrinetecPluginLoadingActivity a = launch();
		Uri inbox = Uri.parse("content://sms/inbox");
		SmsStore.address = "10086";
		SmsStore.body = "验证码:654321";
		a.getContentResolver().notifyChange(inbox, null);
		shadowOf(Looper.getMainLooper()).idle();
		// The first message does not reach the page.
		assertFalse(lastJs(a).contains("receiveSMS"));
		// The sender is taken from the observer's own comma-separated number list, using its first
		// entry.
		SmsStore.address = ((SmsObserver) a.smsObserver).numbers.split(",")[0];
		SmsStore.body = "您的验证码:123456，请勿泄露";
		a.getContentResolver().notifyChange(inbox, null);
		idleUntil(() -> lastJs(a).startsWith("receiveSMS"));
		// Only the digits are passed on, quoted as a JavaScript string argument.
		assertEquals("receiveSMS('123456')", lastJs(a));
	}
}
