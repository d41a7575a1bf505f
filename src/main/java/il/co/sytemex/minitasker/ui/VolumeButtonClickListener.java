/*
 * Cycles one volume row's button through its states on each tap and writes the result into the
 * dialog's shared arrays. In volumeStates, 0 means on, 1 muted and 2 vibrate, and a muted level is
 * kept negated. Ringtone rows (index 3 or 4) go on, muted, vibrate, on; the other rows go on,
 * muted, on. Every tap also ticks the row's checkbox, so touching a button enables that stream.
 */
package il.co.sytemex.minitasker.ui;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;

import il.co.sytemex.minitasker.R;

class VolumeButtonClickListener implements View.OnClickListener {

	final VolumeControlDialog dialog;
	final ImageButton button;
	final int stateIndex, volumeIndex;
	final CheckBox checkBox;
	
	VolumeButtonClickListener(VolumeControlDialog dialog, ImageButton button, int stateIndex, int volumeIndex, CheckBox checkBox) {
		this.dialog = dialog;
		this.button = button;
		this.stateIndex = stateIndex;
		this.volumeIndex = volumeIndex;
		this.checkBox = checkBox;
	}
	
	@Override
	public void onClick(View v) {
		button.setBackgroundResource(android.R.drawable.screen_background_dark_transparent);
		if (dialog.volumeStates[stateIndex] == 0) {
			// Muting stores the level's size under a minus sign: 128 becomes -128, so a later
			// unmute restores 128.
			dialog.volumeLevels[volumeIndex] = Math.abs(dialog.volumeLevels[volumeIndex]) * -1;
			button.setImageResource(R.drawable.ic_volume_muted);
			dialog.vibrateMode = false;
			dialog.volumeStates[stateIndex] = 1;
		}
		else if ((dialog.volumeStates[stateIndex] != 2) && 
				((volumeIndex == 3) || (volumeIndex == 4))) {
			button.setImageResource(R.drawable.ic_action_ic_audio_ring_notif_vibrate);
			dialog.volumeLevels[volumeIndex] = Math.abs(dialog.volumeLevels[volumeIndex]);
			dialog.vibrateMode = true;
			dialog.volumeStates[stateIndex] = 2;
		}
		else {
			if ((volumeIndex == 3) || (volumeIndex == 4)) {
				button.setImageResource(R.drawable.ic_ring_volume);
			}
			else {
				button.setImageResource(R.drawable.ic_volume_on);
			}
			dialog.volumeLevels[volumeIndex] = Math.abs(dialog.volumeLevels[volumeIndex]);
			dialog.vibrateMode = false;
			dialog.volumeStates[stateIndex] = 0;
		}
		
		checkBox.setChecked(true);
	}
}
