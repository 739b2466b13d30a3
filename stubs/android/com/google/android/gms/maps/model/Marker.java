// Stand-in for Google Maps' Marker: the real play-services-maps only works through the
// Google Play services app, which this build lacks.
package com.google.android.gms.maps.model;

/** A pin on the map. Equality is identity, as each addMarker call makes a new pin. */
public final class Marker {
	private final LatLng position;
	private final String title;
	private BitmapDescriptor icon;
	private final boolean visible;
	private final boolean draggable;
	private final Runnable onChange;

	/**
	 * Made by GoogleMap.addMarker (another package, hence public); onChange (may be null) is
	 * run when the icon changes, so the map can redraw.
	 */
	public Marker(MarkerOptions options, Runnable onChange) {
		this.position = options.position;
		this.title = options.title;
		this.icon = options.icon;
		this.visible = options.visible;
		this.draggable = options.draggable;
		this.onChange = onChange;
	}

	public void setIcon(BitmapDescriptor icon) {
		this.icon = icon;
		if (onChange != null) {
			onChange.run();
		}
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	/** The icon last given; null means the default (red) pin. */
	public BitmapDescriptor getIcon() {
		return icon;
	}

	public boolean isVisible() {
		return visible;
	}
}
