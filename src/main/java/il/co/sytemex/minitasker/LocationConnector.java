/*
 * Connects an activity recognition client only to remove updates: removeUpdates stores the pending
 * intent and connects, then onConnected removes updates for that intent, cancels it and
 * disconnects. The client is created lazily and set back to null on disconnect or onDisconnected,
 * so each connect builds a new one. Connection failures open a resolution screen or an error
 * dialog, both needing the context to be an Activity.
 */
package il.co.sytemex.minitasker;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.ActivityRecognitionClient;

/**
 * Once connected, stops the updates sent to the given pending intent,
 * cancels the intent and disconnects.
 */
public class LocationConnector implements
		GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener {
	private final Context context;
	private ActivityRecognitionClient locationClient;
	/**
	 * Set by removeUpdates; must be non-null by onConnected, since stopUpdates cancels it without
	 * checking.
	 */
	private PendingIntent pendingIntent;

	public LocationConnector(Context context) {
		this.context = context;
		locationClient = null;
	}

	private void connect() {
		getLocationClient().connect();
	}

	private void disconnect() {
		getLocationClient().disconnect();
		// Cleared so the next connect builds a new client.
		setLocationClient(null);
	}

	private void stopUpdates() {
		// Null if onDisconnected already ran; the intent is cancelled either way.
		if (locationClient != null) {
			locationClient.removeActivityUpdates(pendingIntent);
		}
		pendingIntent.cancel();
		disconnect();
	}

	/**
	 * Stores the intent and connects; the updates are stopped once connected.
	 */
	public void removeUpdates(PendingIntent intent) {
		pendingIntent = intent;
		connect();
	}

	@Override
	public void onConnected(Bundle dataBundle) {
		Log.d("MiniTasker", context.getString(R.string.connected));
		stopUpdates();
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		if (connectionResult.hasResolution()) {
			// 9000 is the request code handed back to the Activity's result callback; a failed
			// send or non-Activity context is silently ignored.
			try {
				// Result can be resolved
				connectionResult.startResolutionForResult((Activity) context, 9000);
			} catch (IntentSender.SendIntentException | ClassCastException e) {
			}
		} else {
			// Show dialog with error
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(
					connectionResult.getErrorCode(), (Activity) context, 9000);
			// The error dialog may be null, and a non-Activity context throws ClassCastException
			// on the cast above.
			if (dialog != null) {
				dialog.show();
			}
		}
	}

	public void setLocationClient(ActivityRecognitionClient locationClient) {
		this.locationClient = locationClient;
	}

	public ActivityRecognitionClient getLocationClient() {
		if (locationClient == null) {
			setLocationClient(new ActivityRecognitionClient(context, this, this));
		}
		return locationClient;
	}

	@Override
	public void onDisconnected() {
		Log.d("MiniTasker", context.getString(R.string.disconnected));
		locationClient = null;
	}
}
