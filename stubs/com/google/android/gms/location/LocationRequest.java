// Stand-in for Google Play services' LocationRequest.
package com.google.android.gms.location;

public class LocationRequest {
	int priority;

	/** A new request. */
	public static LocationRequest a() {
		return new LocationRequest();
	}

	/** Sets the interval (ms). */
	public void a(long millis) {
	}

	/** Sets the priority (100 high accuracy). */
	public void a(int priority) {
		this.priority = priority;
	}

	/** Sets the number of updates. */
	public void b(int numUpdates) {
	}

	/** Sets the fastest interval (ms). */
	public void b(long millis) {
	}

	/** Sets the expiration duration (ms). */
	public void c(long millis) {
	}
}
