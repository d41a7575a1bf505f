// Stand-in for Google Play services' location client (geofences, one location fix); sendTransition/transition/requestIds are test hooks.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.b;
import com.google.android.gms.common.c;
import com.google.android.gms.common.d;

import java.util.List;

public class g implements b {
	private static final String EXTRA_TRANSITION = "gms.geofence.transition";
	private static final String EXTRA_IDS = "gms.geofence.ids";
	private static PendingIntent geofenceIntent;
	private static Context geofenceContext;

	private final Context context;
	private final c callbacks;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public g(Context context, c callbacks, d failedListener) {
		this.context = context;
		this.callbacks = callbacks;
	}

	@Override
	public void a() {
		handler.post(() -> callbacks.a(null));
	}

	@Override
	public void b() {
		handler.post(callbacks::m_);
	}

	/** Adds geofences (an element's String.valueOf is its request id); answers status 0 with the ids. */
	public void a(List geofences, PendingIntent intent, final h listener) {
		final String[] ids = new String[geofences.size()];
		for (int i = 0; i < ids.length; i++)
			ids[i] = String.valueOf(geofences.get(i));
		geofenceIntent = intent;
		geofenceContext = context.getApplicationContext();
		handler.post(() -> listener.a(0, ids));
	}

	/** One fix from the LocationManager: GPS for priority 100 when it is on, else network. */
	public void a(LocationRequest request, j listener) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		String provider = request.priority == 100 && manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
		manager.requestSingleUpdate(provider, listener::a, Looper.getMainLooper());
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
