// Stand-in for Google Play services' GoogleMap: records its camera, circles and click listener.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
	public OnMapClickListener clickListener;
	public CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
	public final List<Circle> circles = new ArrayList<>();

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	/**
	 * Ignored, so the device's location is never shown.
	 */
	public void setMyLocationEnabled(boolean enabled) {
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		clickListener = listener;
	}

	public void moveCamera(CameraUpdate update) {
		camera = update.position;
	}

	public Circle addCircle(CircleOptions options) {
		Circle circle = new Circle(options);
		circles.add(circle);
		return circle;
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	/**
	 * Always 21 here, unlike the real map's maximum, which varies.
	 */
	public float getMaxZoomLevel() {
		return 21;
	}
}
