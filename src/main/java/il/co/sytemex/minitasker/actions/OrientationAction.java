/*
 * Fits the auto-rotate setting into StatesAction's flow with its meaning flipped: readCurrentState
 * turns a 0 into On, enableDevice writes 0 and disableDevice writes 1. A write that putInt reports
 * as failed ends in reportNotSupported, which saves ORIENTATION_FAILED. Restores use the
 * ORIENTATION stack.
 */
package il.co.sytemex.minitasker.actions;

import android.provider.Settings;

import il.co.sytemex.minitasker.ActionKind;
import il.co.sytemex.minitasker.ErrorCode;
import il.co.sytemex.minitasker.R;
import il.co.sytemex.minitasker.ToggleState;

/**
 * Switches the orientation lock. On means locked, which is the auto-rotate system setting turned
 * off.
 */
public class OrientationAction extends StatesAction {

    @Override
    public String getSummary() {
        if (isRestore()) return context.getString(R.string.action_orientation_description_restore);
        switch (state) {
            case On:
                return context.getString(R.string.action_orientation_description_on);
            case Off:
                return context.getString(R.string.action_orientation_description_off);
            case Toggle:
                return context.getString(R.string.action_orientation_description_toggle);
            default:
                return "";
        }
    }

    @Override
    public String getDeviceName() {
        return "orientation";
    }

    @Override
    protected boolean isSupported() {
        // Every device is treated as having the setting.
        return true;
    }

    @Override
    protected ToggleState readCurrentState() {
        // Auto-rotate on (1, the default when missing) reads as an unlocked orientation.
        return Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1) == 0 ?
                ToggleState.On : ToggleState.Off;
    }

    @Override
    public String toString() {
        if (isRestore()) return context.getString(R.string.action_orientation_individual_restore);
        switch (state) {
            case On:
                return context.getString(R.string.action_orientation_individual_on);
            case Off:
                return context.getString(R.string.action_orientation_individual_off);
            case Toggle:
                return context.getString(R.string.action_orientation_individual_toggle);
            default:
                return "";
        }
    }

    @Override
    protected ActionKind getActionKind() {
        return ActionKind.ORIENTATION;
    }

    @Override
    protected boolean enableDevice() {
        // putInt returns whether the value was stored; locking writes 0, so after On a later read
        // gives On again.
        return Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
    }

    @Override
    protected boolean disableDevice() {
        // Unlocking turns auto-rotate back on with 1.
        return Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
    }

    @Override
    protected void reportNotSupported() {
        saveResult(ErrorCode.ORIENTATION_FAILED);
    }
}
