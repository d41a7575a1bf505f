// Stand-in for Google Play services' GooglePlayServicesUtil.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {
	/** What isGooglePlayServicesAvailable answers: 0 (available) unless a test sets an error code. */
	public static int availability = 0;

	public static int isGooglePlayServicesAvailable(Context context) {
		// The context is ignored, while the real method checks the services installed on the
		// device.
		return availability;
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity)
				.setMessage("Google Play services error " + errorCode)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
