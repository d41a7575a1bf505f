/*
 * Closes the feedback dialog and opens a page with ACTION_VIEW; subclasses change only getPage, so
 * they all share this click path.
 */
package il.co.sytemex.minitasker;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

// user touched the dialog's Play Store icon
class PlayStoreListener implements View.OnClickListener {
	final FeedbackDialog feedbackDialog;

	PlayStoreListener(FeedbackDialog feedbackDialog) {
		this.feedbackDialog = feedbackDialog;
	}

	// the page the button opens: the app's own page in the store app
	String getPage(String packageName) {
		return "market://details?id=" + packageName;
	}

	@Override
	public void onClick(View v) {
		Dialog dialog = feedbackDialog.getDialog();

		// When no dialog is returned, dismissal is skipped and the page still opens.
		if (null != dialog) {
			dialog.dismiss();
		}

		Activity activity = feedbackDialog.getActivity();
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getPage(activity.getPackageName()))));
	}
}
