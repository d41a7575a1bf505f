/*
 * Opens the system phone-number picker from the forward-to button. It first sets the activity's
 * secondaryInput to targetField. The pick comes back to the activity under request code 1, not to
 * this listener.
 */
package il.co.sytemex.minitasker.ui;

import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;

/**
 * Contact button of the forward-to number: the picked number goes to the target field.
 */
class ForwardContactClickListener implements View.OnClickListener {

	final NewTaskSmsForwardActivity activity;

	ForwardContactClickListener(NewTaskSmsForwardActivity a) {
		this.activity = a;
	}

	@Override
	public void onClick(View v) {
		activity.secondaryInput = activity.targetField;
		activity.startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI), 1);
	}
}
