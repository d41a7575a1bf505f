/*
 * Base for task-editing screens that share a menu with a save item and an inverse toggle.
 * Subclasses decide whether saving is allowed and what a save does; the save item's enabled state
 * follows canSave.
 */
package il.co.sytemex.minitasker.ui;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import il.co.sytemex.minitasker.R;

public abstract class NewTaskBaseActivity extends BaseActivity {
	protected MenuItem saveMenuItem = null;
	protected MenuItem inverseMenuItem = null;

	/**
	 * Safe to call before the menu is created, because the item is null until then.
	 */
	void updateSaveItem() {
		if (saveMenuItem != null) {
			saveMenuItem.setEnabled(canSave());
		}
	}

	abstract boolean canSave();

	protected abstract void saveTask();

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.save, menu);

		saveMenuItem = menu.findItem(R.id.action_saveitem);
		inverseMenuItem = menu.findItem(R.id.action_inverse);
		updateSaveItem();

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_saveitem:
				saveTask();
				break;
			case R.id.action_inverse:
				if (inverseMenuItem != null) {
					// Selecting the inverse item only flips its checked mark; whatever reads that
					// mark lives outside this class.
					inverseMenuItem.setChecked(!inverseMenuItem.isChecked());
				}
				break;
		}

		return super.onOptionsItemSelected(item);
	}
}
