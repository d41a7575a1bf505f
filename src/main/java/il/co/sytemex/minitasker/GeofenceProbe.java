package il.co.sytemex.minitasker;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import il.co.sytemex.minitasker.services.ReceiveTransitionsIntentService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Connects a location client on demand; once connected it handles the queued geofence IDs and, if
 * the setting allows, asks for one location fix.
 */
public class GeofenceProbe implements GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener,
		LocationClient.OnAddGeofencesResultListener,
		LocationListener {

	private final Context context;
	private LocationClient client;
	/**
	 * True from the first addGeofenceIds call until disconnect or a failure or disconnection
	 * callback. While it is true, new IDs are appended and no second connect is started.
	 */
	private boolean adding;
	public boolean failed = false;
	private ArrayList geofenceIds;
	private PendingIntent pendingIntent;

	private boolean probing;
	private final LocationRequest locationRequest;
	/**
	 * Both times are wall-clock milliseconds from Calendar; lastFixTime is set when a location
	 * arrives.
	 */
	public long requestTime;
	public long lastFixTime;

	public GeofenceProbe(Context context) {
		this.context = context;
		pendingIntent = null;
		client = null;
		adding = false;
		probing = false;

		// Create a new global location parameters object
			locationRequest = LocationRequest.create();

		/*
		 * Set the update interval
		 */
			locationRequest.setInterval(5000L);
			
		// Use high accuracy
			locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

		// Request a single update
			locationRequest.setNumUpdates(1);

		// Set the interval ceiling to one second
			locationRequest.setFastestInterval(1000L);
	}

	/**
	 * An IllegalStateException only sets failed, and nothing in this class resets that flag.
	 */
	private void connect() {
		try {
			GooglePlayServicesClient c = getClient();
			if (c != null)
				c.connect();
			// else, give up.
		}
		catch (IllegalStateException e) {
			failed = true;
		}
	}

	/**
	 * Created lazily with this as both listeners; onDisconnected nulls it so the next connect
	 * builds a new one.
	 */
	private GooglePlayServicesClient getClient() {
		if (client == null)
			client = new LocationClient(context, this, this);
		return client;
	}

	/**
	 * A null or empty list sends nothing. The PendingIntent is cached even when no client exists
	 * yet. A sent list is dropped, so a later connection does not send it again.
	 */
	private void addGeofences() {
		if (geofenceIds == null)
			return; // nothing to address.
		if (geofenceIds.size() == 0)
			return;
		pendingIntent = getPendingIntent();
		if (client != null) {
			client.addGeofences(geofenceIds, pendingIntent, this);
			geofenceIds = null;
		}
	}

	private void disconnect() {
		adding = false;
		// A pending fix ends with the connection.
		probing = false;
		GooglePlayServicesClient c = getClient();
		if (c != null)
			c.disconnect();
	}

	/**
	 * Request code 0 with FLAG_UPDATE_CURRENT makes every call target the same PendingIntent for
	 * the service.
	 */
	private PendingIntent getPendingIntent() {
		if (pendingIntent != null)
			return pendingIntent;
		Intent intent = new Intent(context, ReceiveTransitionsIntentService.class);
		return PendingIntent.getService(
				context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	@Override
	public void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds) {
		// If adding the geofences was successful
		Intent broadcastIntent = new Intent();
		// Define an Intent for updating the display
		TaskDatabase db = AppContainer.INSTANCE.database;

		// Only status 0 counts as success and marks those tasks running. Either way a broadcast
		// goes out and disconnect() clears adding.
		if (0 == statusCode) {
			// Create a message containing all the geofence IDs added.
			String msg = context.getString(R.string.add_geofences_result_success,
					Arrays.toString(geofenceRequestIds));

			// Log the result
			Log.d("MiniTasker", msg);

			// Create an intent to broadcast to the UI
			broadcastIntent.setAction("com.example.android.geofence.ACTION_GEOFENCES_ADDED")
			.addCategory("com.example.android.geofence.CATEGORY_LOCATION_SERVICES")
			.putExtra("com.example.android.geofence.EXTRA_GEOFENCE_STATUS", msg);
			// Mark all these tasks as running!
			db.setRunning("4", geofenceRequestIds);
		}
		else {
			// Always log as an error
			String msg = context.getString(
					R.string.add_geofences_result_failure,
					statusCode,
					Arrays.toString(geofenceRequestIds)
					);

			Log.e("MiniTasker", msg);
			// Create an error intent
			broadcastIntent.setAction("com.example.android.geofence.ACTION_GEOFENCES_ERROR")
			.addCategory("com.example.android.geofence.CATEGORY_LOCATION_SERVICES")
			.putExtra("com.example.android.geofence.EXTRA_GEOFENCE_STATUS", msg);
		}

		// Broadcast whether adding the geofences succeeded
		LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);

		// Disconnect the client
		disconnect();
	}

	/**
	 * Called by Location Services once the location client is connected.
	 *
	 * Continue by requesting a single location fix immediately
	 */
	@Override
	public void onConnected(Bundle connectionHint) {
		// Queued IDs are handled before the probe check, so they go out even while a fix is still
		// pending.
		Log.d("MiniTasker", context.getString(R.string.connected));
		// If there are geofences pending because they were registered before
		// the service connected successfully...
		addGeofences();
		// A fix asked for less than its 30 second expiry ago is still pending.
		if (probing && Calendar.getInstance().getTimeInMillis() - requestTime < 30000L) return;
		if (client == null) return;

		LocationManager mgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		// exceptions will be thrown if provider is not permitted.
		boolean gps = false;
		try { gps=mgr.isProviderEnabled(LocationManager.GPS_PROVIDER); } catch (Exception ex) {}
		boolean network = false;
		try { network=mgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER); } catch (Exception ex) {}

		TaskDatabase db = AppContainer.INSTANCE.database;

		// The provider flag is stored on every connection, even when active probing is off.
		if (!gps && !network) {
			Log.e("probe.example", "probe: geofence registered but no location provides enabled");
			db.setLocationFlag(false);
		} else {
			db.setLocationFlag(true);

			/*
			 * Active probing only runs when it is enabled in the settings.
			 */
			if (! db.getSetting("ACTIVE_PROBE_ENABLED", "0").equals("1")) return;

			Log.w("probe.example", "probe: requesting a single location update");
			// request just a single update.
			try {
				// probing and requestTime change only if the request call returns. On an exception
				// both stay as they were, and a later connection tries again.
				locationRequest.setExpirationDuration(30000L);
				client.requestLocationUpdates(locationRequest, this);
				probing = true;
				requestTime = Calendar.getInstance().getTimeInMillis();
			} catch (Exception ex) {}
		}
	}

	/*
	 * Called by Location Services once the location client is disconnected.
	 */
	@Override
	public void onDisconnected() {
		// Dropping the client makes getClient create a fresh one on the next connect.
		adding = false;
		probing = false;
		Log.d("MiniTasker", context.getString(R.string.disconnected));
		client = null;
	}

    /*
     * Implementation of OnConnectionFailedListener.onConnectionFailed
     *
     */
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// Clearing adding lets the next addGeofenceIds start a new connect; failed stays set.
		failed = true;
		adding = false;
		return;
	}

	/*
	 * Aggregates the geofences to be added.
	 */
	public void addGeofenceIds(List ids) {
		// The first list passed in is kept itself, not copied, so later IDs are appended to the
		// caller's list. It must be an ArrayList or null.
		if (adding) {
			if (geofenceIds == null)
				geofenceIds = new ArrayList();
			geofenceIds.addAll(ids);
		}
		else {
			adding = true;
			geofenceIds = (ArrayList) ids;

			// A missing list starts a new, empty request list.
			if (geofenceIds == null) {
				geofenceIds = new ArrayList();
			}
			connect();
		}
	}

	/*
	 * Probes current location, retrieving a single fix.
	 */
	public void probeNow() {
		Log.w("probe.example", "probe: probeNow");
		// Only connects; the fix itself is requested in the connected callback, subject to the
		// setting and the probing flag.
		connect();
	}

	@Override
	public void onLocationChanged(Location location) {
		lastFixTime = Calendar.getInstance().getTimeInMillis();

		Log.w("probe.example", "probe: location detected; next attempt in ~15 minutes");
		// Cleared so a later connection may request another fix.
		probing = false;
	}


}
