/*
 * Switches Bluetooth through the default BluetoothAdapter as one kind of state action. isSupported
 * looks up the adapter and keeps it in ba, which readCurrentState, enableDevice and disableDevice
 * then use, so isSupported must run before them. The summary and dialog text are chosen by the
 * restore flag first, then by the On, Off or Toggle state.
 */
package il.co.sytemex.minitasker.actions;

import android.bluetooth.BluetoothAdapter;

import il.co.sytemex.minitasker.ActionKind;
import il.co.sytemex.minitasker.ErrorCode;
import il.co.sytemex.minitasker.R;
import il.co.sytemex.minitasker.ToggleState;

public class BluetoothAction extends StatesAction {
    private BluetoothAdapter ba;

    @Override
    public String getSummary() {
        String desc = "";
        // A restore action uses the restore text regardless of state.
        if (isRestore()) {
            desc = context.getString(R.string.action_bluetooth_description_restore);
        } else {
            switch (state) {
                case On:
                    desc = context.getString(R.string.action_bluetooth_description_on);
                    break;
                case Off:
                    desc = context.getString(R.string.action_bluetooth_description_off);
                    break;
                case Toggle:
                    desc = context.getString(R.string.action_bluetooth_description_toggle);
                    break;
            }
        }
        return (desc);
    }

    @Override
    public String getDeviceName() {
        return "bluetooth";
    }

    @Override
    protected boolean isSupported() {
        ba = BluetoothAdapter.getDefaultAdapter();
        if (ba == null) {
            // A missing adapter is recorded here with its own code, separate from the one
            // reportNotSupported saves.
            this.saveResult(ErrorCode.BLUETOOTH_ADAPTER_MISSING);
            return false;
        }
        return true;
    }

    @Override
    protected ToggleState readCurrentState() {
        // Transitional states count as the state being reached, so STATE_TURNING_ON reads as On
        // and STATE_TURNING_OFF as Off.
        switch (ba.getState()) {
            case BluetoothAdapter.STATE_OFF:
            case BluetoothAdapter.STATE_TURNING_OFF:
                return (ToggleState.Off);
            case BluetoothAdapter.STATE_ON:
            case BluetoothAdapter.STATE_TURNING_ON:
                return (ToggleState.On);
            // Any other adapter state value is treated as Off.
            default:
                return (ToggleState.Off);
        }
    }

    @Override
    public String toString() {
        String desc = "";
        if (isRestore()) {
            desc = context.getString(R.string.action_bluetooth_individual_restore);
        } else {
            switch (state) {
                case On:
                    desc = context.getString(R.string.action_bluetooth_individual_on);
                    break;
                case Off:
                    desc = context.getString(R.string.action_bluetooth_individual_off);
                    break;
                case Toggle:
                    desc = context.getString(R.string.action_bluetooth_individual_toggle);
                    break;
            }
        }
        return (desc);
    }

    @Override
    protected ActionKind getActionKind() {
        return ActionKind.BLUETOOTH;
    }

    @Override
    protected boolean enableDevice() {
        // enable() and disable() return whether the change was started, not that the radio has
        // already switched.
        return ba.enable();
    }

    @Override
    protected boolean disableDevice() {
        return ba.disable();
    }

    @Override
    protected void reportNotSupported() {
        this.saveResult(ErrorCode.BLUETOOTH_IMMEDIATE_ERROR);
    }
}
