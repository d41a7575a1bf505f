// Stand-in for Google Play services' activity recognition client; sendActivity/activityType are test hooks.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.c;
import com.google.android.gms.common.d;

public class a {
	private static final String EXTRA_TYPE = "gms.activity.type";
	private static PendingIntent activityIntent;
	private static Context activityContext;

	private final Context context;
	private final c callbacks;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public a(Context context, c callbacks, d failedListener) {
		this.context = context;
		this.callbacks = callbacks;
	}

	/** Connects. */
	public void a() {
		handler.post(() -> callbacks.a(null));
	}

	/** Disconnects. */
	public void b() {
		handler.post(callbacks::m_);
	}

	/** Sends the detected activities to the intent from now on. */
	public void a(long detectionIntervalMillis, PendingIntent intent) {
		activityIntent = intent;
		activityContext = context.getApplicationContext();
	}

	/** Stops sending to the intent. */
	public void a(PendingIntent intent) {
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
