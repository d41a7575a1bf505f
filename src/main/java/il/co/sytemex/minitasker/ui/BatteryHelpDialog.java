/*
 * Edits a BrightnessAction in an alert dialog with a checkbox for automatic mode and a 0–255 seek
 * bar. onCreateDialog binds the action to the host's entity and fills the controls from its level.
 * The OK button, handled by onClick here, writes the level back and saves. It also records the
 * action's id and type name in the host, so the next open binds to the same row. A level of -1
 * stores automatic mode.
 */
package il.co.sytemex.minitasker.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import il.co.sytemex.minitasker.R;
import il.co.sytemex.minitasker.actions.BrightnessAction;

/**
 * Edits the screen brightness action: a level from 0 to 255, or automatic brightness.
 */
public class BatteryHelpDialog extends DialogFragment implements DialogInterface.OnClickListener {

	/**
	 * Set by onCreateDialog and read by onClick, so onClick relies on the dialog having been
	 * created first.
	 */
	BrightnessAction brightnessAction;
	CheckBox automaticCheck;
	SeekBar levelBar;

	@Override
	public void onClick(DialogInterface dialog, int id) {
		BaseActivity activity = (BaseActivity) getActivity();

		// A negative level means automatic mode.
		brightnessAction.setLevel(automaticCheck.isChecked() ? -1 : levelBar.getProgress());
		// The task and start flag are taken from the host each time OK is pressed, not from the
		// loaded row.
		brightnessAction.setTaskId(activity.taskId);
		brightnessAction.setStart(activity.isStart);
		// A restore is scheduled only for a new action.
		if (brightnessAction.save()) {
			brightnessAction.scheduleRestore();
		}
		activity.entityId = brightnessAction.getId();
		activity.savedName = brightnessAction.getTypeName();
		// complete(true) lets the host close itself or reload after the save.
		activity.complete(true);
		dialog.dismiss();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		BaseActivity activity = (BaseActivity) getActivity();

		// Load the action from the DB; a row of another action type starts a fresh one.
		brightnessAction = new BrightnessAction();
		brightnessAction.setContext(activity);
		brightnessAction.setId(activity.entityId);
		if ((activity.savedName != null) && !activity.savedName.equals(brightnessAction.getTypeName())) {
			brightnessAction = new BrightnessAction();
			brightnessAction.setContext(activity);
		}
		brightnessAction.setTaskId(activity.taskId);

		LinearLayout dialogView = new LinearLayout(activity);
		dialogView.setOrientation(LinearLayout.VERTICAL);
		automaticCheck = new CheckBox(activity);
		automaticCheck.setText(R.string.brightness_automatic);
		automaticCheck.setChecked(brightnessAction.getLevel() < 0);
		dialogView.addView(automaticCheck);
		levelBar = new SeekBar(activity);
		// With progress starting at 0, a maximum of 255 makes the bar span the whole 0–255 range.
		levelBar.setMax(255);
		// The bar shows the absolute level. A stored 200 shows as unchecked at 200. A stored -1
		// shows as checked with the bar at 1, so unchecking it and pressing OK saves 1.
		levelBar.setProgress(Math.abs(brightnessAction.getLevel()));
		dialogView.addView(levelBar);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.brightness_title);
		builder.setView(dialogView);
		builder.setPositiveButton(R.string.ok, this);
		return builder.create();
	}
}
