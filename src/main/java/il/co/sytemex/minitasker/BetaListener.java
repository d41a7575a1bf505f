package il.co.sytemex.minitasker;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

// user touched the dialog's beta button
class BetaListener implements View.OnClickListener {
	final FeedbackDialog f;

	BetaListener(FeedbackDialog f_) {
		this.f = f_;
	}

	@Override
	public void onClick(View v) {
		Dialog dialog = f.getDialog();

		if (null != dialog) {
			dialog.dismiss();
		}

		// opens the store's page for joining the app's beta tests
		Activity activity = f.getActivity();
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/apps/testing/" + activity.getPackageName()));
		activity.startActivity(intent);
	}
}
