/*
 * Makes a long-pressed list row the call-block activity's current selection by storing its
 * position and id there and highlighting it.
 */
package il.co.sytemex.minitasker.ui;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

class CallBlockLongClickListener implements AdapterView.OnItemLongClickListener {

	final NewTaskCallBlockActivity activity;
	
	CallBlockLongClickListener(NewTaskCallBlockActivity a) {
		this.activity = a;
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view, int pos, long id) {
		activity.whitelistView.setSelection(pos);
		view.setSelected(true);
		activity.selectedPosition = pos;
		activity.selectedId = id;
		
		Log.w("MiniTasker", "long click call block pos " + pos);
		// Returning true marks the long press as handled.
		return true;
	}
}
