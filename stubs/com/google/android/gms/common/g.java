// Stand-in for Google Play services' error dialog helper.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;

public class g {
	/** The dialog for an error code. */
	public static Dialog a(int errorCode, Activity activity, int requestCode) {
		return GooglePlayServicesUtil.getErrorDialog(errorCode, activity, requestCode);
	}
}
