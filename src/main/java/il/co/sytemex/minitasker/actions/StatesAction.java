/*
 * Shared logic for on/off actions on a device setting, with one concrete subclass per device
 * chosen by the stored device name. execute reads the current state, records it for a later
 * restore run or pops the recorded one when restoring, resolves Toggle against the current state,
 * and calls enableDevice or disableDevice only when a change is needed. Subclasses supply the
 * device name, state reading, switching, the ActionKind under which states are stacked and the
 * error saved when switching fails. setState and loadLocalValues keep the state field in step with
 * the "state" and "device" columns.
 */
package il.co.sytemex.minitasker.actions;

import android.content.ContentValues;

import il.co.sytemex.minitasker.ActionKind;
import il.co.sytemex.minitasker.ColumnType;
import il.co.sytemex.minitasker.DbEntity;
import il.co.sytemex.minitasker.DbException;
import il.co.sytemex.minitasker.R;
import il.co.sytemex.minitasker.TaskDatabase;
import il.co.sytemex.minitasker.ToggleState;
import il.co.sytemex.minitasker.TriggerPhase;
import il.co.sytemex.minitasker.ui.StatesDialog;

import java.util.HashMap;

public abstract class StatesAction extends ActionBase {

    protected ToggleState state;

    static {
        fieldTypes = new HashMap<String, ColumnType>();
        fieldTypes.put("state", ColumnType.TEXT);
        fieldTypes.put("device", ColumnType.TEXT);
    }

    /**
     * Maps the device column of the what_states row to a fresh subclass instance; a null or
     * unknown name returns null. The names must match each subclass's getDeviceName, which
     * setState stores.
     */
    public static DbEntity fromRecord(TaskDatabase db, Integer id) {
        String device = db.getStringColumn("what_states", id, "device");
        if (device != null) {
            if (device.equals("airplane"))
                return new AirplaneModeAction();
            if (device.equals("bluetooth"))
                return new BluetoothAction();
            if (device.equals("gps"))
                return new GPSAction();
            if (device.equals("mobile"))
                return new MobileDataAction();
            if (device.equals("nfc"))
                return new NFCAction();
            if (device.equals("sync"))
                return new SyncAction();
            if (device.equals("wifi"))
                return new WiFiAction();
            if (device.equals("orientation"))
                return new OrientationAction();
            if (device.equals("scanning"))
                return new ScanningAction();
            if (device.equals("wifiap"))
                return new WifiApAction();
        }
        return null;
    }

    @Override
    protected void loadLocalValues(ContentValues localValues) {
        String innerState = localValues.getAsString("state");
        // Stored text other than on, off or toggle leaves state at its current value.
        if (innerState.equals("on"))
            state = ToggleState.On;
        else if (innerState.equals("off"))
            state = ToggleState.Off;
        else if (innerState.equals("toggle"))
            state = ToggleState.Toggle;
    }

    @Override
    public void execute(TriggerPhase phase) {
        // Unsupported devices end here without recording a state or saving an error.
        if (!isSupported()) {
            return;
        }
        ToggleState currentState = readCurrentState();
        ToggleState desiredState = this.state;

        // A normal run pushes the current state (1 for On, 0 otherwise) under this ActionKind and
        // task so a later restore run can pop it. When restoring, a popped 1 means On and anything
        // else Off; if the pop throws DbException, the inverse of the configured state set just
        // above is kept, and Toggle stays Toggle.
        if (isRestore()) {
            try {
                if (desiredState != ToggleState.Toggle)
                    desiredState = this.state == ToggleState.On ? ToggleState.Off : ToggleState.On;

                boolean wasEnabled = database.popLastStack(getActionKind(), taskId) == 1;
                desiredState = wasEnabled ? ToggleState.On : ToggleState.Off;
            } catch (DbException ignored) {
            }
        } else {
            // Save the current state
            database.recordLastUse(getActionKind(), currentState == ToggleState.On ? 1 : 0, taskId);
        }

        boolean enabled = false;
        // Toggle flips the current state: current Off gives On, which then calls enableDevice.
        if (desiredState == ToggleState.Toggle) {
            desiredState = currentState == ToggleState.On ? ToggleState.Off : ToggleState.On;
        }
        // Nothing is switched and no error is saved when the device already is in the desired
        // state.
        if (currentState != desiredState) {
            switch (desiredState) {
                case On:
                    enabled = enableDevice();
                    break;
                case Off:
                    enabled = disableDevice();
                    break;
            }
            // A switch method returning false counts as unsupported and saves the subclass's error
            // code.
            if (!enabled) {
                reportNotSupported();
            }
        }
    }

    /**
     * Also stores the device name so fromRecord can rebuild the right subclass from the row.
     */
    public void setState(ToggleState state) {
        this.state = state;
        switch (state) {
            case On:
                values.put("state", "on");
                break;
            case Off:
                values.put("state", "off");
                break;
            case Toggle:
                values.put("state", "toggle");
                break;
            default:
                break;
        }
        values.put("device", getDeviceName());
    }

    @Override
    public String getTypeName() {
        return "states";
    }

    @Override
    public String getSummary() {
        return isRestore() ? context.getString(R.string.action_states_description_restore) : "";
    }

    @Override
    public Class getTargetClass() {
        return StatesDialog.class;
    }

    @Override
    public void defineFields() {
        state = ToggleState.On;
    }

    @Override
    public String getDetails() {
        return getDeviceName();
    }

    public abstract String getDeviceName();

    protected abstract boolean isSupported();

    protected abstract ToggleState readCurrentState();

    @Override
    public String toString() {
        return isRestore() ? context.getString(R.string.action_states_individual_restore) : "";
    }

    protected abstract ActionKind getActionKind();

    protected abstract boolean enableDevice();

    protected abstract boolean disableDevice();

    protected abstract void reportNotSupported();

    public ToggleState getState() {
        return state;
    }

}
