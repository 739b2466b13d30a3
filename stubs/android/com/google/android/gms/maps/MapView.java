// Stand-in for Google Maps' MapView: the real one needs the Google Play services app, which this
// build lacks. It hands out one GoogleMap (later, on the main thread, as the real one does), draws
// its visible markers as dots around the camera target, and turns a tap into a marker or map click.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class MapView extends FrameLayout {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final GoogleMap map = new GoogleMap(new Runnable() {
		@Override
		public void run() {
			invalidate();
		}
	});

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		setBackgroundColor(Color.rgb(200, 225, 240));
	}

	/** Delivers the map to callback.onMapReady later, on the main thread. */
	public void getMapAsync(final OnMapReadyCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onMapReady(map);
			}
		});
	}

	// Lifecycle delegates: nothing to load or release here.
	public void onCreate(Bundle savedInstanceState) {
	}

	public void onStart() {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onStop() {
	}

	public void onDestroy() {
	}

	public void onLowMemory() {
	}

	/** Pixels per degree at the camera's zoom (256 dp for the whole world at zoom 0). */
	private float scale() {
		return (float) (256 * Math.pow(2, map.getCameraZoom()) / 360
				* getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		LatLng target = map.getCameraTarget();
		float radius = 6 * getResources().getDisplayMetrics().density;
		for (Marker m : map.getMarkers()) {
			if (!m.isVisible() || m.getPosition() == null) {
				continue;
			}
			float hue = m.getIcon() == null ? 0 : m.getIcon().getHue();
			paint.setColor(Color.HSVToColor(new float[] { hue, 1, 0.9f }));
			canvas.drawCircle(getWidth() / 2f + (float) (m.getPosition().longitude - target.longitude) * scale(),
					getHeight() / 2f - (float) (m.getPosition().latitude - target.latitude) * scale(),
					radius, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			performClick();
			tap(event.getX(), event.getY());
		}
		return true;
	}

	@Override
	public boolean performClick() {
		return super.performClick();
	}

	/** The nearest visible marker within 24 dp gets the click, else the map does. */
	private void tap(float x, float y) {
		LatLng target = map.getCameraTarget();
		LatLng point = new LatLng(target.latitude - (y - getHeight() / 2f) / scale(),
				target.longitude + (x - getWidth() / 2f) / scale());
		float reach = 24 * getResources().getDisplayMetrics().density / scale();
		Marker hit = null;
		double best = reach;
		for (Marker m : map.getMarkers()) {
			if (m.isVisible() && m.getPosition() != null) {
				double d = Math.hypot(m.getPosition().latitude - point.latitude,
						m.getPosition().longitude - point.longitude);
				if (d <= best) {
					best = d;
					hit = m;
				}
			}
		}
		if (hit != null) {
			boolean handled = map.markerClickListener != null && map.markerClickListener.onMarkerClick(hit);
			if (!handled) {
				// Default behaviour of an unhandled marker click: centre the camera on it.
				map.animateCamera(CameraUpdateFactory.newLatLngZoom(hit.getPosition(), map.getCameraZoom()));
			}
		} else if (map.mapClickListener != null) {
			map.mapClickListener.onMapClick(point);
		}
	}
}
