/*
 * When the link box is checked, shows the linked ringtone/notification layout and hides the
 * separate one, and does the reverse when it is unchecked.
 */
package il.co.sytemex.minitasker.ui;

import android.view.View;

class VolumeLinkClickListener implements View.OnClickListener {

	final VolumeControlDialog dialog;
	
	VolumeLinkClickListener(VolumeControlDialog dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public void onClick(View v) {
		dialog.onLayout.setVisibility(dialog.linkCheck.isChecked() ? View.VISIBLE : View.GONE);
		dialog.offLayout.setVisibility(dialog.linkCheck.isChecked() ? View.GONE : View.VISIBLE);
	}
}
