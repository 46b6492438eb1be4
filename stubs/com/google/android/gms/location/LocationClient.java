/*
 * Stand-in for Google Play services' location client, which isn't served: it hands on to
 * Android's LocationManager for the device's last known location.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class LocationClient {
	private final Context mContext;
	private LocationManager mManager;

	public LocationClient(Context context) {
		mContext = context;
	}

	public void connect() {
		mManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * @return the newest last known location of the enabled providers, or null before connect()
	 */
	public Location getLastLocation() {
		Location last = null;
		if (mManager != null) {
			for (String provider : mManager.getProviders(true)) {
				Location location = mManager.getLastKnownLocation(provider);
				if (location != null && (last == null || location.getTime() > last.getTime())) {
					last = location;
				}
			}
		}
		return last;
	}
}
