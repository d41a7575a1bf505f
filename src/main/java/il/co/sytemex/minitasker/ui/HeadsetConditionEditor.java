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
import il.co.sytemex.minitasker.conditions.HeadsetCondition;

/**
 * Stored state is the spinner position plus 3 when the inverse switch is off, with no other
 * remapping.
 */
public class HeadsetConditionEditor extends DialogFragment implements DialogInterface.OnClickListener {
    Spinner modeSpinner;
    HeadsetCondition condition;
    private Switch inverseSwitch;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        BaseActivity hostActivity = (BaseActivity) getActivity();
        // Nothing is saved if the host activity or the condition is gone.
        if (hostActivity == null) {
            return;
        }

        if (condition == null) {
            return;
        }

        condition.setTaskId(hostActivity.taskId);
        
        int state = modeSpinner.getSelectedItemPosition();
        // Example: position 1 with the switch off stores 4.
        if (inverseSwitch.isChecked()) {
            // Fine
        } else {
            // Invert
            state += 3;
        }

        condition.setState(state);
        condition.save();
        hostActivity.entityId = condition.getId();
        hostActivity.savedName = condition.getTypeName();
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

        builder.setTitle(R.string.activity_headset_title);
        builder.setMessage(R.string.activity_headset_message);
        condition = new HeadsetCondition();
        condition.setContext(hostActivity);
        condition.setId(hostActivity.entityId);

        // A stored condition of a different type is not reused.
        if (hostActivity.savedName != null && !hostActivity.savedName.equals(condition.getTypeName())) {
            condition = new HeadsetCondition();
            condition.setContext(hostActivity);
        }

        // Task-local values apply to whichever instance is kept.
        condition.setTaskId(hostActivity.taskId);

        View container = inflater.inflate(R.layout.popup_when_hardware_headset, null);
        assert container != null;

        String[] items = getResources().getStringArray(R.array.activity_headset_dropdown);
        modeSpinner = (Spinner) container.findViewById(R.id.spinner);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(hostActivity, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        modeSpinner.setAdapter(adapter);

        // 3 or more means inverted. Example: stored 4 gives switch off and position 1.
        int oldState = condition.getState();
        inverseSwitch = (Switch) container.findViewById(R.id.swiInverse);
        inverseSwitch.setChecked(oldState < 3);

        if (oldState >= 3) {
            oldState -= 3;
        }

        modeSpinner.setSelection(oldState);

        builder.setPositiveButton(R.string.ok, this);
        builder.setView(container);
        return builder.create();
    }
}
