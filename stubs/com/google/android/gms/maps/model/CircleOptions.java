// Stand-in for Google Play services' CircleOptions.
package com.google.android.gms.maps.model;

public class CircleOptions {
	LatLng center;
	double radius;

	public void center(LatLng center) {
		this.center = center;
	}

	public void radius(double radius) {
		this.radius = radius;
	}

	/**
	 * Ignored, so circles keep no color.
	 */
	public void fillColor(int color) {
	}
}
