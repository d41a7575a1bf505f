/*
 * Button listener that dismisses the dialog it is attached to, whichever button was pressed.
 */
package il.co.sytemex.minitasker.ui;

import android.content.DialogInterface;

class ActivityDismissListener implements DialogInterface.OnClickListener {
	final AboutDialog owner;

	ActivityDismissListener(AboutDialog owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
