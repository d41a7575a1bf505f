/*
 * Stops an app's processes as a task action, with an extra kill step in root mode, and records an
 * error code when that fails. Restore runs do nothing.
 */
package il.co.sytemex.minitasker.actions;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;

import il.co.sytemex.minitasker.BaseActivity;
import il.co.sytemex.minitasker.ErrorCode;
import il.co.sytemex.minitasker.R;
import il.co.sytemex.minitasker.TriggerPhase;

public class TerminateAction extends PackageBaseAction {

    @Override
    public void execute(TriggerPhase phase) {
        if (isRestore())
            return;
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            assert am != null;
            // Runs in every mode; when root mode is off, this call alone is the action and no
            // result is saved afterwards.
            am.killBackgroundProcesses(packageName);

            boolean problem = false;

            if (rootMode) {
                BaseActivity killer = new BaseActivity(this.packageName, context);
                // In root mode a false result from killProcess falls through to save
                // TERMINATE_FAILED_NO_ROOT.
                if (!killer.killProcess())
                    problem = true;
            }

            if (!problem) return;

        } catch (ActivityNotFoundException e) {
            // An ActivityNotFoundException from either step saves this code instead of the root
            // failure.
            saveResult(ErrorCode.TERMINATE_FAILED_APP_NOT_FOUND);
            return;
        }
        saveResult(ErrorCode.TERMINATE_FAILED_NO_ROOT);
    }

    @Override
    public String getTypeName() {
        return "terminate";
    }

    @Override
    public String getSummary() {
        // The root variant of the text is chosen whenever rootMode is set, matching the extra step
        // in execute.
        if (rootMode)
            return context.getString(R.string.action_terminate_description_root, label);
        return context.getString(R.string.action_terminate_description, label);
    }

    @Override
    public String getDetails() {
        return "TERMINATE";
    }

    @Override
    public String toString() {
        if (rootMode)
            return context.getString(R.string.action_terminate_individual_root, label);
        return context.getString(R.string.action_terminate_individual, label);
    }
}
