package il.co.sytemex.minitasker;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

/**
 * Once connected, stops the updates sent to the given pending intent,
 * cancels the intent and disconnects.
 */
public class LocationConnector implements
		com.google.android.gms.common.c,
		com.google.android.gms.common.d {
	private final Context context;
	private com.google.android.gms.location.a locationClient;
	private PendingIntent pendingIntent;

	public LocationConnector(Context context) {
		this.context = context;
		locationClient = null;
	}

	private void connect() {
		getLocationClient().a();
	}

	private void disconnect() {
		getLocationClient().b();
		setLocationClient(null);
	}

	private void stopUpdates() {
		if (locationClient != null) {
			locationClient.a(pendingIntent);
		}
		// The pending intent is cancelled even when no client exists.
		pendingIntent.cancel();
		// Dropping the client here means a later call builds a new one.
		disconnect();
	}

	/**
	 * Stores the intent and connects; the updates are stopped once connected.
	 */
	public void requestUpdates(PendingIntent intent) {
		// The intent must be stored before connect(), because stopUpdates later uses it.
		pendingIntent = intent;
		connect();
	}

	@Override
	public void a(Bundle dataBundle) {
		Log.d("MiniTasker", context.getString(R.string.connected));
		stopUpdates();
	}

	@Override
	public void a(com.google.android.gms.common.a connectionResult) {
		// 9000 is passed as the request code. A context that is not an Activity makes the cast
		// fail, and the catch ignores it.
		if (connectionResult.a()) {
			try {
				// Result can be resolved
				connectionResult.a((Activity) context, 9000);
			} catch (IntentSender.SendIntentException | ClassCastException e) {
			}
		} else {
			// Show dialog with error
			Dialog dialog = com.google.android.gms.common.g.a(
					connectionResult.b(), (Activity) context, 9000);
			// A null dialog means nothing is shown.
			if (dialog != null) {
				dialog.show();
			}
		}
	}

	public void setLocationClient(com.google.android.gms.location.a locationClient) {
		this.locationClient = locationClient;
	}

	public com.google.android.gms.location.a getLocationClient() {
		if (locationClient == null) {
			setLocationClient(new com.google.android.gms.location.a(context, this, this));
		}
		return locationClient;
	}

	@Override
	public void m_() {
		Log.d("MiniTasker", context.getString(R.string.disconnected));
		// Clearing the field makes getLocationClient build a fresh client next time.
		locationClient = null;
	}
}
