/*
 * Provides the shared persistence for conditions. A factory builds the subclass registered for a
 * row's "when" type, and the save, load and enable logic keeps the subclass's "when_<type>" row,
 * the generic "when" link row and the owning task row in step. load fills whenId and taskId from
 * the link tables after the base load; save writes the subclass row first, then the link row, then
 * the task row and renumbering.
 */
package il.co.sytemex.minitasker.conditions;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import il.co.sytemex.minitasker.AppContainer;
import il.co.sytemex.minitasker.DbEntity;
import il.co.sytemex.minitasker.EntityRegistry;
import il.co.sytemex.minitasker.EntityType;
import il.co.sytemex.minitasker.R;
import il.co.sytemex.minitasker.TriggerPhase;

/**
 * Encapsulates behavior common to all conditions.
 */
public abstract class ConditionBase extends DbEntity {
    /**
     * Holds the group id from the "when" link row; it stays 0 until load, or until a save with a
     * positive taskId, sets it.
     */
    protected int whenId = 0;

    /**
     * Returns null for an unknown row type, for an unregistered type (which is logged), and for
     * any reflection failure. The context and id are set on the new object, but load is not
     * called.
     */
    public static ConditionBase create(Context context, long entityId) {
        String whenType = AppContainer.INSTANCE.database.getItemType(entityId, "when");
        if (whenType == null) return null;
        if (!EntityRegistry.conditionClasses.containsKey(whenType)) {
            Log.e("cond.im", context.getString(R.string.action_base_failed_instantiate, whenType + "Condition"));
            return null;
        }
        try {
            // Class.newInstance needs an accessible no-argument constructor; otherwise the
            // exceptions below are printed and null is returned.
            ConditionBase newConditionObject = (ConditionBase) ((Class) EntityRegistry.conditionClasses.get(whenType)).newInstance();
            if (newConditionObject == null) return null;
            newConditionObject.setContext(context);
            newConditionObject.setId(entityId);
            return newConditionObject;
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public boolean save() {
        // The subclass row is saved through DbEntity before rowId is used to build the link row.
        boolean resGood = super.save();

        ContentValues val = new ContentValues();
        val.put("when_id", whenId);
        val.put("when_item", rowId);
        val.put("when_type", getTypeName());
        val.put("description", toString());
        val.put("taskdesc", getSummary());
        // idx always starts at 10000, and renumberWhen(whenId) runs after the save.
        val.put("idx", 10000);
        id = database.saveConditionItem(id, whenId, taskId, "when", val);
        // When taskId is positive, whenId is re-read from val after saveConditionItem. The task
        // row then gets that group id, a rebuilt description and start_type reset to UNKNOWN.
        if (taskId > 0) {
            whenId = val.getAsInteger("when_id");
            ContentValues v = new ContentValues();
            v.put("when_id", whenId);
            v.put("description", database.buildTaskDescription(taskId, whenId, 0));
            v.put("start_type", TriggerPhase.UNKNOWN.ordinal());
            database.saveRow(taskId, "tasks", v);
        }
        // This runs even when taskId is not positive, using whenId as it stands.
        database.renumberWhen(whenId);
        return resGood;
    }

    @Override
    public void load() {
        super.load();
        // An id of 0 means the condition is not stored yet, so the link lookups are skipped and
        // whenId and taskId keep their values.
        if (id != 0) {
            whenId = database.getForeignId(id, "when");
            taskId = database.getTaskIdForRow(whenId, "when");
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        ContentValues val = new ContentValues();
        val.put("enabled", enabled);
        // The enabled flag is also written to the "when" link row, in addition to whatever the
        // base class stores.
        database.saveRow(id, "when", val);
    }

    @Override
    protected String getTableName() {
        // Each subclass table is "when_" plus getTypeName(), for example "when_bluetooth".
        return "when_" + getTypeName();
    }

    @Override
    public EntityType getEntityType() {
        return EntityType.ENTITY_CONDITION;
    }

    @Override
    public boolean isEnabled() {
        // A condition counts as enabled only if its own flag is set and the task is still linked
        // to rowId in the "when" table.
        return super.isEnabled() && database.isLinked(taskId, rowId, "when");
    }
}
