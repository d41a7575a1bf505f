/*
 * Saves a states action for one device setting, using a spinner whose positions map to On, Off and
 * Toggle. The fragment tag given when the dialog is shown picks the StatesAction subclass, title
 * and message. onCreateDialog loads that action from the host's entityId and preselects its stored
 * state. onClick turns the spinner position back into a ToggleState, saves under the host's task
 * and reports the row id and type name to the host. statesAction and stateSpinner are set in
 * onCreateDialog and must exist before onClick runs.
 */
package il.co.sytemex.minitasker.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import il.co.sytemex.minitasker.R;
import il.co.sytemex.minitasker.ToggleState;
import il.co.sytemex.minitasker.actions.AirplaneModeAction;
import il.co.sytemex.minitasker.actions.BluetoothAction;
import il.co.sytemex.minitasker.actions.GPSAction;
import il.co.sytemex.minitasker.actions.MobileDataAction;
import il.co.sytemex.minitasker.actions.NFCAction;
import il.co.sytemex.minitasker.actions.OrientationAction;
import il.co.sytemex.minitasker.actions.ScanningAction;
import il.co.sytemex.minitasker.actions.StatesAction;
import il.co.sytemex.minitasker.actions.SyncAction;
import il.co.sytemex.minitasker.actions.WiFiAction;
import il.co.sytemex.minitasker.actions.WifiApAction;

public class StatesDialog extends DialogFragment implements DialogInterface.OnClickListener {
    StatesAction statesAction;
    Spinner stateSpinner;

	@Override
	public void onClick(DialogInterface dialog, int id) {

        BaseActivity activity = (BaseActivity) getActivity();
        assert activity != null;

        assert statesAction != null;

        // Positions 0, 1 and 2 become On, Off and Toggle. This must agree with the order of the
        // sensor_state strings and with the ToggleState ordinals used to preselect the spinner.
        // Any other position leaves the loaded state as it was.
        switch (stateSpinner.getSelectedItemPosition()) {
            case 0:
                statesAction.setState(ToggleState.On);
                break;
            case 1:
                statesAction.setState(ToggleState.Off);
                break;
            case 2:
                statesAction.setState(ToggleState.Toggle);
                break;
        }

    	// Don't show actions prompt?
    	boolean skipShowActions = false;

		// Save the action to the DB
        assert statesAction != null;
        statesAction.setTaskId(activity.taskId);
        statesAction.setStart(activity.isStart);
		// When save() returns true, the action also schedules its restore and the host's
		// complete() gets false; a false return leads to complete(true). In both cases the host
		// receives the row id and type name.
		if (statesAction.save()) {
			statesAction.scheduleRestore();
			skipShowActions = true;
		}
		activity.entityId = statesAction.getId();
		activity.savedName = statesAction.getTypeName();
		activity.complete(!skipShowActions);

		// The dialog is closed explicitly, after the host has been notified.
		dialog.dismiss();
	}

	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        BaseActivity activity = (BaseActivity) getActivity();
        assert activity != null;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();

        // A row id of 0 makes a different action type start from the defaults
        long actionId = activity.entityId;
        // Only a savedName other than "states" resets the id; when savedName is null, the host's
        // entityId is used as it stands.
        if ((activity.savedName != null) && !activity.savedName.equals("states")) {
            actionId = 0;
        }

        // A missing tag becomes an empty string, so the chain below reaches the else branch
        // instead of failing on null.
        String tag = (getTag() == null) ? "" : getTag();
        // Each tag picks the prompt, the title and the concrete action class, so adding a setting
        // needs a new branch here.
        if (tag.equals("gps")) {
            builder.setMessage(R.string.what_state_should_the_gps_be_on);
            builder.setTitle(R.string.gps_title);
            statesAction = new GPSAction();
        }
        else if (tag.equals("bluetooth")) {
            builder.setMessage(R.string.what_state_should_the_bt_be_on);
            builder.setTitle(R.string.bt_title);
            statesAction = new BluetoothAction();
        }
        else if (tag.equals("nfc")) {
            builder.setMessage(R.string.what_state_should_the_nfc_be_on);
            builder.setTitle(R.string.nfc_title);
            statesAction = new NFCAction();
        }
        else if (tag.equals("wifi")) {
            builder.setMessage(R.string.what_state_should_the_wifi_be_on);
            builder.setTitle(R.string.wifi_title);
            statesAction = new WiFiAction();
        }
        else if (tag.equals("mobile")) {
            builder.setMessage(R.string.what_state_should_the_3g_be_on);
            builder.setTitle(R.string.data_title);
            statesAction = new MobileDataAction();
        }
        else if (tag.equals("sync")) {
            builder.setMessage(R.string.what_state_should_the_data_sync_be_on);
            builder.setTitle(R.string.sync_title);
            statesAction = new SyncAction();
        }
        else if (tag.equals("airplane")) {
            builder.setMessage(R.string.what_state_should_the_airplane_mode_be_on);
            builder.setTitle(R.string.airplane_title);
            statesAction = new AirplaneModeAction();
        }
        else if (tag.equals("orientation")) {
            builder.setMessage(R.string.what_state_should_orientation_lock);
            builder.setTitle(R.string.orientation_title);
            statesAction = new OrientationAction();
        }
        else if (tag.equals("scanning")) {
            builder.setMessage(R.string.what_state_should_always_scanning);
            builder.setTitle(R.string.always_scanning_title);
            statesAction = new ScanningAction();
        }
        else if (tag.equals("wifiap")) {
            builder.setMessage(R.string.what_state_should_wifi_ap);
            builder.setTitle(R.string.wifi_ap_title);
            statesAction = new WifiApAction();
        }
        else {
            // An unknown tag is logged and gets a dialog with only a title-less builder: no
            // spinner, no OK button, and no action built for it.
            Log.wtf("MiniTasker", "you missed tag " + tag);
            return builder.create();
        }

        // The context must be set before load(). A actionId of 0 loads defaults.
        statesAction.setContext(activity);
        statesAction.setId(actionId);
        // The action carries the host's task id whether it was loaded or built from defaults.
        statesAction.setTaskId(activity.taskId);

        View dialogView = inflater.inflate(R.layout.popup_on_off_toggle, null);
        assert dialogView != null;
        // The spinner entries come from the sensor_state array, and their order gives the spinner
        // positions their meaning in onClick.
        String[] stateStrings = getResources().getStringArray(R.array.sensor_state);

        stateSpinner = (Spinner) dialogView.findViewById(R.id.spinner);
        ArrayAdapter<String> stateAdapter = new ArrayAdapter<>(
                activity, android.R.layout.simple_spinner_item, stateStrings
        );
        stateAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        stateSpinner.setAdapter(stateAdapter);
        // The stored state is preselected by its ordinal; for a fresh action this is the default
        // that getState returns.
        stateSpinner.setSelection(statesAction.getState().ordinal());

        builder.setPositiveButton(R.string.ok, this);
        builder.setView(dialogView);

        return builder.create();
    }
}
