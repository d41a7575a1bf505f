// Stand-in for Google Play services' LocationRequest.
package com.google.android.gms.location;

/**
 * Keeps only the priority; the other setters ignore their arguments.
 */
public class LocationRequest {
	public static final int PRIORITY_HIGH_ACCURACY = 100;

	int priority;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public void setInterval(long millis) {
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public void setNumUpdates(int numUpdates) {
	}

	public void setFastestInterval(long millis) {
	}

	public void setExpirationDuration(long millis) {
	}
}
