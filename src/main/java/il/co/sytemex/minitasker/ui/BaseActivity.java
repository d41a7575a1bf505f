/*
 * Base class for the screens. onCreate copies the intent extras task_id, entity_id, is_start and
 * edit_new into fields. It then sets the layout and title a subclass names through
 * getLayoutResource and getTitleResource. Editors and their dialogs share the edited entity
 * through the public fields, and openActivity forwards the same extras to the next screen.
 * Subclasses must call super.onCreate before they read any of these fields.
 */
package il.co.sytemex.minitasker.ui;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import il.co.sytemex.minitasker.AppContainer;

/**
 * Base of the app's screens. Reads the extras the main screen and the editors pass, sets the
 * layout and title, and holds the entity being edited for the editors and their dialogs.
 */
public abstract class BaseActivity extends FragmentActivity {
	/** Task that owns the edited entity (extra task_id). */
	public int taskId = 0;
	/** what_v1 / when_v1 row of the edited entity, 0 for a new one (extra entity_id). */
	public long entityId = 0L;
	/** Type name of the edited entity once loaded or saved. */
	public String savedName = null;
	/** Whether the edited action runs on start (extra is_start). */
	public boolean isStart = true;
	/** Set by the main screen before it shows an editor dialog. */
	public int editMode = 0;
	/**
	 * Taken at the end of onCreate, after the content view is set.
	 */
	protected ActionBar actionBar;
	/**
	 * Comes from extra edit_new, and openActivity passes it on unchanged to each next screen.
	 */
	private boolean newTask = false;

	/**
	 * @return layout of the screen, 0 for none
	 */
	int getLayoutResource() {
		return 0;
	}

	/**
	 * @return title of the screen, 0 to keep the label
	 */
	int getTitleResource() {
		return 0;
	}

	boolean isNewTask() {
		return newTask;
	}

	boolean isTaskEnabled() {
		// Reads the task's enabled column as text. Only the exact string "1" counts, so null or
		// any other value means disabled.
		return "1".equals(AppContainer.INSTANCE.database.getStringColumn("tasks", taskId, "enabled"));
	}

	/**
	 * Called once an editor saved its entity. An editor screen is done and closes; the main
	 * screen overrides it to reload its list.
	 *
	 * @param fromDialog whether the entity was saved by a dialog over this screen
	 */
	public void complete(boolean fromDialog) {
		finish();
	}

	/**
	 * Opens an editor for the same task, passing on the extras of this one, and closes this
	 * picker: the editor, once saved, leads back to the main screen.
	 *
	 * @param activity editor to open
	 * @param edit whether an existing entity is edited
	 */
	void openActivity(Class activity, boolean edit) {
		Intent intent = new Intent(this, activity);
		intent.putExtra("task_id", taskId);
		// When edit is false the next screen gets entity_id 0, the value that stands for a new
		// entity.
		intent.putExtra("entity_id", edit ? entityId : 0L);
		intent.putExtra("is_start", isStart);
		intent.putExtra("edit_new", newTask);
		startActivity(intent);
		// Finishing here takes this screen off the back stack, so backing out of the opened editor
		// skips it.
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		taskId = intent.getIntExtra("task_id", 0);
		entityId = intent.getLongExtra("entity_id", 0L);
		isStart = intent.getBooleanExtra("is_start", true);
		newTask = intent.getBooleanExtra("edit_new", false);
		// With the default 0, no content view is set.
		if (getLayoutResource() != 0) {
			setContentView(getLayoutResource());
		}
		if (getTitleResource() != 0) {
			setTitle(getTitleResource());
		}
		actionBar = getActionBar();
	}
}
