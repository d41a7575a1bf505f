/*
 * Plugs NFC into StatesAction's flow: isSupported fetches the default adapter or saves
 * NFC_MISSING, readCurrentState asks the adapter, and enableDevice and disableDevice both go
 * through setNfcEnabled. getActionKind ties restores to the NFC stack.
 */
package il.co.sytemex.minitasker.actions;

import android.nfc.NfcAdapter;

import il.co.sytemex.minitasker.ActionKind;
import il.co.sytemex.minitasker.ErrorCode;
import il.co.sytemex.minitasker.R;
import il.co.sytemex.minitasker.ToggleState;

import java.lang.reflect.Method;

/**
 * Switches NFC through the NfcAdapter enable and disable methods, which are not public API, so they
 * are called through reflection.
 */
public class NFCAction extends StatesAction {
    /**
     * Set by isSupported; null on a device with no NFC hardware.
     */
    private NfcAdapter nfcAdapter;

    @Override
    public String getSummary() {
        if (isRestore()) return context.getString(R.string.action_nfc_description_restore);
        switch (state) {
            case On:
                return context.getString(R.string.action_nfc_description_on);
            case Off:
                return context.getString(R.string.action_nfc_description_off);
            case Toggle:
                return context.getString(R.string.action_nfc_description_toggle);
            default:
                return "";
        }
    }

    @Override
    public String getDeviceName() {
        return "nfc";
    }

    @Override
    protected boolean isSupported() {
        nfcAdapter = NfcAdapter.getDefaultAdapter(context);
        // A null adapter stops the action here, before any state is read.
        if (nfcAdapter == null) {
            saveResult(ErrorCode.NFC_MISSING);
            return false;
        }
        return true;
    }

    @Override
    protected ToggleState readCurrentState() {
        // Needs isSupported to have run first, since it dereferences nfcAdapter.
        return nfcAdapter.isEnabled() ? ToggleState.On : ToggleState.Off;
    }

    /**
     * Calls the adapter's hidden enable() or disable(). A reflection failure gives false, which
     * StatesAction reports through reportNotSupported.
     */
    private boolean setNfcEnabled(boolean enabled) {
        try {
            // The flag picks the method name, e.g. true calls enable(); both take no arguments,
            // and their Boolean result is passed back.
            Method method = NfcAdapter.class.getMethod(enabled ? "enable" : "disable");
            return (Boolean) method.invoke(nfcAdapter);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public String toString() {
        if (isRestore()) return context.getString(R.string.action_nfc_individual_restore);
        switch (state) {
            case On:
                return context.getString(R.string.action_nfc_individual_on);
            case Off:
                return context.getString(R.string.action_nfc_individual_off);
            case Toggle:
                return context.getString(R.string.action_nfc_individual_toggle);
            default:
                return "";
        }
    }

    @Override
    protected ActionKind getActionKind() {
        return ActionKind.NFC;
    }

    @Override
    protected boolean enableDevice() {
        return setNfcEnabled(true);
    }

    @Override
    protected boolean disableDevice() {
        return setNfcEnabled(false);
    }

    @Override
    protected void reportNotSupported() {
        saveResult(ErrorCode.NFC_REFLECTION_FAILED);
    }
}
