// Stand-in for Google Maps' GoogleMap: the real play-services-maps only works through the
// Google Play services app, which this build lacks. It keeps its markers and its camera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

	public interface OnMarkerClickListener {
		/** @return true when the click was handled (no default camera move). */
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	private final List<Marker> markers = new ArrayList<Marker>();
	private final UiSettings uiSettings = new UiSettings();
	private final Runnable onChange;
	private LatLng cameraTarget = new LatLng(0, 0);
	private float cameraZoom = 2;
	private boolean myLocationEnabled;
	OnMarkerClickListener markerClickListener;
	OnMapClickListener mapClickListener;

	/** onChange (may be null) is run whenever what the map shows changes. */
	GoogleMap(Runnable onChange) {
		this.onChange = onChange;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, onChange);
		markers.add(marker);
		changed();
		return marker;
	}

	public void clear() {
		markers.clear();
		changed();
	}

	/** Moves the camera at once (no animation). An update without target is ignored. */
	public void animateCamera(CameraUpdate update) {
		if (update.target != null) {
			cameraTarget = update.target;
			cameraZoom = update.zoom;
			changed();
		}
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	/** The markers on the map now, in the order they were added (a read-only copy). */
	public List<Marker> getMarkers() {
		return Collections.unmodifiableList(new ArrayList<Marker>(markers));
	}

	/** Where the camera points. */
	public LatLng getCameraTarget() {
		return cameraTarget;
	}

	public float getCameraZoom() {
		return cameraZoom;
	}

	private void changed() {
		if (onChange != null) {
			onChange.run();
		}
	}
}
