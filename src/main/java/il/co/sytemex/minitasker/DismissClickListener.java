/*
 * Closes the bug report dialog when its cancel button is pressed.
 */
package il.co.sytemex.minitasker;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {
	final BugReportDialog dialog;

	DismissClickListener(BugReportDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Uses the clicked dialog parameter, which shadows the stored field.
		dialog.dismiss();
	}
}
