package il.co.sytemex.minitasker;

import il.co.sytemex.minitasker.ui.MainActivity;

class RefreshRunnable implements Runnable {
	final TaskDatabase owner;
	final MainActivity ma;

	RefreshRunnable(TaskDatabase owner, MainActivity ma) {
		this.owner = owner;
		this.ma = ma;
	}

	@Override
	public void run() {
		// Only asks the activity to refresh its adapter.
		ma.refreshList();
	}
}
