/*
 * Opens the app's site in place of the store page; the package name is ignored, so every caller
 * gets the same page.
 */
package il.co.sytemex.minitasker;

// user touched the dialog's suggest button
class SuggestListener extends PlayStoreListener {

	SuggestListener(FeedbackDialog feedbackDialog) {
		super(feedbackDialog);
	}

	// the app's site, where its servers take the shared tasks and bug reports
	@Override
	String getPage(String packageName) {
		return "https://app.example/minitasker/";
	}
}
