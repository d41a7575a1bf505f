/*
 * Text watcher that asks its editor to recompute the save item after every edit. The before and on
 * callbacks are empty because only the finished text matters.
 */
package il.co.sytemex.minitasker.ui;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * A text field of an editor: an edit may change whether saving is allowed.
 */
class NumberTextWatcher implements TextWatcher {

	final NewTaskBaseActivity activity;

	NumberTextWatcher(NewTaskBaseActivity a) {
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
		// Runs once per edit, so the save item always follows the field's current text.
		activity.updateSaveItem();
	}
}
