// Stand-in for Google Maps' BitmapDescriptorFactory: the real play-services-maps only works
// through the Google Play services app, which this build lacks.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
	public static final float HUE_RED = 0.0f;
	public static final float HUE_BLUE = 240.0f;

	private BitmapDescriptorFactory() {
	}

	/** The default marker pin tinted with the given hue. */
	public static BitmapDescriptor defaultMarker(float hue) {
		return new BitmapDescriptor(hue);
	}
}
