/*
 * Opens the system phone-number picker for the call-block screen. It first points the activity's
 * secondaryInput at numberInput. The pick comes back later, through the activity under request
 * code 1, so the field has to be chosen before the picker opens.
 */
package il.co.sytemex.minitasker.ui;

import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;

/**
 * Contact button of the call-block screen: the picked number goes to the number pattern field.
 */
class ContactPickListener implements View.OnClickListener {

	final NewTaskCallBlockActivity activity;

	ContactPickListener(NewTaskCallBlockActivity a) {
		this.activity = a;
	}

	@Override
	public void onClick(View v) {
		activity.secondaryInput = activity.numberInput;
		// Request code 1 is the one onActivityResult handles.
		activity.startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI), 1);
	}
}
