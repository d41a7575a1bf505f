/*
 * Forwards every click on a view to the call-block activity so it refreshes its save item.
 */
package il.co.sytemex.minitasker.ui;

import android.view.View;

class CallBlockClickListener implements View.OnClickListener {

	final NewTaskCallBlockActivity activity;
	
	CallBlockClickListener(NewTaskCallBlockActivity a) {
		this.activity = a;
	}
	
	@Override
	public void onClick(View v) {
		activity.updateSaveItem();
	}
}
