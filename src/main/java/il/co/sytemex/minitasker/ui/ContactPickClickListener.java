/*
 * Opens the system picker over phone-number rows from the SMS screen's contact button. The picker
 * is started on the activity, so the picked row comes back to the activity's onActivityResult
 * under request code 1, not to this listener.
 */
package il.co.sytemex.minitasker.ui;

import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;

/**
 * Contact button of the SMS screen.
 */
class ContactPickClickListener implements View.OnClickListener {

	final NewTaskPhoneSmsActivity activity;

	ContactPickClickListener(NewTaskPhoneSmsActivity a) {
		this.activity = a;
	}

	@Override
	public void onClick(View v) {
		// Request code 1 is the one onActivityResult handles.
		activity.startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI), 1);
	}
}
