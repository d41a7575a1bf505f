// Stand-in for Google Play services' GooglePlayServicesClient and its listener interfaces.
package com.google.android.gms.common;

import android.os.Bundle;

public interface GooglePlayServicesClient {
	/** Connects; ConnectionCallbacks.onConnected is called once connected. */
	void connect();

	/** Disconnects; ConnectionCallbacks.onDisconnected is called once disconnected. */
	void disconnect();

	interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onDisconnected();
	}

	interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}
}
