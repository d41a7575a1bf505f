// Stand-in for Google Play services' connection result as the location clients hand it to common.d.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

public class a {
	private final int errorCode;
	private final PendingIntent resolution;

	public a(int errorCode, PendingIntent resolution) {
		this.errorCode = errorCode;
		this.resolution = resolution;
	}

	/** Whether a resolution can be started. */
	public boolean a() {
		return resolution != null;
	}

	/** Starts the resolution for a result to the activity. */
	public void a(Activity activity, int requestCode) throws IntentSender.SendIntentException {
		activity.startIntentSenderForResult(resolution.getIntentSender(), requestCode, null, 0, 0, 0);
	}

	/** The error code. */
	public int b() {
		return errorCode;
	}
}
