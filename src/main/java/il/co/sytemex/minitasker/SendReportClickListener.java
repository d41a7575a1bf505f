/*
 * On the report button, reads the problem text, email and upload-database checkbox from the
 * dialog's form view, passes them to the main activity's sendBugReport, then closes the dialog.
 */
package il.co.sytemex.minitasker;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import il.co.sytemex.minitasker.ui.MainActivity;

class SendReportClickListener implements DialogInterface.OnClickListener {
	final BugReportDialog dialog;
	final View view;

	SendReportClickListener(BugReportDialog dialog, View view) {
		this.dialog = dialog;
		this.view = view;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int which) {
		// The thank-you toast is shown before the report is handed on.
		Toast.makeText(dialog.getActivity(), R.string.bug_report_thank_you, Toast.LENGTH_LONG).show();

		String problem = ((TextView) view.findViewById(R.id.txtProblem)).getText().toString();
		String email = ((TextView) view.findViewById(R.id.txtEmail)).getText().toString();

		CheckBox chkUploadDb = (CheckBox) view.findViewById(R.id.chkUploadDb);
		// Sent as the string "yes" or "no", not a boolean.
		String uploadDb = chkUploadDb.isChecked() ? "yes" : "no";
		((MainActivity) dialog.getActivity()).sendBugReport(problem, email, uploadDb);
		dialogInterface.dismiss();
	}
}
