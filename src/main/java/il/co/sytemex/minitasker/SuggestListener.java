package il.co.sytemex.minitasker;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

// user touched the dialog's suggest button
class SuggestListener implements View.OnClickListener {
	final FeedbackDialog f;

	SuggestListener(FeedbackDialog f_) {
		this.f = f_;
	}

	@Override
	public void onClick(View v) {
		Dialog dialog = f.getDialog();

		if (null != dialog) {
			dialog.dismiss();
		}

		// a suggestion goes by mail, with the app's name as subject
		Activity activity = f.getActivity();
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:minitasker@app.example"));
		intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
		activity.startActivity(intent);
	}
}
