/*
 * Turns an integer connection error code into a localized message that is looked up from the app's
 * string resources.
 */
package il.co.sytemex.minitasker;

import android.content.Context;
import android.content.res.Resources;

/**
 * Get major Google Play Services connection errors.
 */
public class ConnectionErrors {
	/**
	 * Get the major ConnectionResult errors in the library
	 */
	public static String getErrorString(Context context, int errorCode) {
		Resources resources = context.getResources();

		String message;
		// Codes 1 to 11 each select their own string resource. For example, code 7 returns the
		// connection_error_network text.
		switch (errorCode) {
		case 1:
			message = resources.getString(R.string.connection_error_missing);
			break;
		case 2:
			message = resources.getString(R.string.connection_error_outdated);
			break;
		case 3:
			message = resources.getString(R.string.connection_error_disabled);
			break;
		case 4:
			message = resources.getString(R.string.connection_error_sign_in_required);
			break;
		case 5:
			message = resources.getString(R.string.connection_error_invalid_account);
			break;
		case 6:
			message = resources.getString(R.string.connection_error_needs_resolution);
			break;
		case 7:
			message = resources.getString(R.string.connection_error_network);
			break;
		case 8:
			message = resources.getString(R.string.connection_error_internal);
			break;
		case 9:
			message = resources.getString(R.string.connection_error_invalid);
			break;
		case 10:
			message = resources.getString(R.string.connection_error_misconfigured);
			break;
		case 11:
			message = resources.getString(R.string.connection_error_license_check_failed);
			break;
		// Every other code, including 0 and negative values, falls back to the unknown-error
		// message.
		default:
			message = resources.getString(R.string.connection_error_unknown);
			break;
		}
		return message;
	}
}
