// Stand-in for Google Play services' LocationClient (last location, geofences, one location fix);
// sendTransition/transition/requestIds are test hooks.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.List;

/**
 * Connects without Play services: connect posts onConnected(null) to the main looper, and the
 * failure listener is never called. addGeofences registers nothing with the system and always
 * answers status 0; the stored PendingIntent fires only from sendTransition.
 * requestLocationUpdates asks LocationManager for one fix and ignores the request's interval,
 * count and expiry.
 */
public class LocationClient implements GooglePlayServicesClient {
	private static final String EXTRA_TRANSITION = "gms.geofence.transition";
	private static final String EXTRA_IDS = "gms.geofence.ids";
	private static PendingIntent geofenceIntent;
	private static Context geofenceContext;

	private final Context context;
	private final ConnectionCallbacks callbacks;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean connected;
	private boolean connecting;

	public interface OnAddGeofencesResultListener {
		/** Geofences added: status 0 is success. */
		void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds);
	}

	public LocationClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
		this.context = context;
		this.callbacks = callbacks;
	}

	/** The last known location of GPS, else of the network provider. */
	public Location getLastLocation() {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		return location != null ? location : manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isConnecting() {
		return connecting;
	}

	@Override
	public void connect() {
		connecting = true;
		handler.post(() -> {
			if (!connecting)
				return;
			connecting = false;
			connected = true;
			callbacks.onConnected(null);
		});
	}

	@Override
	public void disconnect() {
		connecting = false;
		connected = false;
		handler.post(callbacks::onDisconnected);
	}

	/** Adds geofences (an element's String.valueOf is its request id); answers status 0 with the ids. */
	public void addGeofences(List geofences, PendingIntent intent, final OnAddGeofencesResultListener listener) {
		final String[] ids = new String[geofences.size()];
		for (int i = 0; i < ids.length; i++)
			ids[i] = String.valueOf(geofences.get(i));
		geofenceIntent = intent;
		geofenceContext = context.getApplicationContext();
		handler.post(() -> listener.onAddGeofencesResult(0, ids));
	}

	/** One fix from the LocationManager: GPS for high accuracy when it is on, else network. */
	public void requestLocationUpdates(LocationRequest request, LocationListener listener) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		String provider = request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY
				&& manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
		manager.requestSingleUpdate(provider, listener::onLocationChanged, Looper.getMainLooper());
	}

	/** Test hook: fires the last added geofences' PendingIntent with a transition (1 enter, 2 exit) and request ids. */
	public static void sendTransition(int transition, String... ids) throws PendingIntent.CanceledException {
		if (geofenceIntent != null)
			geofenceIntent.send(geofenceContext, 0,
					new Intent().putExtra(EXTRA_TRANSITION, transition).putExtra(EXTRA_IDS, ids));
	}

	/** The transition a geofence intent carries, -1 if none. */
	public static int transition(Intent intent) {
		return intent.getIntExtra(EXTRA_TRANSITION, -1);
	}

	/** The request ids a geofence intent carries. */
	public static String[] requestIds(Intent intent) {
		return intent.getStringArrayExtra(EXTRA_IDS);
	}
}
