/*
 * Opens the store's beta testing page in place of the details page, reusing PlayStoreListener's
 * dismiss-then-open click.
 */
package il.co.sytemex.minitasker;

// user touched the dialog's beta button
class BetaListener extends PlayStoreListener {

	BetaListener(FeedbackDialog feedbackDialog) {
		super(feedbackDialog);
	}

	// the store's page for joining the app's beta tests
	@Override
	String getPage(String packageName) {
		return "https://play.google.com/apps/testing/" + packageName;
	}
}
