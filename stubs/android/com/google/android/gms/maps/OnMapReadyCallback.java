// Stand-in for Google Maps' OnMapReadyCallback: the real play-services-maps only works through
// the Google Play services app, which this build lacks.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
	void onMapReady(GoogleMap map);
}
