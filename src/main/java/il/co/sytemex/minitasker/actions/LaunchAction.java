package il.co.sytemex.minitasker.actions;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;

import il.co.sytemex.minitasker.ErrorCode;
import il.co.sytemex.minitasker.R;
import il.co.sytemex.minitasker.TriggerPhase;

public class LaunchAction extends PackageBaseAction {
	@Override
	public void execute(TriggerPhase phase) {
		// Launching has no previous state, so the restore phase does nothing.
		if (isRestore()) {
			// The launch action does not support restoring - even if it was started
			return;
		}

		try {
			PackageManager manager = context.getPackageManager();
			if (null != manager) {
				// Returns null for a package without a launch activity; startActivity then fails
				// and is caught below.
				Intent intent = manager.getLaunchIntentForPackage(packageName);
				context.startActivity(intent);
				// Only a started activity returns early. A null manager or any other exception ends with
				// LAUNCH_FAILED_MISC.
				return;
			}
		} catch (ActivityNotFoundException activityEx) {
			this.saveResult(ErrorCode.LAUNCH_FAILED_APP_NOT_FOUND);
			return;
		} catch (Exception ex) {
		}

		// if we reached here this means we have failed
		this.saveResult(ErrorCode.LAUNCH_FAILED_MISC);
	}

	@Override
	public String getTypeName() {
		return "launch";
	}

	// returns the action summary, which is used by the task list view itself
	@Override
	public String getSummary() {
		return (context.getString(R.string.action_launch_description, label));
	}

	@Override
	public String getDetails() {
		return "LAUNCH";
	}

	// returns the action description, which is used in the Action dialog
	@Override
	public String toString() {
		return (context.getString(R.string.action_launch_individual, label));
	}
}
