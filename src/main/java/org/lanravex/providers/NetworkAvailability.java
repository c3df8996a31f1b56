/*
 * Reports network availability through the platform ConnectivityManager, checking either the
 * active network or one type chosen with setConnectivityType.
 */
package org.lanravex.providers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The INetworkAvailability that the Android platform uses.
 * 
 */
public class NetworkAvailability implements INetworkAvailability {
	private final ConnectivityManager mConnectionManager;
	/**
	 * Sentinel meaning check the active network rather than a particular type; it is also the
	 * starting value.
	 */
	private static final int TYPE_GEN = -1;
	private int connTypeCheck = TYPE_GEN;

	public NetworkAvailability(final Context aContext) {
		mConnectionManager = (ConnectivityManager) aContext.
				getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	@Override
	public boolean isNetworkAvailable() {
		boolean result = false;
		if (connTypeCheck == TYPE_GEN) {
			// getActiveNetworkInfo can return null when nothing is connected, so null is tested
			// before isAvailable.
			final NetworkInfo info = mConnectionManager.getActiveNetworkInfo();
			result = info != null && info.isAvailable();
		} else if (connTypeCheck == ConnectivityManager.TYPE_WIFI) {
			final NetworkInfo info = mConnectionManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			result = info != null && info.isAvailable();
		} else if (connTypeCheck == ConnectivityManager.TYPE_MOBILE) {
			final NetworkInfo info = mConnectionManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			result = info != null && info.isAvailable();
		}

		// A type other than the sentinel, WIFI or MOBILE matches no branch and reports false.
		return result;
	}

	@Override
	public void setConnectivityType(int connType) {
		connTypeCheck = connType;
	}
}
