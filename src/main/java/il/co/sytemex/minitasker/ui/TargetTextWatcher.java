package il.co.sytemex.minitasker.ui;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Number field of the SMS screen. A number typed over the picked one drops the contact name.
 */
class TargetTextWatcher implements TextWatcher {

	final NewTaskPhoneSmsActivity activity;

	TargetTextWatcher(NewTaskPhoneSmsActivity a) {
		this.activity = a;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (!s.toString().equals(activity.normalizedNumber)) {
			activity.contactName = "";
		}
		activity.updateSaveItem();
	}
}
