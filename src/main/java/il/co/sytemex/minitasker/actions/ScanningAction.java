/*
 * Switches the Wi-Fi always-available scanning setting on, off or to its opposite by plugging into
 * StatesAction.execute, which calls readCurrentState, then enableDevice or disableDevice, and
 * reportNotSupported when either returns false. The state is the global setting
 * wifi_scan_always_enabled, read and written through Settings.Global, which exists only from API
 * 17 (JELLY_BEAN_MR1). Summary and list texts are picked from string resources by restore mode and
 * the configured state.
 */
package il.co.sytemex.minitasker.actions;

import android.os.Build;
import android.provider.Settings;

import il.co.sytemex.minitasker.ActionKind;
import il.co.sytemex.minitasker.ErrorCode;
import il.co.sytemex.minitasker.R;
import il.co.sytemex.minitasker.ToggleState;

public class ScanningAction extends StatesAction {

    @Override
    public String getSummary() {
        if (isRestore())
            return context.getString(R.string.action_scanning_description_restore);
        switch (state) {
            case On:
                return context.getString(R.string.action_scanning_description_on);
            case Off:
                return context.getString(R.string.action_scanning_description_off);
            case Toggle:
                return context.getString(R.string.action_scanning_description_toggle);
            default:
                return "";
        }
    }

    @Override
    protected boolean isSupported() {
        return true;
    }

    @Override
    protected ToggleState readCurrentState() {
        boolean scanningEnabled;
        // Below API 17 the setting is read as Off, so a Toggle resolves to On and lands in
        // enableDevice, which then fails.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            scanningEnabled =
                Settings.Global.getInt(context.getContentResolver(), "wifi_scan_always_enabled", 0) == 1;
        } else {
            scanningEnabled = false;
        }
        return scanningEnabled ? ToggleState.On : ToggleState.Off;
    }


    @Override
    public String toString() {
        if (isRestore())
            return context.getString(R.string.action_scanning_individual_restore);
        switch (state) {
            case On:
                return context.getString(R.string.action_scanning_individual_on);
            case Off:
                return context.getString(R.string.action_scanning_individual_off);
            case Toggle:
                return context.getString(R.string.action_scanning_individual_toggle);
            default:
                return "";
        }
    }

    @Override
    protected ActionKind getActionKind() {
        return ActionKind.SCANNING;
    }

    @Override
    protected boolean enableDevice() {
        // Returning false on older releases makes StatesAction.execute call reportNotSupported,
        // which saves SCANNING_NOT_SUPPORTED.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return false;
        }
        Settings.Global.putInt(context.getContentResolver(), "wifi_scan_always_enabled", 1);
        return true;
    }

    @Override
    protected boolean disableDevice() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return false;
        }
        Settings.Global.putInt(context.getContentResolver(), "wifi_scan_always_enabled", 0);
        return true;
    }

    @Override
    protected void reportNotSupported() {
        saveResult(ErrorCode.SCANNING_NOT_SUPPORTED);
    }

    /**
     * Must stay equal to the "scanning" key that StatesAction.fromRecord matches to rebuild this
     * class from a stored row.
     */
    @Override
    public String getDeviceName() {
        return "scanning";
    }
}
