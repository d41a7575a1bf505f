package il.co.sytemex.minitasker.actions;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import il.co.sytemex.minitasker.R;
import il.co.sytemex.minitasker.ActionKind;
import il.co.sytemex.minitasker.ToggleState;
import il.co.sytemex.minitasker.ErrorCode;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Drives the Wi-Fi hotspot through WifiManager methods that are not public API, so every call goes
 * through reflection.
 */
public class WifiApAction extends StatesAction {
    /* Android Wifi (Access Point) Manager */
    private WifiManager wifiManager;

    @Override
    public String getSummary() {
        if (isRestore()) return context.getString(R.string.action_wifi_ap_description_restore);
        switch (state) {
            case On:
                return context.getString(R.string.action_wifi_ap_description_on);
            case Off:
                return context.getString(R.string.action_wifi_ap_description_off);
            case Toggle:
                return context.getString(R.string.action_wifi_ap_description_toggle);
            default:
                return "";
        }
    }

    protected boolean setApEnabled(boolean enabled) {
        // init boolean return value
        boolean result = false;

        try {
            // get the Wifi-AP management methods using reflections
            @SuppressWarnings("rawtypes")
            Class wifiManagerClass = Class.forName(wifiManager.getClass().getName());
            // getDeclaredMethod only finds methods declared on the runtime manager class itself,
            // not inherited ones. setAccessible lets non-public ones be invoked.
            Method setWifiApEnabled = wifiManagerClass.getDeclaredMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            setWifiApEnabled.setAccessible(true);
            Method getWifiApConfiguration = wifiManagerClass.getDeclaredMethod("getWifiApConfiguration");
            getWifiApConfiguration.setAccessible(true);

            Boolean apResult;

            if (enabled) {
                // to enable the Access Point, get the current AP configuration and
                // pass it as argument to setWifiApEnabled()
                WifiConfiguration config = (WifiConfiguration) getWifiApConfiguration.invoke(wifiManager);
                // if we were unable to get the configuration, return false before
                // attempting to enable wifi-AP
                if (config == null) {
                    // A missing configuration yields false with no error code saved, unlike the
                    // reflection and general failures caught below.
                    return result;
                }
                apResult = (Boolean) setWifiApEnabled.invoke(wifiManager, config, true);
            } else {
                // the access point is disabled without passing a configuration
                apResult = (Boolean) setWifiApEnabled.invoke(wifiManager, null, false);
            }

            // set result based on result
            result = apResult != null ? apResult : false;
        }
        // reflection failures are reported separately from other failures
        catch (InvocationTargetException|NoSuchMethodException|IllegalAccessException|ClassNotFoundException e) {
            // InvocationTargetException wraps an exception thrown inside the hidden method itself,
            // yet it is grouped with lookup failures under the same code.
            saveResult(ErrorCode.WIFI_AP_REFLECTION_FAILED);
        } catch (Exception e) {
            // Catches everything else, including a ClassCastException if a hidden method returns
            // an unexpected type.
            saveResult(ErrorCode.WIFI_AP_ACTION_FAILED);
        }
        return result;
    }

    @Override
    public String getDeviceName() {
        return "wifiap";
    }

    @Override
    protected boolean isSupported() {
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        // check for missing services
        if (wifiManager == null) {
            saveResult(ErrorCode.WIFI_MISSING_SERVICE);
        }

        return wifiManager != null;
    }

    /**
     * Relies on wifiManager having been assigned by isSupported(). Any failure here is saved and
     * then read as Off.
     */
    @Override
    protected ToggleState readCurrentState() {
        // get WifiManager class
        @SuppressWarnings("rawtypes")
        Class wifiManagerClass = wifiManager.getClass();

        try {
            // init reflection param
            Method isWifiApEnabled = wifiManagerClass.getDeclaredMethod("isWifiApEnabled");
            isWifiApEnabled.setAccessible(true);
            // get current wifi-ap state
            Boolean isWifiAp = (Boolean) isWifiApEnabled.invoke(wifiManager);
            // return the state that was acquired from the WifiManager
            return (isWifiAp != null && isWifiAp ? ToggleState.On : ToggleState.Off);
        } catch (InvocationTargetException | NoSuchMethodException | IllegalAccessException e) {
            saveResult(ErrorCode.WIFI_AP_REFLECTION_FAILED);
        } catch (Exception e) {
            saveResult(ErrorCode.WIFI_AP_ACTION_FAILED);
        }

        // if reached here an error occurred, return Off by default
        return ToggleState.Off;
    }

    @Override
    public String toString() {
        if (isRestore()) return context.getString(R.string.action_wifi_ap_individual_restore);
        switch (state) {
            case On:
                return context.getString(R.string.action_wifi_ap_individual_on);
            case Off:
                return context.getString(R.string.action_wifi_ap_individual_off);
            case Toggle:
                return context.getString(R.string.action_wifi_ap_individual_toggle);
            default:
                return "";
        }
    }

    @Override
    protected ActionKind getActionKind() {
        return ActionKind.WIFI_AP;
    }

    @Override
    protected boolean enableDevice() {
        return setApEnabled(true);
    }

    @Override
    protected boolean disableDevice() {
        return setApEnabled(false);
    }

    /**
     * Nothing is saved here. isSupported() only fails on a missing service, and it already
     * recorded WIFI_MISSING_SERVICE in that case.
     */
    @Override
    protected void reportNotSupported() {
        // Does not report unsupported actions.
    }
}
