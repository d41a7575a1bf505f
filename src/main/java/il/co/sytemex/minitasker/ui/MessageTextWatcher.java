package il.co.sytemex.minitasker.ui;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Message field of the SMS screen: an edit may change whether saving is allowed.
 */
class MessageTextWatcher implements TextWatcher {

	final NewTaskPhoneSmsActivity activity;

	MessageTextWatcher(NewTaskPhoneSmsActivity a) {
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
		activity.updateSaveItem();
	}
}
