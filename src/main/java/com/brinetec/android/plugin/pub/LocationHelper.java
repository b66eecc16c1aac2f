package com.brinetec.android.plugin.pub;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.brinetec.android.plugin.util.AppUtils;

/**
 * Gets a position from the cached last-known fix and from live GPS and network updates. It keeps
 * the result in static lastLocation, in preferences and in the PPI_location cookie.
 */
public class LocationHelper {

	/**
	 * Static, so it is shared by all instances; null until a fix arrives.
	 */
	public static GeoPoint lastLocation = null;
	public Context context = null;
	public LocationManager locationManager;
	public LocationListener gpsListener;
	public LocationListener networkListener;
	public Thread workerThread;
	public Looper looper;
	/**
	 * Set by the first live update, after which the cached-fix poll no longer overwrites
	 * lastLocation.
	 */
	public boolean locationReady = false;
	/**
	 * Never reset, so a second poll on the same instance gets only the tries left.
	 */
	public int retryCount = 0;

	public LocationHelper(Context context) {
		this.context = context;
		locationManager = (LocationManager) this.context
				.getSystemService(Context.LOCATION_SERVICE);
	}

	public static GeoPoint getLastLocation() {
		return lastLocation;
	}

	/**
	 * Returns null unless both coordinates were saved. A malformed saved value throws
	 * NumberFormatException. This sets the cookie but not lastLocation.
	 */
	public static GeoPoint loadSavedLocation(Context ctx) {
		String strLat = AppUtils.getPreference(ctx, ConfigUtils.getPrefsName(), "brinetecLat", null);
		String strLon = AppUtils.getPreference(ctx, ConfigUtils.getPrefsName(), "brinetecLon", null);
		if(strLat != null && strLon != null){
			GeoPoint location = new GeoPoint();
			location.latitude = Double.parseDouble(strLat);
			location.longitude = Double.parseDouble(strLon);
			// The cookie value puts longitude first, e.g. "116.4,39.9" before encoding.
			LocationHelper.setLocationCookie(ConfigUtils.encode(location.longitude + "," + location.latitude));
			return location;
		}
		return null;
	}

    public static void setLocationCookie(String locationCookie) {
		CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // The cookie is scoped to the server URL; sync() flushes it so WebView requests carry it.
        cookieManager.setCookie(ConfigUtils.getServerUrl(), "PPI_location=" + locationCookie);
        CookieSyncManager.getInstance().sync();
	}

	private boolean isGpsEnabled() {
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	private boolean isNetworkEnabled() {
		return locationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	/**
	 * Blocks for up to about 10 s (1000 × 10 ms), so it runs off the caller's thread.
	 */
	private void fetchLastKnownLocation() {
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(true);
		criteria.setPowerRequirement(Criteria.POWER_LOW);

		String gpsProvider = locationManager.getBestProvider(criteria, true);
		// When GPS is enabled it is used regardless of the best provider; it is also the fallback
		// when no provider is enabled.
		if (gpsProvider == null || isGpsEnabled()) {
			gpsProvider = LocationManager.GPS_PROVIDER;
		}

		// poll the cached fix, up to 1000 tries 10 ms apart
		Location location = null;
		while (location == null && retryCount < 1000) {

			location = locationManager.getLastKnownLocation(gpsProvider);
			retryCount++;
			try {
				Thread.sleep(10L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// A live fix that already arrived takes precedence over the cached one.
		if ((location != null) && !locationReady) {
			lastLocation = new GeoPoint();
			lastLocation.longitude = location.getLongitude();
			lastLocation.latitude = location.getLatitude();
			LocationHelper.setLocationCookie(ConfigUtils.encode(lastLocation.longitude
							+ "," + lastLocation.latitude));
			storeLocationPrefs(lastLocation);
		}
	}

	private void startProviderUpdates() {
		// Stays at 1000 ms when LbsTime is missing or not an integer.
		int minTime = 1000;
		try{
			minTime = Integer.parseInt(ConfigUtils.getConfig(Constant.COMM_LBS_TIME));
		}catch(Exception e){}
		float minDistance = 1;
		if (isNetworkEnabled()) {
			networkListener = new LocationReceiver();
			// Callbacks run on LocationThread's looper, which is set before this call.
			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, minTime, minDistance,
					networkListener, looper);
		}
		if (isGpsEnabled()) {
			gpsListener = new LocationReceiver();
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
					minTime, minDistance, gpsListener, looper);
		}
	}

	private void removeLocationListeners() {
		if (gpsListener != null) {
			locationManager.removeUpdates(gpsListener);
			gpsListener = null;
		}
		if (networkListener != null) {
			locationManager.removeUpdates(networkListener);
			networkListener = null;
		}
	}

	/**
	 * Two threads race: the looper thread waits for live updates while the other polls the cached
	 * fix.
	 */
	public void startLocating() {
		workerThread = new LocationThread();
		workerThread.start();

		Thread t = new Thread(new Runnable() {
			public void run() {
				fetchLastKnownLocation();
			}
		});
		t.start();
	}

	private void storeLocationPrefs(GeoPoint location) {
		AppUtils.putPreference(this.context, ConfigUtils.getPrefsName(), "brinetecLat", "" + location.latitude);
		AppUtils.putPreference(this.context, ConfigUtils.getPrefsName(), "brinetecLon", "" + location.longitude);
	}

	public class LocationReceiver implements LocationListener {
		private LocationReceiver() {
		}

		public void onLocationChanged(Location location) {

			// The first fix from either provider stops both listeners.
			removeLocationListeners();
			try {
				synchronized (this) {

					double latitude = location.getLatitude();
					double longitude = location.getLongitude();

					lastLocation = new GeoPoint();
					lastLocation.latitude = latitude;
					lastLocation.longitude = longitude;

					storeLocationPrefs(lastLocation);

					LocationHelper.setLocationCookie(ConfigUtils.encode(lastLocation.longitude
							+ ","
							+ lastLocation.latitude));

					// Ends Looper.loop() in LocationThread, letting that thread finish.
					looper.quit();
					locationReady = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	}

	public class LocationThread extends Thread {
		private LocationThread() {
		}

		public void run() {
			// Must precede requestLocationUpdates, which needs this thread's looper.
			Looper.prepare();

			looper = Looper.myLooper();

			startProviderUpdates();

			Looper.loop();
		}
	}
}
