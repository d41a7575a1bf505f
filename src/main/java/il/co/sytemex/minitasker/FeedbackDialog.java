package il.co.sytemex.minitasker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Feedback chooser: the Play Store icon and three buttons, each wired to a listener that keeps
 * this fragment.
 */
public class FeedbackDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		Activity context = getActivity();

		// Assertions run only when enabled, so neither assert guards a release build.
		assert null != context;

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// Get the layout inflater
		LayoutInflater inflater = context.getLayoutInflater();

		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		View contents = inflater.inflate(R.layout.feedback, null);
		assert null != contents;

		// user touched the dialog's Play Store icon
		contents.findViewById(R.id.imgPlayStore).setOnClickListener(new PlayStoreListener(this));

		contents.findViewById(R.id.btnSuggest).setOnClickListener(new SuggestListener(this));

		contents.findViewById(R.id.btnBeta).setOnClickListener(new BetaListener(this));

		contents.findViewById(R.id.btnBug).setOnClickListener(new FeedbackDismissListener(this));

		builder.setView(contents);

		// The fragment shows the dialog it gets.
		return builder.create();
	}
}
