/*
 * Closes the feedback dialog and opens a BugReportDialog in its place.
 */
package il.co.sytemex.minitasker;

import android.app.Dialog;
import android.app.DialogFragment;
import android.view.View;

// user touched the dialog's bug report button
class FeedbackDismissListener implements View.OnClickListener {
	final FeedbackDialog feedbackDialog;

	FeedbackDismissListener(FeedbackDialog feedbackDialog) {
		this.feedbackDialog = feedbackDialog;
	}

	@Override
	public void onClick(View v) {
		Dialog dialog = feedbackDialog.getDialog();

		// getDialog() can be null when no dialog is showing; the report form opens either way.
		if (null != dialog) {
			dialog.dismiss();
		}

		DialogFragment reportForm = new BugReportDialog();
		reportForm.show(feedbackDialog.getActivity().getFragmentManager(), "");
	}
}
