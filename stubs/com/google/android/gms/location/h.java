// Stand-in for Google Play services' listener for the result of adding geofences.
package com.google.android.gms.location;

public interface h {
	/** Geofences added: status 0 is success. */
	void a(int statusCode, String[] geofenceRequestIds);
}
