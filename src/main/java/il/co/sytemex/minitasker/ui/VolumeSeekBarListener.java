/*
 * Keeps one volume row's level, state and icon in step with its seek bar, and ticks the row's
 * checkbox as soon as the user starts dragging. The level is written on every change, but the
 * state and icon change only when the progress enters a different band.
 */
package il.co.sytemex.minitasker.ui;

import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.SeekBar;

import il.co.sytemex.minitasker.R;

class VolumeSeekBarListener implements SeekBar.OnSeekBarChangeListener {

	final VolumeControlDialog dialog;
	final int volumeIndex, stateIndex;
	final ImageButton button;
	final CheckBox checkBox;
	
	VolumeSeekBarListener(VolumeControlDialog dialog, int volumeIndex, int stateIndex, ImageButton button, CheckBox checkBox) {
		this.dialog = dialog;
		this.volumeIndex = volumeIndex;
		this.stateIndex = stateIndex;
		this.button = button;
		this.checkBox = checkBox;
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

		// The raw progress is stored, so moving a muted bar replaces its negated level with a
		// plain non-negative one.
		dialog.volumeLevels[volumeIndex] = progress;
		
		// Progress 0 mutes, 1 on a ringtone slot (3 or 4) means vibrate, and any other positive
		// value means on. For example, dragging the linked bar from 5 to 1 switches it to vibrate
		// and sets vibrateMode, and moving on to 2 turns it back to on.
		if ((progress == 0) && (dialog.volumeStates[stateIndex] != 1)) {
			dialog.volumeStates[stateIndex] = 1;
			button.setBackgroundResource(android.R.drawable.screen_background_dark_transparent);
			button.setImageResource(R.drawable.ic_volume_muted);
			dialog.vibrateMode = false;
		}
		else if ((progress == 1) && ((stateIndex == 4) || (stateIndex == 3)) && (dialog.volumeStates[stateIndex] != 2)) {
			dialog.volumeStates[stateIndex] = 2;
			button.setBackgroundResource(android.R.drawable.screen_background_dark_transparent);
			button.setImageResource(R.drawable.ic_action_ic_audio_ring_notif_vibrate);
			dialog.vibrateMode = true;
		}
		else if ((progress > 0) && (dialog.volumeStates[stateIndex] != 0)) {
			dialog.volumeStates[stateIndex] = 0;
			button.setBackgroundResource(android.R.drawable.screen_background_dark_transparent);
			if ((volumeIndex == 3) || (volumeIndex == 4)) {
				button.setImageResource(R.drawable.ic_ring_volume);
			}
			else {
				button.setImageResource(R.drawable.ic_volume_on);
			}
			dialog.vibrateMode = false;
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
		checkBox.setChecked(true);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}
}
