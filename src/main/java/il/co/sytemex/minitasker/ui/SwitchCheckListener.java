/*
 * On each toggle of the call-block inverse switch, shows or hides the number list and the private
 * and unknown switches. It also relabels the switch and has the activity recompute its save item.
 */
package il.co.sytemex.minitasker.ui;

import android.view.View;
import android.widget.CompoundButton;

import il.co.sytemex.minitasker.R;

/**
 * Inverse switch of the call-block screen: whitelist mode shows the number list and hides the
 * private and unknown switches, blacklist mode the other way round.
 */
class SwitchCheckListener implements CompoundButton.OnCheckedChangeListener {

	final NewTaskCallBlockActivity activity;

	SwitchCheckListener(NewTaskCallBlockActivity a) {
		this.activity = a;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean inverse) {
		activity.listLayout.setVisibility(inverse ? View.VISIBLE : View.GONE);
		activity.privateSwitch.setVisibility(inverse ? View.GONE : View.VISIBLE);
		activity.unknownSwitch.setVisibility(inverse ? View.GONE : View.VISIBLE);
		activity.inverseSwitch.setText(inverse ? R.string.call_block_whitelist : R.string.call_block_blacklist);
		// Changing the mode may change whether the editor can be saved.
		activity.updateSaveItem();
	}
}
