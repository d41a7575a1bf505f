/*
 * Keeps one watched circle, unchanged after construction, with its request ID doubling as its
 * string form.
 */
package il.co.sytemex.minitasker;

/**
 * A circle watched for a location condition. The request ID is the when_location_v1 rowid.
 */
public class GeofenceRegion {
	private final String requestId;
	private final double latitude;
	private final double longitude;
	private final float radius;
	private final int transitions;

	/**
	 * @param transitions bit mask of the transitions to report (1 enter, 2 exit)
	 */
	public GeofenceRegion(String requestId, double latitude, double longitude, float radius, int transitions) {
		// No value is checked: a negative radius or a zero transition mask is stored as given.
		this.requestId = requestId;
		this.latitude = latitude;
		this.longitude = longitude;
		this.radius = radius;
		this.transitions = transitions;
	}

	/**
	 * @return the geofence handed to the location client, which reads the request ID from its
	 * string form
	 */
	public Object toGeofence() {
		return this;
	}

	@Override
	public String toString() {
		return requestId;
	}
}
