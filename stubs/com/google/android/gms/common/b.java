// Stand-in for Google Play services' connectable client.
package com.google.android.gms.common;

public interface b {
	/** Connects; common.c is called back once connected. */
	void a();

	/** Disconnects; common.c is called back once disconnected. */
	void b();
}
