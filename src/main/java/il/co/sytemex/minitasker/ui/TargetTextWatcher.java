/*
 * NumberTextWatcher for the SMS number field. It clears contactName whenever the text differs from
 * normalizedNumber, then updates the save item through the parent.
 */
package il.co.sytemex.minitasker.ui;

import android.text.Editable;

/**
 * Number field of the SMS screen. A number typed over the picked one drops the contact name.
 */
class TargetTextWatcher extends NumberTextWatcher {

	final NewTaskPhoneSmsActivity smsActivity;

	TargetTextWatcher(NewTaskPhoneSmsActivity a) {
		super(a);
		this.smsActivity = a;
	}

	@Override
	public void afterTextChanged(Editable s) {
		// If normalizedNumber is "555" and the field becomes "5556", contactName is reset to "".
		if (!s.toString().equals(smsActivity.normalizedNumber)) {
			smsActivity.contactName = "";
		}
		super.afterTextChanged(s);
	}
}
