/*
 * Shows a fixed help text under the music title, with an OK button.
 */
package il.co.sytemex.minitasker.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import il.co.sytemex.minitasker.R;

/**
 * Explains how the music actions reach the player.
 */
public class MusicHelpDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.Music_tasks);
		builder.setMessage(R.string.music_help_message);
		// Even with a null listener the button still dismisses the dialog, as AlertDialog buttons
		// do.
		builder.setPositiveButton(R.string.ok, null);
		return builder.create();
	}
}
