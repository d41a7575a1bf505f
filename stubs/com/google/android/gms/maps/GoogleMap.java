// Stand-in for Google Play services' GoogleMap: records its camera, circles and click listener.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
	public e clickListener;
	public CameraUpdate camera = new CameraUpdate(new LatLng(0, 0), 2);
	public final List<Circle> circles = new ArrayList<>();

	/** Shows the user's location. */
	public void a(boolean enabled) {
	}

	/** Sets the click listener. */
	public void a(e listener) {
		clickListener = listener;
	}

	/** Moves the camera. */
	public void a(CameraUpdate update) {
		camera = update;
	}

	public Circle addCircle(CircleOptions options) {
		Circle circle = new Circle(options);
		circles.add(circle);
		return circle;
	}

	/** The camera position (b = zoom). */
	public CameraUpdate b() {
		return camera;
	}

	/** The maximum zoom level. */
	public float c() {
		return 21;
	}
}
