// Stand-in for Google Play services' LatLng.
package com.google.android.gms.maps.model;

public class LatLng {
	/** Latitude. */
	public final double a;
	/** Longitude. */
	public final double b;

	public LatLng(double latitude, double longitude) {
		a = latitude;
		b = longitude;
	}
}
