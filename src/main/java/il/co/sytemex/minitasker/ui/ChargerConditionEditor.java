/*
 * Shows a dialog for a charger-state condition in which a spinner picks the mode and a switch
 * picks whether the condition holds as stated or inverted. Both are packed into one int state: the
 * spinner position, plus 5 when the switch is off, with position 3 stored as 4. onCreateDialog
 * reverses this packing to fill the controls from the stored state, and onClick packs them again,
 * saves the condition and passes its id and type name to the host activity.
 */
package il.co.sytemex.minitasker.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Switch;

import il.co.sytemex.minitasker.R;
import il.co.sytemex.minitasker.conditions.ChargerCondition;

public class ChargerConditionEditor extends DialogFragment implements DialogInterface.OnClickListener {
    Spinner modeSpinner;
    ChargerCondition condition;
    private Switch inverseSwitch;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        BaseActivity hostActivity = (BaseActivity) getActivity();
        assert hostActivity != null;
        assert condition != null;
        condition.setTaskId(hostActivity.taskId);

        // Worked example: position 1 with the switch off becomes state 6; position 2 with it on
        // stays 2.
        int state = modeSpinner.getSelectedItemPosition();
        if (inverseSwitch == null || inverseSwitch.isChecked()) {
            // Condition is true
        } else {
            // Invert
            state += 5;
        }


        // Spinner position 3 is stored as state 4
        if (state == 3) {
            state = 4;
        }

        // The packed state is saved before getId is read, so the host gets the id the condition
        // has after saving.
        condition.setState(state);
        condition.save();
        hostActivity.entityId = condition.getId();
        hostActivity.savedName = condition.getTypeName();
        // The condition is switched on only when the host's task is enabled, and only after it has
        // been saved.
        if (hostActivity.isTaskEnabled()) {
            condition.setEnabled(true);
        }
        hostActivity.complete(true);
        dialog.dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BaseActivity hostActivity = (BaseActivity) getActivity();
        assert hostActivity != null;
        AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
        LayoutInflater inflater = hostActivity.getLayoutInflater();

        builder.setMessage(R.string.activity_charger_message);
        builder.setTitle(R.string.activity_charger_title);
        condition = new ChargerCondition();
        condition.setContext(hostActivity);
        condition.setId(hostActivity.entityId);

        // A saved entity of another condition type keeps its id out of this condition, which then
        // starts fresh.
        if (hostActivity.savedName != null && !hostActivity.savedName.equals(condition.getTypeName())) {
            condition = new ChargerCondition();
            condition.setContext(hostActivity);
        }

        condition.setTaskId(hostActivity.taskId);

        // The headset layout is reused here; it supplies both the spinner and the swiInverse
        // switch.
        View container = inflater.inflate(R.layout.popup_when_hardware_headset, null);
        assert container != null;

        String[] items = getResources().getStringArray(R.array.activity_charger_dropdown);
        modeSpinner = (Spinner) container.findViewById(R.id.spinner);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(hostActivity, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        modeSpinner.setAdapter(adapter);

        int oldState = condition.getState();
        inverseSwitch = (Switch) container.findViewById(R.id.swiInverse);
        // The switch is on for stored states below 5, i.e. the non-inverted range.
        inverseSwitch.setChecked(oldState < 5);

        // Decoding examples: stored 7 gives switch off and position 2; stored 4 gives switch on
        // and position 3; stored 9 drops to 4 here and then maps to position 3.
        if (oldState >= 5) {
            oldState -= 5;
        }

        if (oldState == 4) {
            oldState = 3;
        }

        modeSpinner.setSelection(oldState);

        builder.setPositiveButton(R.string.ok, this);
        builder.setView(container);
        return builder.create();
    }
}
