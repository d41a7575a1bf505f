/*
 * Shows a dialog for choosing which movement states (still, on foot, in a vehicle, on a bicycle) a
 * task's activity condition reacts to, plus a delay value. onCreateDialog builds the condition,
 * takes the host activity's stored entity id unless the host's saved name is another condition
 * type, and fills the checkboxes from the condition's flags and the delay field from an app-wide
 * setting. On OK, onClick writes the chosen states and the delay, saves the condition, and hands
 * its id and type name back to the host activity before completing it.
 */
package il.co.sytemex.minitasker.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import il.co.sytemex.minitasker.ActivityType;
import il.co.sytemex.minitasker.AppContainer;
import il.co.sytemex.minitasker.R;
import il.co.sytemex.minitasker.TaskDatabase;
import il.co.sytemex.minitasker.conditions.ActivityCondition;

import java.util.ArrayList;
import java.util.List;

public class ActivityConditionEditor extends DialogFragment implements DialogInterface.OnClickListener {
    private CheckBox standingBox;
    private CheckBox walkingBox;
    private CheckBox bicycleBox;
    private CheckBox drivingBox;
    private EditText delayEdit;
    /**
     * Created in onCreateDialog and read by onClick, so onClick returns early if the dialog was
     * never built.
     */
    ActivityCondition condition;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        BaseActivity hostActivity = (BaseActivity) getActivity();
        if (hostActivity == null) {
            return;
        }

        if (condition == null) {
            return;
        }

        // With no box checked, nothing is saved and the host activity is not completed.
        if (!(bicycleBox.isChecked() || drivingBox.isChecked() || walkingBox.isChecked() || standingBox.isChecked())) {
            return;
        }

        // States are added in a fixed order whatever the layout order, e.g. walking plus bicycle
        // gives [ON_FOOT, ON_BICYCLE].
        List<ActivityType> states = new ArrayList<>();

        if (standingBox.isChecked()) {
            states.add(ActivityType.STILL);
        }

        if (walkingBox.isChecked()) {
            states.add(ActivityType.ON_FOOT);
        }

        if (drivingBox.isChecked()) {
            states.add(ActivityType.IN_VEHICLE);
        }

        if (bicycleBox.isChecked()) {
            states.add(ActivityType.ON_BICYCLE);
        }

        if (states.isEmpty()) {
            states.add(ActivityType.STILL);
        }

        TaskDatabase taskDatabase = AppContainer.INSTANCE.database;
        Editable delayText = delayEdit.getText();
        String newDelay = null;

        if (delayText != null) {
            newDelay = delayText.toString();
        }

        // The delay is stored as the raw field text, without checking that it is a number, under
        // one app-wide setting key rather than on the condition.
        if (newDelay != null) {
            taskDatabase.saveSetting("KEY_ACTIVITY_DELAY", newDelay);
        }

        condition.setActivities(states);
        // The save runs before getId is read, so the host receives the id the condition has after
        // saving.
        condition.save();
        hostActivity.entityId = condition.getId();
        hostActivity.savedName = condition.getTypeName();
        // The condition is switched on only after it is saved and only while the host's task is
        // enabled.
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

        builder.setTitle(getString(R.string.set_moving_state));
        View container = inflater.inflate(R.layout.popup_when_moving_state, null);
        assert container != null;

        standingBox = (CheckBox) container.findViewById(R.id.standing);
        walkingBox = (CheckBox) container.findViewById(R.id.walking);
        bicycleBox = (CheckBox) container.findViewById(R.id.bicycle);
        drivingBox = (CheckBox) container.findViewById(R.id.driving);
        delayEdit = (EditText) container.findViewById(R.id.txtDelay);

        condition = new ActivityCondition();
        condition.setContext(hostActivity);
        // The id comes from the host activity, so editing an existing condition starts from its
        // stored values.
        condition.setId(hostActivity.entityId);

        // If the host last saved a different condition type, its id is not reused and a fresh
        // condition replaces the one just built.
        if (hostActivity.savedName != null && !hostActivity.savedName.equals(condition.getTypeName())) {
            condition = new ActivityCondition();
            condition.setContext(hostActivity);
        }

        condition.setTaskId(hostActivity.taskId);

        standingBox.setChecked(condition.still);
        walkingBox.setChecked(condition.onFoot);
        bicycleBox.setChecked(condition.onBicycle);
        drivingBox.setChecked(condition.inVehicle);

        TaskDatabase database = AppContainer.INSTANCE.database;
        // "30" is used when the setting has never been saved.
        String prevDelayText = database.getSetting("KEY_ACTIVITY_DELAY", "30");
        delayEdit.setText(prevDelayText);

        builder.setPositiveButton(R.string.ok, this);
        builder.setView(container);
        return builder.create();
    }
}
