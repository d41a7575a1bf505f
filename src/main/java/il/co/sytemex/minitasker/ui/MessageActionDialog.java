/*
 * Edits the text of a message action in a one-field dialog and saves it under the host activity's
 * task. onCreateDialog must run first: it sets hostActivity, messageAction and messageField, and
 * onClick reads all three. After saving, the row id and type name go back to the host before
 * complete(true) is called.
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
import android.widget.EditText;

import il.co.sytemex.minitasker.R;
import il.co.sytemex.minitasker.actions.MessageAction;

public class MessageActionDialog extends DialogFragment implements DialogInterface.OnClickListener {

	BaseActivity hostActivity;
	MessageAction messageAction;
	EditText messageField;

	@Override
	public void onClick(DialogInterface dialog, int id) {
		
		assert messageField != null;
		Editable messageText = messageField.getText();
		assert messageText != null;
		// An empty message saves nothing; the dialog just closes and the host is not notified.
		if (messageText.toString().isEmpty()) {
			dialog.dismiss();
		}
		else {
			assert messageAction != null;
			messageAction.setMessage(messageText.toString());
			assert hostActivity != null;
			// Task id and start flag are read from the host when OK is pressed, not when the
			// dialog was built.
			messageAction.setTaskId(hostActivity.taskId);
			messageAction.setStart(hostActivity.isStart);
			messageAction.save();
			// Writing the saved row id and type name back to the host lets a reopened dialog load
			// this same row.
			hostActivity.entityId = messageAction.getId();
			hostActivity.savedName = messageAction.getTypeName();
			hostActivity.complete(true);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		super.onCreateDialog(savedInstanceState);
		
		hostActivity = (BaseActivity) getActivity();
		assert hostActivity != null;

		// Load the action from the DB
		messageAction = new MessageAction();
		messageAction.setContext(hostActivity);
		messageAction.setId(hostActivity.entityId);
		// A loaded row whose name differs from the host's savedName belongs to another action, so
		// the dialog starts over with a fresh one.
		if ((hostActivity.savedName != null) && !hostActivity.savedName.equals(messageAction.getTypeName())) {
			messageAction = new MessageAction();
			messageAction.setContext(hostActivity);
		}
		// This runs after any replacement, so a fresh action also belongs to the host's task.
		messageAction.setTaskId(hostActivity.taskId);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
		LayoutInflater inflater = hostActivity.getLayoutInflater();

		builder.setTitle(R.string.popup_notification_tasks);
		builder.setMessage(R.string.enter_your_msg);

		View dialogView = inflater.inflate(R.layout.activity_new_task_phone_notifications_add, null);
		assert dialogView != null;
		messageField = (EditText) dialogView.findViewById(R.id.txtNotification);
		assert messageField != null;
		messageField.setText(messageAction.getMessage());
		// The prefilled message is fully selected, so typing replaces it in one go.
		messageField.selectAll();

		builder.setView(dialogView);
		
		builder.setPositiveButton(R.string.ok, this);
		
		return builder.create();
	}
}
