/*
 * Edits the address of a navigation action in a single-field dialog. onCreateDialog loads the
 * action named by the host's entityId, or starts a blank one when the host last saved another
 * type, and prefills the address. onClick saves the typed address under the host's task, hands the
 * row id and type name back to the host and calls complete(true). The fields that onCreateDialog
 * sets are the ones onClick relies on.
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
import il.co.sytemex.minitasker.actions.NavigationAction;

public class NavigationActionDialog extends DialogFragment implements DialogInterface.OnClickListener {

	private BaseActivity hostActivity;
	private NavigationAction navigationAction;
	private EditText addressField;
	
	@Override
	public void onClick(DialogInterface dialog, int id) {
		assert addressField != null;
		Editable addressText = addressField.getText();
		assert addressText != null;
		// A blank address closes the dialog without saving or notifying the host.
		if (addressText.toString().isEmpty()) {
			dialog.dismiss();
		}
		else {
			assert navigationAction != null;
			navigationAction.setAddress(addressText.toString());
			assert hostActivity != null;
			// Task id and start flag are taken from the host at the moment OK is pressed.
			navigationAction.setTaskId(hostActivity.taskId);
			navigationAction.setStart(hostActivity.isStart);
			navigationAction.save();
			assert hostActivity != null;
			// The host keeps the saved id and type name, so the next opening of this dialog
			// reloads this row instead of a blank action.
			hostActivity.entityId = navigationAction.getId();
			hostActivity.savedName = navigationAction.getTypeName();
			hostActivity.complete(true);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		
		hostActivity = (BaseActivity) getActivity();
		assert hostActivity != null;

		// Load the action from the DB
		navigationAction = new NavigationAction();
		navigationAction.setContext(hostActivity);
		navigationAction.setId(hostActivity.entityId);
		// A loaded row whose name differs from the host's savedName belongs to another action, so
		// the dialog starts over with a fresh one.
		if ((hostActivity.savedName != null) && !hostActivity.savedName.equals(navigationAction.getTypeName())) {
			navigationAction = new NavigationAction();
			navigationAction.setContext(hostActivity);
		}
		// This is applied on both paths, so a replaced blank action is still tied to the host's
		// task.
		navigationAction.setTaskId(hostActivity.taskId);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
		LayoutInflater inflater = hostActivity.getLayoutInflater();
		
		builder.setTitle(R.string.popup_navigation_action_title);
		builder.setMessage(R.string.popup_navigation_action_message);

		View dialogView = inflater.inflate(R.layout.popup_action_navigate_edittext, null);
		assert dialogView != null;
		addressField = (EditText) dialogView.findViewById(R.id.txtAddress);
		assert addressField != null;
		addressField.setText(navigationAction.getAddress());
		// The existing address is selected so that typing overwrites it.
		addressField.selectAll();

		builder.setView(dialogView);
		
		builder.setPositiveButton(R.string.ok, this);

		return builder.create();
	}

}
