package il.co.sytemex.minitasker;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Base class for database-backed entities such as actions and conditions.
 */
public abstract class DbEntity {
    public static Map fieldTypes;
    /**
     * fieldTypes by the entity class whose static block set it.
     */
    private static final Map classFields = new HashMap();
    private final Map fields;

    static {
        // The entity classes are loaded here one at a time, superclasses first, so that each map
        // is kept under the class that set it. A class whose loading is what loads this one is
        // skipped; it sets its map just after, and no other static block runs after that.
        List classes = new ArrayList(EntityRegistry.conditionClasses.values());
        classes.addAll(EntityRegistry.actionClasses.values());
        for (Object entity : classes) {
            LinkedList chain = new LinkedList();
            for (Class c = (Class) entity; c != DbEntity.class; c = c.getSuperclass()) chain.addFirst(c);
            for (Object c : chain) {
                Map before = fieldTypes;
                try {
                    Class.forName(((Class) c).getName(), true, DbEntity.class.getClassLoader());
                } catch (ClassNotFoundException e) {
                    throw new RuntimeException(e);
                }
                if (fieldTypes != before) classFields.put(c, fieldTypes);
            }
        }
    }

    protected Context context;
    protected TaskDatabase database;
    protected ContentValues values;
    protected long id = 0;
    protected int taskId = 0;
    protected int rowId = 0;
    /**
     * Initialised during base construction, before subclass fields are set, so getTableName must
     * not rely on subclass instance fields.
     */
    private final String tableName = getTableName();

    public DbEntity() {
        database = AppContainer.INSTANCE.database;
        Class c = getClass();
        while (c != DbEntity.class && !classFields.containsKey(c)) c = c.getSuperclass();
        fields = c == DbEntity.class ? fieldTypes : (Map) classFields.get(c);
        resetValues();
        defineFields();
    }

    /**
     * @param taskId the owning task's id
     */
    public void setTaskId(int taskId) {
        this.taskId = taskId;
    }

    /**
     * Sets the current database ID of an entity to an existing entity on the
     * database and loads it.
     *
     * @param id the database ID of an existing entity
     */
    public void setId(long id) {
        this.id = id;
        // Conditions look up their row under when and actions under what. Other entity types keep
        // the previous rowId.
        switch (this.getEntityType()) {
            case ENTITY_CONDITION:
                rowId = database.getItemId(this.id, "when");
                break;
            case ENTITY_ACTION:
                rowId = database.getItemId(this.id, "what");
                break;
            default:
                break;
        }

        // Loads only when a row was found. load() throws NullPointerException without a context,
        // so setContext must be called first.
        if (rowId > 0) {
            load();
        }
    }

    /**
     * Abstract method local entity info loading after row is fetched
     *
     * @param values loaded row
     */
    protected abstract void loadLocalValues(ContentValues values);

    public void setContext(Context context) {
        // Null is rejected here so that load() always has a context to work with.
        if (context == null) {
            throw new NullPointerException();
        }
        this.context = context;
    }

    /*
     * Change task state
     */
    public void saveEnabled(boolean enabled) {
        // Saves first when no taskId is known. If taskId is still zero afterwards, an
        // AssertionError is raised.
        if (taskId == 0) {
            save();
        }
        if (taskId == 0) {
            throw new AssertionError();
        }
        database.setTaskEnabled(taskId, enabled, true);
    }

    /**
     * Saves the entity on the database.
     */
    public boolean save() {
        // New rows default to enabled unless a value was already set.
        if (!values.containsKey("enabled")) {
            values.put("enabled", 1);
        }

        // saveRow returns the row id as a long, which is truncated to int here.
        rowId = (int) database.saveRow(rowId, tableName, values);
        if (rowId == 0) {
            Log.wtf("cond.im", "FATAL SQL Error!");
        }

        // Returns true only when id is still zero.
        return id == 0;
    }

    /**
     * Loads an existing entity to this instance.
     */
    protected void load() {
        if (context == null) {
            Log.wtf("cond.im", "Fatal: " + getTypeName() + " uninitialized context");
            throw new NullPointerException();
        }

        // A zero rowId leaves values as they were.
        if (rowId != 0) {
            this.values = database.readRow(rowId, tableName);

            // A missing row resets values to defaults instead of leaving them null.
            if (values == null) {
                Log.e("cond.im", "Fatal: " + getTypeName() + " db.loadEntity returned null");
                resetValues();
            } else {
                verifyFields();
                // A NullPointerException from a subclass is logged, and the loaded values are
                // kept.
                try {
                    this.loadLocalValues(values);
                } catch (NullPointerException e) {
                    Log.wtf("MiniTasker", "failed loadLocalValues " + e.getCause());
                }
            }
        }
    }

    /**
     * Change the entities status.
     */
    public void setEnabled(boolean enabled) {
        // Stored as 1 or 0, matching the check for 1 in isEnabled, and saved immediately.
        values.put("enabled", (enabled ? 1 : 0));
        save();
    }

    public long getId() {
        return id;
    }

    public abstract String getTypeName();

    public abstract String getSummary();

    protected abstract String getTableName();

    public abstract EntityType getEntityType();

    public abstract Class getTargetClass();

    /**
     * Override in subclass to declare entity-specific field names and their
     * type.
     */
    public abstract void defineFields();

    /**
     * Resets ContentValues to default values.
     */
    public void resetValues() {
        values = new ContentValues();

        Iterator<?> it = fields.entrySet().iterator();
        while (it.hasNext()) {
            @SuppressWarnings("rawtypes")
            Map.Entry entry = (Map.Entry) it.next();
            String fName = (String) entry.getKey();
            ColumnType fType = (ColumnType) entry.getValue();
            // Defaults are an empty string for text and blobs, 0 for integer-like kinds, false,
            // 0.0, or SQL null.
            switch (fType) {
                case TEXT:
                case BLOB:
                    values.put(fName, "");
                    break;
                case INTEGER:
                case INTEGER_KEY:
                case PRIMARY:
                case ENUM:
                case SET:
                    values.put(fName, 0);
                    break;
                case BOOLEAN:
                    values.put(fName, false);
                    break;
                case REAL:
                    values.put(fName, 0.0);
                    break;
                case NULL:
                    values.putNull(fName);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Checks that every declared field was loaded, logging and filling in 0
     * for missing ones.
     */
    public void verifyFields() {
        Iterator<?> it = fields.entrySet().iterator();
        while (it.hasNext()) {
            @SuppressWarnings("rawtypes")
            Map.Entry entry = (Map.Entry) it.next();
            String fName = (String) entry.getKey();
            // Missing fields get 0 whatever their declared type.
            if (!values.containsKey(fName)) {
                Log.e("cond.im", "Fatal: " + getTypeName() + " SQL doesn't have field " + fName);
                values.put(fName, 0);
            }
        }
    }

    public String getDetails() {
        return "";
    }

    /**
     * Returns a string that describes the entity.
     *
     * @return a full entity name and summary, summary can be an empty string
     */
    @Override
    public abstract String toString();

    /**
     * Getter for the entity's enabled status.
     *
     * @return boolean enabled status of the entity instance.
     */
    public boolean isEnabled() {
        // False when values is null or has no enabled key. Any value other than 1 counts as
        // disabled.
        return (values != null && values.containsKey("enabled") && values
                .getAsInteger("enabled") == 1);
    }

    /**
     * @return the owning task's id
     */
    public int getTaskId() {
        return taskId;
    }

}
