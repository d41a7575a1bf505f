// Stand-in for Google Play services' CameraUpdate; GoogleMap.b() also hands one out as the camera position.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class CameraUpdate {
	/** The target. */
	public final LatLng a;
	/** The zoom level. */
	public final float b;

	CameraUpdate(LatLng target, float zoom) {
		a = target;
		b = zoom;
	}
}
