// Stand-in for Google Play services' Circle on a map.
package com.google.android.gms.maps.model;

/**
 * Holds center and radius as plain fields and draws nothing, unlike Play services, where a map
 * creates and draws circles.
 */
public class Circle {
	private LatLng center;
	private double radius;

	public Circle(CircleOptions options) {
		center = options.center;
		radius = options.radius;
	}

	public LatLng getCenter() {
		return center;
	}

	public void setCenter(LatLng center) {
		this.center = center;
	}

	public double getRadius() {
		return radius;
	}

	public void setRadius(double radius) {
		this.radius = radius;
	}
}
