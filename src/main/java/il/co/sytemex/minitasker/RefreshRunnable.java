/*
 * Wraps the main activity's list refresh in a Runnable so it can be posted and run later.
 */
package il.co.sytemex.minitasker;

import il.co.sytemex.minitasker.ui.MainActivity;

class RefreshRunnable implements Runnable {
	final TaskDatabase owner;
	final MainActivity mainActivity;

	RefreshRunnable(TaskDatabase owner, MainActivity mainActivity) {
		this.owner = owner;
		this.mainActivity = mainActivity;
	}

	@Override
	public void run() {
		mainActivity.refreshList();
	}
}
