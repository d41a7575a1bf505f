package il.co.sytemex.minitasker.ui;

import android.os.Bundle;

import il.co.sytemex.minitasker.conditions.ConditionBase;

/**
 * Base for screens that edit a single condition. Subclasses pick the condition type and copy
 * on-screen values into it on save.
 */
public abstract class ConditionActivity extends NewTaskBaseActivity {
	private ConditionBase condition;

    abstract ConditionBase createCondition();

    protected abstract void saveCondition(ConditionBase condition);

	public ConditionBase getCondition() {
		return condition;
	}

	@Override
	public void saveTask() {
		if (!canSave()) {
			return;
		}

        // On-screen values are applied before saving. The condition is enabled only after saving,
        // only while the task is, and only while its row is (a row removed in the editor stays so).
        saveCondition(condition);
        condition.save();
        if (isTaskEnabled() && condition.isEnabled()) {
            condition.setEnabled(true);
        }
        entityId = condition.getId();
        savedName = condition.getTypeName();
        complete(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		condition = this.createCondition();
		condition.setContext(this);
		// Only a positive id is loaded; otherwise the new condition starts empty.
		if (entityId > 0) {
			condition.setId(entityId);
		}
		// A stored condition of a different type is not reused
		if (savedName != null && !(savedName.equals(condition.getTypeName()))) {
			condition = this.createCondition();
			condition.setContext(this);
		}
		// Task-local values apply to whichever instance is kept.
		condition.setTaskId(this.taskId);
	}
}
