package il.co.sytemex.minitasker;

// user touched the dialog's suggest button
class SuggestListener extends PlayStoreListener {

	SuggestListener(FeedbackDialog f_) {
		super(f_);
	}

	// the app's site, where its servers take the shared tasks and bug reports
	@Override
	String getPage(String packageName) {
		return "https://app.example/minitasker/";
	}
}
