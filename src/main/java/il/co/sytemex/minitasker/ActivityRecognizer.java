package il.co.sytemex.minitasker;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.ActivityRecognitionClient;

import il.co.sytemex.minitasker.services.ActivityRecognitionIntentService;

public class ActivityRecognizer implements GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener {
	private final Context context;
	private PendingIntent pendingIntent;
	private ActivityRecognitionClient locationClient;
	/**
	 * Set on any failure path and never reset in this class.
	 */
	public boolean connectionFailed = false;

	public ActivityRecognizer(Context context) {
		this.context = context;
		pendingIntent = null;
		locationClient = null;
	}

	private void requestUpdates() {
		/*
		 * Request activity updates at 20 second intervals via the pending
		 * intent
		 */
		try {
			ActivityRecognitionClient client = getLocationClient();
			if (client != null) {
				// Uses the cached intent from createPendingIntent, so repeated calls reuse one
				// PendingIntent.
				client.requestActivityUpdates(20000L, createPendingIntent());
			}
			// Runs right after the request on every path that throws no exception.
			disconnect();
		} catch (IllegalStateException meh) {
			// An IllegalStateException falls back to connect. Any other exception only sets
			// connectionFailed.
			connect();
		} catch (Exception e) {
			connectionFailed = true;
		}
	}

	private void connect() {
		try {
			ActivityRecognitionClient client = getLocationClient();
			if (client != null) {
				client.connect();
			}
		} catch (IllegalStateException ish) {
			connectionFailed = true;
		}
	}

	private ActivityRecognitionClient getLocationClient() {
		if (locationClient == null) {
			locationClient = new ActivityRecognitionClient(context, this, this);
		}
		return locationClient;
	}

	private void disconnect() {
		ActivityRecognitionClient client = getLocationClient();
		if (client != null) {
			client.disconnect();
		}
	}

	/*
	 * Return the PendingIntent to send to Location Services
	 */
	private PendingIntent createPendingIntent() {
		Intent intent;
		PendingIntent intentToSend;
		// The intent is created once and cached for later calls.
		if (getPendingIntent() != null) {
			intentToSend = pendingIntent;
		} else { // Not initialized yet, actual creation and set
			intent = new Intent(context, ActivityRecognitionIntentService.class);
			// Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent for this
			// service each time, updating its extras.
			intentToSend = PendingIntent.getService(context, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			setPendingIntent(intentToSend);
		}
		// The pending intent that will be sent to location services.
		return intentToSend;
	}

	public void setPendingIntent(PendingIntent pendingIntent) {
		this.pendingIntent = pendingIntent;
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		Log.d("MiniTasker", context.getString(R.string.connected));
		requestUpdates();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		connectionFailed = true;
	}

	public PendingIntent getPendingIntent() {
		return pendingIntent;
	}

	/**
	 * Connects; the updates are requested once connected.
	 */
	public void startUpdates() {
		getLocationClient().connect();
	}

	/**
	 * Removal needs a connected client: LocationConnector connects, stops the updates sent to this
	 * intent, cancels it and disconnects.
	 */
	public void stopUpdates() {
		new LocationConnector(context).removeUpdates(createPendingIntent());
	}

	@Override
	public void onDisconnected() {
		Log.d("MiniTasker", context.getString(R.string.disconnected));
		// Dropping the client makes getLocationClient create a new one on the next call.
		locationClient = null;
	}

}
