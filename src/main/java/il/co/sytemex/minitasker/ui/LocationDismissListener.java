/*
 * Button listener that dismisses the dialog it is attached to, whichever button was pressed.
 */
package il.co.sytemex.minitasker.ui;

import android.content.DialogInterface;

class LocationDismissListener implements DialogInterface.OnClickListener {
	final ConfirmDialog owner;

	LocationDismissListener(ConfirmDialog owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
