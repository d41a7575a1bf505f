/*
 * Plugs mobile data into StatesAction's flow: isSupported fetches the TelephonyManager,
 * readCurrentState reads the switch, and enableDevice and disableDevice both go through
 * setDataEnabled. Every reflection failure saves its own error code where it happens, so
 * reportNotSupported adds nothing. getActionKind ties restores to the MOBILE stack.
 */
package il.co.sytemex.minitasker.actions;

import android.content.Context;
import android.telephony.TelephonyManager;

import il.co.sytemex.minitasker.ActionKind;
import il.co.sytemex.minitasker.ErrorCode;
import il.co.sytemex.minitasker.R;
import il.co.sytemex.minitasker.ToggleState;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Switches mobile data through the TelephonyManager data switch, which is not public API on older
 * systems, so it is called through reflection.
 */
public class MobileDataAction extends StatesAction {
    /**
     * Set in isSupported; every reflective call is made on this instance.
     */
    private TelephonyManager telephonyManager;

    @Override
    public String getSummary() {
        if (isRestore()) return context.getString(R.string.action_mobile_description_restore);
        // Any state outside On, Off and Toggle gives an empty summary.
        switch (state) {
            case On:
                return context.getString(R.string.action_mobile_description_on);
            case Off:
                return context.getString(R.string.action_mobile_description_off);
            case Toggle:
                return context.getString(R.string.action_mobile_description_toggle);
            default:
                return "";
        }
    }

    @Override
    public String getDeviceName() {
        return "mobile";
    }

    @Override
    protected boolean isSupported() {
        // Always reports support; the lookup is done here so that the later calls have a manager.
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return true;
    }

    /**
     * Relies on telephonyManager having been assigned by isSupported(). A failure is saved and
     * read as Off.
     */
    @Override
    protected ToggleState readCurrentState() {
        try {
            Method isDataEnabled = TelephonyManager.class.getMethod("isDataEnabled");
            // The boxed result is unboxed to pick On or Off.
            return (Boolean) isDataEnabled.invoke(telephonyManager) ? ToggleState.On : ToggleState.Off;
        } catch (Exception e) {
            saveResult(ErrorCode.MOBILE_DATA_FAILED_REFLECTION);
        }
        return ToggleState.Off;
    }

    /**
     * Looks the method up by name and boolean parameter on every call, and returns true only when
     * invoke returned without throwing.
     */
    protected boolean setDataEnabled(boolean enabled) {
        try {
            Method setDataEnabled = TelephonyManager.class.getMethod("setDataEnabled", boolean.class);
            setDataEnabled.invoke(telephonyManager, enabled);
            return true;
        } catch (IllegalAccessException e) {
            saveResult(ErrorCode.MOBILE_DATA_FAILED_ILLEGAL_ACCESS_EXCEPTION);
        } catch (InvocationTargetException e) {
            saveResult(ErrorCode.MOBILE_DATA_FAILED_INVOCATION_TARGET_EXCEPTION);
        } catch (NoSuchMethodException e) {
            saveResult(ErrorCode.MOBILE_DATA_FAILED_REFLECTION);
        }
        return false;
    }

    @Override
    public String toString() {
        if (isRestore()) return context.getString(R.string.action_mobile_individual_restore);
        switch (state) {
            case On:
                return context.getString(R.string.action_mobile_individual_on);
            case Off:
                return context.getString(R.string.action_mobile_individual_off);
            case Toggle:
                return context.getString(R.string.action_mobile_individual_toggle);
            default:
                return "";
        }
    }

    @Override
    protected ActionKind getActionKind() {
        return ActionKind.MOBILE;
    }

    @Override
    protected boolean enableDevice() {
        return setDataEnabled(true);
    }

    @Override
    protected boolean disableDevice() {
        return setDataEnabled(false);
    }

    /**
     * Nothing more is saved here: setDataEnabled already recorded its own code.
     */
    @Override
    protected void reportNotSupported() {
    }
}
