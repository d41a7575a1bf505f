package il.co.sytemex.minitasker.ui;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Number pattern field of the call-block screen: an edit may change whether saving is allowed.
 */
class NumberTextWatcher implements TextWatcher {

	final NewTaskCallBlockActivity activity;

	NumberTextWatcher(NewTaskCallBlockActivity a) {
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
