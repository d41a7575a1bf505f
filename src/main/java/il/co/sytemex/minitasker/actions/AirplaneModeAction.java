package il.co.sytemex.minitasker.actions;

import android.annotation.SuppressLint;
import android.os.Build;
import android.provider.Settings;

import il.co.sytemex.minitasker.ActionKind;
import il.co.sytemex.minitasker.AirplaneModeState;
import il.co.sytemex.minitasker.ErrorCode;
import il.co.sytemex.minitasker.R;
import il.co.sytemex.minitasker.RootScriptRunner;
import il.co.sytemex.minitasker.ToggleState;

public class AirplaneModeAction extends StatesAction {
	@SuppressLint("InlinedApi")
	final String settingKey;

	public AirplaneModeAction() {
		super();

		// Airplane mode moved from Settings.System to Settings.Global in API 17. The key and the
		// read call below must use the same class.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// This constant was deprecated in API level 17 (4.2/JELLY_BEAN_MR1).
			// This is the key used to access the (possibly already deprecated) old setting.
			settingKey = Settings.System.AIRPLANE_MODE_ON;
		} else {
			settingKey = Settings.Global.AIRPLANE_MODE_ON;
		}
	}

	@Override
	public boolean save() {
		boolean result = super.save();

		// now test if we have Root access.
		RootScriptRunner.hasRootAccess();

		return result;
	}

	@Override
	public String getSummary() {
		String desc = "";
		if (isRestore()) {
			desc = context.getString(R.string.action_airplane_description_restore);
		} else {
			// Only On, Off and Toggle have text; any other state leaves an empty string.
			switch (state) {
			case On:
				desc = context.getString(R.string.action_airplane_description_on);
				break;
			case Off:
				desc = context.getString(R.string.action_airplane_description_off);
				break;
			case Toggle:
				desc = context.getString(R.string.action_airplane_description_toggle);
				break;
			}
		}
		return (desc);
	}

	@Override
	public String getDeviceName() {
		return "airplane";
	}

	@Override
	protected boolean isSupported() {
		// Always true, so the not-supported path is never taken from this check.
		return true;
	}

	@Override
	@SuppressLint("NewApi")
	protected ToggleState readCurrentState() {
		// returns the current airplane mode state - true/false.
		int enabled = 0;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			enabled = Settings.System.getInt(context.getContentResolver(), settingKey, 0);
		} else {
			enabled = Settings.Global.getInt(context.getContentResolver(), settingKey, 0);
		}

		ToggleState result;
		// 1 means On. Any other value, including the default 0 when the setting is absent, reads
		// as Off.
		switch (enabled) {
		case 1:
			result = ToggleState.On;
			break;
		default:
			result = ToggleState.Off;
			break;
		}
		return result;
	}

	@Override
	public String toString() {
		String desc = "";
		if (isRestore()) {
			desc = context.getString(R.string.action_airplane_individual_restore);
		} else {
			switch (state) {
			case On:
				desc = context.getString(R.string.action_airplane_individual_on);
				break;
			case Off:
				desc = context.getString(R.string.action_airplane_individual_off);
				break;
			case Toggle:
				desc = context.getString(R.string.action_airplane_individual_toggle);
				break;
			}
		}
		return (desc);
	}

	@Override
	protected ActionKind getActionKind() {
		return ActionKind.AIRPLANE;
	}

	@Override
	protected boolean enableDevice() {
		// TODO: this might take some time to execute, we have to use a worker thread
		return new AirplaneModeState(context, true).apply();
	}

	@Override
	protected boolean disableDevice() {
		// TODO: this might take some time to execute, we have to use a worker thread
		return new AirplaneModeState(context, false).apply();
	}

	@Override
	protected void reportNotSupported() {
		// Records the failure on this action's row for the task list.
		saveResult(ErrorCode.AIRPLANE_ROOT_FAILED);
	}
}
