package il.co.sytemex.minitasker.actions;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import il.co.sytemex.minitasker.AppContainer;
import il.co.sytemex.minitasker.DbEntity;
import il.co.sytemex.minitasker.EntityRegistry;
import il.co.sytemex.minitasker.EntityType;
import il.co.sytemex.minitasker.ErrorCode;
import il.co.sytemex.minitasker.R;
import il.co.sytemex.minitasker.TaskDatabase;
import il.co.sytemex.minitasker.TriggerPhase;

public abstract class ActionBase extends DbEntity {

	protected int whatId = 0;
	private boolean start = true, restore = false;

	/**
	 * Returns null for an unknown type, a reflection failure or a null fromRecord result. Callers
	 * must skip the action in all these cases.
	 */
	public static ActionBase loadAction(Context context, long actionId) {
		TaskDatabase db = AppContainer.INSTANCE.database;

		String type = db.getItemType(actionId, "what");
		if (null == type) {
			// probably an unknown/unsupported action. we have to return null here so the caller
			// know not to include this action
			return null;
		}
		if (false == EntityRegistry.actionClasses.containsKey(type)) {
			// unknown action type
			Log.e("cond.im", context.getString(R.string.action_base_failed_instantiate, type + "Action"));
			return null;
		}

		boolean ok = true;

		ActionBase result = null;
		try {
			// the states actions saves the various states in the "states" table, separate
			// so we read the whatId here and use it to build the action so that we can
			// include a vector of toggle states in the action itself.
			// all the other action classes store their "local" fields in their own tables
			// so they are loaded with the "reflection" sections below
			if (type.equals("states")) {
				int whatId = db.getItemId(actionId, "what");
				// "states" actions are built from their record using the task's whatId rather than
				// by plain instantiation.
				result = (ActionBase) StatesAction.fromRecord(db, Integer.valueOf(whatId));
			} else {
				// simple - just instantiate the class and it's up to the Action to load itself
				Class cls = (Class) EntityRegistry.actionClasses.get(type);
				// Needs an accessible no-argument constructor; otherwise one of the catches below
				// turns the failure into null.
				result = (ActionBase) cls.newInstance();
			}
		} catch (InstantiationException ex) {
			ex.printStackTrace();
			ok = false;
		} catch (IllegalAccessException ex) {
			ex.printStackTrace();
			ok = false;
		}

		// something went wrong in the "reflection" section above
		if (!ok) {
			return null;
		}

		if (null == result) {
			return null;
		}
		// Context is set before the id. Subclasses such as BrightnessAction read device settings
		// inside setContext.
		result.setContext(context);

		// this is the itemId of the row in the conditions table
		result.setId(actionId);

		return result;
	}

	public abstract void execute(TriggerPhase phase);

	/**
	 * Stores the error as its ordinal on this action's "what" row.
	 */
	public void saveResult(ErrorCode errorCode) {
		ContentValues values = new ContentValues();
		values.put("flag", errorCode.ordinal());

		database.saveRow(id, "what", values);
	}

	@Override
	public boolean save() {
		boolean ok = super.save();

		// with some stuff specific to actions - whatId and whatType
		ContentValues values = new ContentValues();
		values.put("what_id", whatId);
		values.put("what_item", rowId);
		values.put("what_type", getTypeName());
		values.put("description", this.toString());
		values.put("taskdesc", getSummary());
		// Flags are stored as 1/0, and load() treats only 1 as true.
		values.put("start", start ? 1 : 0);
		values.put("restore", restore ? 1 : 0);
		// place at the end
		values.put("idx", 10000);

		id = database.saveConditionItem(id, whatId, taskId, "what", values);

		// updating the whatId here is required for the first save where we set it to 0
		whatId = values.getAsInteger("what_id").intValue();
		database.reindexItems(whatId, start);

		// update the tasks description since the action might have changed
		values.clear();
		values.put("what_id", whatId);
		// The task's description is rebuilt after the action row changes so the task list reflects
		// it.
		values.put("description", database.buildTaskDescription(taskId, 0, whatId));
		database.saveRow(taskId, "tasks", values);

		return ok;
	}

	@Override
	public void load() {
		super.load();

		// the action id is set by the caller
		// the whatId and the start/restore flags are read here
		int[] ids = database.getActionFlags(id);
		this.whatId = ids[0];
		start = ids[1] == 1 ? true : false;
		restore = ids[2] == 1 ? true : false;

		taskId = database.getTaskIdForRow(whatId, "what");
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		ContentValues v = new ContentValues();
		v.put("enabled", enabled);
		database.saveRow(id, "what", v);
	}

	public void setRestore(boolean restore) {
		this.restore = restore;
	}

	public void setStart(boolean start) {
		this.start = start;
	}

	@Override
	protected String getTableName() {
		// e.g. "what_brightness" for getTypeName() == "brightness".
		return "what_" + getTypeName();
	}

	@Override
	public EntityType getEntityType() {
		return EntityType.ENTITY_ACTION;
	}

	@Override
	public boolean isEnabled() {
		// The action must also still exist in the task's "what" list, not just be flagged enabled.
		return super.isEnabled() && database.isLinked(taskId, rowId, "what");
	}

	public boolean isRestore() {
		return restore;
	}

	public boolean isStart() {
		return start;
	}

	/**
	 * Adds a second row for the opposite phase that puts the previous state back. The !restore
	 * guard keeps a restore action from scheduling another.
	 */
	public void scheduleRestore() {
		if (!restore) {
			// Set restore temporarily so that toString() and getSummary() below produce the
			// restore wording for the new row.
			setRestore(true);

			// if action requires to restore the previous state create one more action corresponding
			// to restoration
			ContentValues newValues = new ContentValues();
			newValues.put("what_id", whatId);
			newValues.put("what_item", rowId);
			newValues.put("what_type", getTypeName());
			newValues.put("description", this.toString());
			newValues.put("taskdesc", getSummary());
			newValues.put("start", start ? 0 : 1);
			newValues.put("restore", 1);
			newValues.put("idx", 10000);
			newValues.put("enabled", 1);

			// Id 0L inserts a new row rather than updating this one.
			database.saveConditionItem(0L, whatId, taskId, "what", newValues);
			// Reindex the list the new row joined, which is the opposite phase.
			database.reindexItems(whatId, start ? false : true);

			// Revert so this action itself stays a non-restore action.
			setRestore(false);
		}
	}
}
