// Stand-in for Google Play services' connection failure listener.
package com.google.android.gms.common;

public interface d {
	/** The connection failed. */
	void a(a result);
}
