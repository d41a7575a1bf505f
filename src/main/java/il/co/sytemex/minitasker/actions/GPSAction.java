/*
 * Switches GPS as a state action, using GpsToggler to turn it on or off. isSupported looks up the
 * LocationManager and keeps it for readCurrentState, and saving also probes for root, recording
 * GPS_ROOT_FAILED when it is absent.
 */
package il.co.sytemex.minitasker.actions;

import android.content.Context;
import android.location.LocationManager;

import il.co.sytemex.minitasker.ActionKind;
import il.co.sytemex.minitasker.ErrorCode;
import il.co.sytemex.minitasker.GpsToggler;
import il.co.sytemex.minitasker.R;
import il.co.sytemex.minitasker.RootScriptRunner;
import il.co.sytemex.minitasker.ToggleState;

import java.util.List;

public class GPSAction extends StatesAction {
	private LocationManager locationManager;

	@Override
	public boolean save() {
		boolean result = super.save();

		// now test if we have Root access.
		if (!RootScriptRunner.hasRootAccess()) {
			this.saveResult(ErrorCode.GPS_ROOT_FAILED);
		}
		// The root probe never changes the returned value; a missing root is only recorded as an
		// error result.
		return result;
	}

	@Override
	public String getSummary() {
		String desc = "";
		// A restore action uses the restore text whatever the state.
		if (isRestore()) {
			desc = context.getString(R.string.action_gps_description_restore);
		} else {
			switch (state) {
			case On:
				desc = context.getString(R.string.action_gps_description_on);
				break;
			case Off:
				desc = context.getString(R.string.action_gps_description_off);
				break;
			case Toggle:
				desc = context.getString(R.string.action_gps_description_toggle);
				break;
			}
		}
		return (desc);
	}

	@Override
	public String getDeviceName() {
		return "gps";
	}

	@Override
	protected boolean isSupported() {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Without a location service the missing-service code is saved here and false is returned.
		if (null == locationManager) {
			this.saveResult(ErrorCode.GPS_LOCATION_SERVICES_MISSING);
			return false;
		}

		return true;
	}

	@Override
	protected ToggleState readCurrentState() {
		// getProviders(true) lists only enabled providers, so GPS reads as On exactly when its
		// provider is enabled.
		List<String> providers = locationManager.getProviders(true);
		return (providers.contains(LocationManager.GPS_PROVIDER) ? ToggleState.On : ToggleState.Off);
	}

	@Override
	public String toString() {
		String desc = "";
		if (isRestore()) {
			desc = context.getString(R.string.action_gps_individual_restore);
		} else {
			switch (state) {
			case On:
				desc = context.getString(R.string.action_gps_individual_on);
				break;
			case Off:
				desc = context.getString(R.string.action_gps_individual_off);
				break;
			case Toggle:
				desc = context.getString(R.string.action_gps_individual_toggle);
				break;
			}
		}
		return (desc);
	}

	@Override
	protected ActionKind getActionKind() {
		return ActionKind.GPS;
	}

	/**
	 * The toggler's apply() result is passed back as the outcome of the switch.
	 */
	@Override
	protected boolean enableDevice() {
		// TODO: this might take some time to execute, we have to use a worker thread
		return new GpsToggler(context, true).apply();
	}

	@Override
	protected boolean disableDevice() {
		// TODO: this might take some time to execute, we have to use a worker thread
		return new GpsToggler(context, false).apply();
	}

	@Override
	protected void reportNotSupported() {
		// Reports the same code that save records when root is missing.
		this.saveResult(ErrorCode.GPS_ROOT_FAILED);
	}
}
