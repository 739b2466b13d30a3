// Stand-in for Google Maps' BitmapDescriptor: the real play-services-maps only works through the
// Google Play services app, which this build lacks. Here a marker icon is just a colour hue.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
	private final float hue;

	BitmapDescriptor(float hue) {
		this.hue = hue;
	}

	/** The hue (0..360 degrees) of the default marker this icon stands for. */
	public float getHue() {
		return hue;
	}
}
