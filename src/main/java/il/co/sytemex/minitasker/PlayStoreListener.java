package il.co.sytemex.minitasker;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

// user touched the dialog's Play Store icon
class PlayStoreListener implements View.OnClickListener {
	final FeedbackDialog f;

	PlayStoreListener(FeedbackDialog f_) {
		this.f = f_;
	}

	@Override
	public void onClick(View v) {
		Dialog dialog = f.getDialog();

		if (null != dialog) {
			dialog.dismiss();
		}

		// opens the app's own page in the store app
		Activity activity = f.getActivity();
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
		activity.startActivity(intent);
	}
}
