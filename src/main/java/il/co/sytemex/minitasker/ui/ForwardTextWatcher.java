package il.co.sytemex.minitasker.ui;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Forward-to number field: an edit may change whether saving is allowed.
 */
class ForwardTextWatcher implements TextWatcher {

	final NewTaskSmsForwardActivity activity;

	ForwardTextWatcher(NewTaskSmsForwardActivity a) {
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
