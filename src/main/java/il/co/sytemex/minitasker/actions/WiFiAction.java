/*
 * Maps an on, off, toggle or restore Wi-Fi action onto the platform WifiManager and describes it
 * with localized strings. isSupported looks up the Wi-Fi system service and keeps it in the
 * wifiManager field, which readCurrentState, enableDevice and disableDevice then use, so it must
 * run before them. Failures are recorded through saveResult with Wi-Fi error codes.
 */
package il.co.sytemex.minitasker.actions;

import android.content.Context;
import android.net.wifi.WifiManager;

import il.co.sytemex.minitasker.R;
import il.co.sytemex.minitasker.ActionKind;
import il.co.sytemex.minitasker.ToggleState;
import il.co.sytemex.minitasker.ErrorCode;

public class WiFiAction extends StatesAction {
    /* Android Wifi component */
    private WifiManager wifiManager;

    @Override
    public String getSummary() {
        // Restore is checked before the state, so a restore action gets the restore text whatever
        // its state; a state with no case gives an empty string.
        if (isRestore()) return context.getString(R.string.action_wifi_description_restore);
        switch (state) {
            case On:
                return context.getString(R.string.action_wifi_description_on);
            case Off:
                return context.getString(R.string.action_wifi_description_off);
            case Toggle:
                return context.getString(R.string.action_wifi_description_toggle);
            default:
                return "";
        }
    }

    @Override
    public String getDeviceName() {
        return "wifi";
    }

    @Override
    protected boolean isSupported() {
        // This is the only place the field is assigned; a null service records
        // WIFI_MISSING_SERVICE and reports the action as unsupported.
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // check for missing service
        if (wifiManager == null) {
            saveResult(ErrorCode.WIFI_MISSING_SERVICE);
            return false;
        }
        return true;
    }

    @Override
    protected ToggleState readCurrentState() {
        // Transitional states count as their target, so ENABLING reads as On and DISABLING as Off;
        // any unknown state also reads as Off.
        switch (wifiManager.getWifiState()) {
            case WifiManager.WIFI_STATE_ENABLED:
            case WifiManager.WIFI_STATE_ENABLING:
                return ToggleState.On;
            case WifiManager.WIFI_STATE_DISABLED:
            case WifiManager.WIFI_STATE_DISABLING:
            default:
                return ToggleState.Off;
        }
    }

    @Override
    public String toString() {
        // Follows the same restore-first order as getSummary, but uses the individual strings.
        if (isRestore()) return context.getString(R.string.action_wifi_individual_restore);
        switch (state) {
            case On:
                return context.getString(R.string.action_wifi_individual_on);
            case Off:
                return context.getString(R.string.action_wifi_individual_off);
            case Toggle:
                return context.getString(R.string.action_wifi_individual_toggle);
            default:
                return "";
        }
    }

    @Override
    protected ActionKind getActionKind() {
        return ActionKind.WIFI;
    }

    @Override
    protected boolean enableDevice() {
        // Starts true, so a SecurityException saves WIFI_SECURITY_BUG and still returns true;
        // otherwise the setWifiEnabled result is returned.
        boolean result = true;

        try {
            result = wifiManager.setWifiEnabled(true);
        } catch (SecurityException e) {
            saveResult(ErrorCode.WIFI_SECURITY_BUG);
        }
        return result;
    }

    @Override
    protected boolean disableDevice() {
        boolean result = true;

        try {
            result = wifiManager.setWifiEnabled(false);
        } catch (SecurityException e) {
            saveResult(ErrorCode.WIFI_SECURITY_BUG);
        }
        return result;
    }

    @Override
    protected void reportNotSupported() {
        // Records WIFI_FAILED.
        saveResult(ErrorCode.WIFI_FAILED);
    }
}
