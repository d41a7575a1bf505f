// Stand-in for Google Play services' map click listener.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public interface e {
	/** The map was clicked at a point. */
	void a(LatLng point);
}
