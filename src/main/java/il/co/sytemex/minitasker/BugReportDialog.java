/*
 * Builds the bug report alert dialog from the form layout; the report button passes the form view
 * to SendReportClickListener and the cancel button closes it through DismissClickListener.
 */
package il.co.sytemex.minitasker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

/**
 * A DialogFragment implementation of a bug report dialog
 */
public class BugReportDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Null when the fragment is not attached to an activity.
		Activity host = getActivity();
		assert host != null;
		AlertDialog.Builder builder = new AlertDialog.Builder(host);
		LayoutInflater inflater = host.getLayoutInflater();
		View v;

		builder.setTitle(R.string.bug_report_title);
		// Inflated without a parent because the builder places it inside the dialog's own layout.
		v = inflater.inflate(R.layout.bug_report, null);
		assert v != null;

		builder.setView(v).setPositiveButton(R.string.bug_button_report, new SendReportClickListener(this, v))
			.setNegativeButton(R.string.cancel, new DismissClickListener(this));

		// The fragment shows the dialog it gets.
		return builder.create();
	}
}
