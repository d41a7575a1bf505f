// Stand-in for Google Play services' location listener.
package com.google.android.gms.location;

import android.location.Location;

public interface j {
	/** A location arrived. */
	void a(Location location);
}
