// Stand-in for Google Play services' FusedLocationProviderClient: the real one needs the Google
// Play services app, which this build lacks. It answers from the platform LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FusedLocationProviderClient {
	private static final String[] PROVIDERS = {
			LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER };

	private final Context context;

	FusedLocationProviderClient(Context context) {
		Context app = context.getApplicationContext();
		this.context = app != null ? app : context;
	}

	/**
	 * A completed task holding the newest last known fix among the GPS, network and passive
	 * providers, or null when none has one or the location permission is missing.
	 */
	public Task<Location> getLastLocation() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		if (lm != null) {
			for (String provider : PROVIDERS) {
				Location l;
				try {
					l = lm.getLastKnownLocation(provider);
				} catch (SecurityException | IllegalArgumentException e) {
					l = null; // permission missing or provider unknown: no fix from it
				}
				if (l != null && (best == null || l.getTime() > best.getTime())) {
					best = l;
				}
			}
		}
		return Tasks.forResult(best);
	}
}
