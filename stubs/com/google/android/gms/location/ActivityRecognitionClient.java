// Stand-in for Google Play services' ActivityRecognitionClient; sendActivity/activityType are test hooks.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

public class ActivityRecognitionClient implements GooglePlayServicesClient {
	private static final String EXTRA_TYPE = "gms.activity.type";
	private static PendingIntent activityIntent;
	private static Context activityContext;

	private final Context context;
	private final ConnectionCallbacks callbacks;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public ActivityRecognitionClient(Context context, ConnectionCallbacks callbacks,
			OnConnectionFailedListener failedListener) {
		// failedListener is ignored and connect always succeeds, while the real client reports
		// connection failures to that listener.
		this.context = context;
		this.callbacks = callbacks;
	}

	@Override
	public void connect() {
		handler.post(() -> callbacks.onConnected(null));
	}

	@Override
	public void disconnect() {
		handler.post(callbacks::onDisconnected);
	}

	/** Sends the detected activities to the intent from now on. */
	public void requestActivityUpdates(long detectionIntervalMillis, PendingIntent intent) {
		// The interval is ignored, and only sendActivity delivers anything; the real client
		// detects activities itself.
		activityIntent = intent;
		activityContext = context.getApplicationContext();
	}

	/** Stops sending to the intent. */
	public void removeActivityUpdates(PendingIntent intent) {
		if (activityIntent != null && activityIntent.equals(intent))
			activityIntent = null;
	}

	/** Test hook: fires the requested PendingIntent with a detected activity type (0..5). */
	public static void sendActivity(int type) throws PendingIntent.CanceledException {
		if (activityIntent != null)
			activityIntent.send(activityContext, 0, new Intent().putExtra(EXTRA_TYPE, type));
	}

	/** The activity type an activity intent carries, -1 if none. */
	public static int activityType(Intent intent) {
		return intent.getIntExtra(EXTRA_TYPE, -1);
	}
}
