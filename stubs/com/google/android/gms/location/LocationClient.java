// Stand-in for Google Play services' LocationClient.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

public class LocationClient {
	private final Context context;
	private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean connected;
	private boolean connecting;

	public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
			GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
		this.context = context;
		this.callbacks = callbacks;
	}

	/** The last known location of GPS, else of the network provider. */
	public Location getLastLocation() {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		return location != null ? location : manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	}

	/** Is connected. */
	public boolean d() {
		return connected;
	}

	/** Is connecting. */
	public boolean e() {
		return connecting;
	}

	/** Connects. */
	public void a() {
		connecting = true;
		handler.post(() -> {
			if (!connecting)
				return;
			connecting = false;
			connected = true;
			callbacks.onConnected(null);
		});
	}

	/** Disconnects. */
	public void b() {
		connecting = false;
		connected = false;
		handler.post(callbacks::onDisconnected);
	}
}
