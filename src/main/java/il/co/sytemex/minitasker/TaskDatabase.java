/*
 * Keeps the app's tasks in one SQLite database and drives much of their run-time behaviour from
 * it. A task row points at a when_id group of condition rows (when_v1) and a what_id group of
 * action rows (what_v1). Each group row points, through when_item or what_item, at a detail row in
 * a type table named from its when_type or what_type, such as when_time_v1 or what_sms_v1.
 * Condition changes flow through updateConditionState, which moves start_type on condition rows,
 * picks the tasks whose whole condition group now agrees, starts their actions through
 * startTaskServices and writes log lines. Restorable device values are kept as stacks in last_v1,
 * with per-task membership in last_tasks_v1. Undo moves enabled into undo until purgeUndone
 * deletes the rows or restoreUndoneTasks puts them back, and time, calendar and SMS-retry alarms
 * are scheduled from the stored rows.
 */
package il.co.sytemex.minitasker;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;

import il.co.sytemex.minitasker.conditions.CalendarAvailability;
import il.co.sytemex.minitasker.receivers.PhoneReceiver;
import il.co.sytemex.minitasker.services.LauncherIntentService;
import il.co.sytemex.minitasker.ui.BaseActivity;
import il.co.sytemex.minitasker.ui.MainActivity;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One SQLiteOpenHelper serves every table, so all methods share its connection. Methods ask for
 * getReadableDatabase or getWritableDatabase on each call instead of keeping a handle, and several
 * build SQL by inserting a table prefix ("when" or "what") into table and column names, so callers
 * must pass one of the known prefixes.
 */
@SuppressWarnings("UnusedDeclaration")
public class TaskDatabase extends SQLiteOpenHelper {
    /**
     * Raised by one inside synchronized(this) each time startTaskServices starts
     * LauncherIntentService for an action row, so it counts service starts requested through this
     * instance.
     */
    public int pendingStarts = 0;
    /**
     * Shared generator behind randomString, created once in the static block after the schemas are
     * registered.
     */
    private static SecureRandom RANDOM;

    /**
     * Used for string resources, the content resolver, system services and service starts, so
     * methods that format text or schedule alarms need the context this helper was built with.
     */
    private final Context context;

    /**
     * Set on the first call of needsDisplayLanguageUpdate, so later calls on the same instance
     * skip the check and report false.
     */
    boolean languageChecked = false;
    /**
     * TableSchema objects registered in the static block. onCreate runs the toString() of each as
     * SQL, and onUpgrade creates or alters each according to its version compared with the old
     * database version.
     */
    private static final List SCHEMAS = new ArrayList();

    /**
     * Every table the support report dumps when a full report is asked for; importTask also
     * accepts a type table only when its composed name appears here.
     */
    private final static String[] TABLE_NAMES = {
            "tasks_v1", "when_v1", "what_v1", "last_v1", "settings_v1", "stats_v1",
            "log_v1", "states_v1", "last_tasks_v1", "sms_queue_v1",
            "what_message_v1",
            "when_time_v1",
            "what_states_v1",
            "what_media_v1",
            "what_brightness_v1",
            "what_volumecontrol_v1",
            "when_media_v1",
            "when_dock_v1",
            "when_headset_v1",
            "when_charger_v1",
            "when_geofence_v1",
            "when_activity_v1",
            "when_location_v1",
            "when_calendar_v1",
            "when_phone_v1",
            "what_phone_v1",
            "what_navigation_v1",
            "what_launch_v1",
            "what_terminate_v1",
            "when_settings_v1",
            "what_sms_v1",
            "when_battery_v1",
            "when_boot_v1",
            "when_wifi_v1",
            "when_shortcut_v1",
            "when_hdmi_v1",
            "when_bluetooth_v1"
    };

    static {
        // Each addColumn carries a version next to the table's own version. onUpgrade creates the
        // whole table when the table version is above the old database version, and otherwise runs
        // the statements getUpgradeSql returns for the old version, so a column added later must
        // carry the version that introduced it.
        SCHEMAS.add(
                new TableSchema("tasks_v1", 38)
                        .addColumn("task_id", ColumnType.PRIMARY, null, 38)
                        .addColumn("enabled", ColumnType.BOOLEAN, true, 38)
                        .addColumn("selected", ColumnType.BOOLEAN, false, 38)
                        .addColumn("description", ColumnType.TEXT, "", 38)
                        .addColumn("when_id", ColumnType.INTEGER, 0, 38)
                        .addColumn("what_id", ColumnType.INTEGER, 0, 38)
                        .addColumn("start_type", ColumnType.ENUM, TriggerPhase.UNKNOWN.ordinal(), 38)
                        .addColumn("label", ColumnType.TEXT, "", 40)
                        .addColumn("idx", ColumnType.INTEGER, 0, 40)
                        .addColumn("undo", ColumnType.INTEGER, 0, 40)
                        .addColumn("expanded", ColumnType.BOOLEAN, false, 40)
                        .addColumn("last_ran", ColumnType.INTEGER, 0, 40)
                        .addColumn("copy", ColumnType.INTEGER, 0, 40)
                        .addColumn("link_hash", ColumnType.TEXT, "", 45)
        );

        // One row per condition. Rows sharing when_id form a task's condition group, when_item
        // points at the row in when_<when_type>_v1, and start_type holds the phase
        // updateConditionState last gave this condition. undo keeps the enabled state while the
        // row is soft-deleted.
        SCHEMAS.add(
                new TableSchema("when_v1", 38)
                        .addColumn("when_id", ColumnType.INTEGER_KEY, null, 38)
                        .addColumn("when_item", ColumnType.INTEGER, 0, 38)
                        .addColumn("when_type", ColumnType.TEXT, "", 38)
                        .addColumn("enabled", ColumnType.BOOLEAN, true, 38)
                        .addColumn("description", ColumnType.TEXT, "", 38)
                        .addColumn("taskdesc", ColumnType.TEXT, "", 38)
                        .addColumn("running", ColumnType.BOOLEAN, false, 38)
                        .addColumn("start_type", ColumnType.ENUM, TriggerPhase.UNKNOWN.ordinal(), 38)
                        .addColumn("undo", ColumnType.INTEGER, 0, 40)
                        .addColumn("idx", ColumnType.INTEGER, 0, 40)
                        .addColumn("flag", ColumnType.SET, 0, 40)
                        .addColumn("last_ran", ColumnType.INTEGER, 0, 40)
        );

        // One row per action, grouped by what_id like when_v1. start is 1 for actions run when the
        // task starts and 0 for those run when it ends, and restore = 1 marks end actions that put
        // a device value back, which countOtherRestoringActions counts.
        SCHEMAS.add(
                new TableSchema("what_v1", 38)
                        .addColumn("what_id", ColumnType.INTEGER_KEY, null, 38)
                        .addColumn("what_item", ColumnType.INTEGER, 0, 38)
                        .addColumn("what_type", ColumnType.TEXT, "", 38)
                        .addColumn("enabled", ColumnType.BOOLEAN, true, 38)
                        .addColumn("description", ColumnType.TEXT, "", 38)
                        .addColumn("taskdesc", ColumnType.TEXT, "", 38)
                        .addColumn("start_type", ColumnType.ENUM, TriggerPhase.UNKNOWN.ordinal(), 38)
                        .addColumn("start", ColumnType.BOOLEAN, true, 40)
                        .addColumn("restore", ColumnType.BOOLEAN, false, 40)
                        .addColumn("undo", ColumnType.INTEGER, 0, 40)
                        .addColumn("idx", ColumnType.INTEGER, 0, 40)
                        .addColumn("flag", ColumnType.SET, 0, 40)
                        .addColumn("last_ran", ColumnType.INTEGER, 0, 40)
        );

        // One stack per ActionKind, keyed by its ordinal in last_id. value holds the saved value
        // to restore and count the number of tasks holding the stack, kept by recordLastUse,
        // popLastStack and removeFromLastStack.
        SCHEMAS.add(
                new TableSchema("last_v1", 38)
                        .addColumn("last_id", ColumnType.PRIMARY, null, 38)
                        .addColumn("value", ColumnType.INTEGER, 0, 38)
                        .addColumn("count", ColumnType.INTEGER, 1, 38)
        );

        // Key/value settings with no unique constraint on key, so saveSetting updates first and
        // inserts only when nothing matched, which keeps one row per key.
        SCHEMAS.add(
                new TableSchema("settings_v1", 38)
                        .addColumn("key", ColumnType.TEXT, "", 38)
                        .addColumn("value", ColumnType.TEXT, "", 38)
        );

        // Rows here are deleted by resetRunningState together with the running state of all
        // entities.
        SCHEMAS.add(
                new TableSchema("stats_v1", 38)
                        .addColumn("kind", ColumnType.INTEGER, 0, 38)
                        .addColumn("value", ColumnType.INTEGER, 0, 38)
        );

        // Execution log shown by queryLog in timestamp order, written by appendLog and emptied by
        // clearLog.
        SCHEMAS.add(
                new TableSchema("log_v1", 40)
                        .addColumn("timestamp", ColumnType.INTEGER, 0, 40)
                        .addColumn("entity", ColumnType.TEXT, "", 40)
                        .addColumn("content", ColumnType.TEXT, "", 40)
        );

        SCHEMAS.add(
                new TableSchema("states_v1", 40)
                        .addColumn("device", ColumnType.TEXT, "", 40)
                        .addColumn("state", ColumnType.INTEGER, 0, 40)
        );

        // Membership pairs recording which task pushed onto which last_v1 stack. recordLastUse
        // inserts a pair at most once per stack and task, while popLastStack, removeFromLastStack
        // and undoSelectedTasks delete them.
        SCHEMAS.add(
                new TableSchema("last_tasks_v1", 44)
                        .addColumn("last_id", ColumnType.INTEGER_KEY, 0, 44)
                        .addColumn("task_id", ColumnType.INTEGER_KEY, 0, 44)
        );

        // Outgoing SMS messages with per-part accounting. queueSms inserts a row, and
        // recordSmsResult counts sent and failed parts, schedules a resend or deletes the row once
        // all parts have reported.
        SCHEMAS.add(
                new TableSchema("sms_queue_v1", 47)
                        .addColumn("queue_id", ColumnType.PRIMARY, 0, 47)
                        .addColumn("target", ColumnType.TEXT, "", 47)
                        .addColumn("message", ColumnType.TEXT, "", 47)
                        .addColumn("parts", ColumnType.INTEGER, 0, 47)
                        .addColumn("sent", ColumnType.INTEGER, 0, 47)
                        .addColumn("failed", ColumnType.INTEGER, 0, 47)
                        .addColumn("attempt", ColumnType.INTEGER, 0, 47)
                        .addColumn("decay", ColumnType.INTEGER, 0, 47)
        );

        // Initialised last in the static block; randomString reads it.
        RANDOM = new SecureRandom();
    }

    /**
     * Version 49 here must match the INSTALL_VERSION onCreate writes and the last case of
     * onUpgrade; a higher number makes SQLiteOpenHelper call onUpgrade with the old version on the
     * next open.
     */
    public TaskDatabase(Context context, String dbfile) {
        super(context, dbfile, null, 49);
        this.context = context;
    }

    /**
     * Generates a random alphanumeric string, used for task link hashes.
     *
     * @param length length of the random string
     * @return the generated string
     */
    public static String randomString(int length) {
        // One random character per requested position, so a length of 0 returns an empty string.
        char[] arr = new char[length];

        for (int i = 0; i < arr.length; i++) {
            // 62 choices cover 10 digits, 26 lowercase and 26 uppercase letters.
            int c = RANDOM.nextInt(62);
            // The three ranges map onto ASCII: 0-9 plus 48 gives '0'-'9', 10-35 plus 87 gives
            // 'a'-'z', and 36-61 plus 29 gives 'A'-'Z'. For example c = 10 becomes 'a' (97) and c
            // = 61 becomes 'Z' (90).
            if (c < 10) arr[i] = (char) (c + 48);
            else if (c < 36) arr[i] = (char) (c + 87);
            else arr[i] = (char) (c + 29);
        }
        return new String(arr);
    }

    /**
     * Copies a column of any type from one cursor to a ContentValues object.
     *
     * @param cursor source cursor
     * @param idx column index
     * @param values target object
     */
    public static void copyColumn(Cursor cursor, int idx, ContentValues values) {
        // The value goes in under the cursor's column name, so a row read with SELECT * keeps the
        // table's column names, which copyTask relies on when it reinserts the copy into the same
        // table.
        String columnName = cursor.getColumnName(idx);

        // The value's storage class in this row chooses the getter. Integers are read with getInt,
        // and a NULL stays NULL in the copy, unlike readRow, which turns NULL into 0.
        switch (cursor.getType(idx)) {
            case Cursor.FIELD_TYPE_BLOB:
                values.put(columnName, cursor.getBlob(idx));
                break;
            case Cursor.FIELD_TYPE_FLOAT:
                values.put(columnName, cursor.getFloat(idx));
                break;
            case Cursor.FIELD_TYPE_INTEGER:
                values.put(columnName, cursor.getInt(idx));
                break;
            case Cursor.FIELD_TYPE_NULL:
                values.putNull(columnName);
                break;
            case Cursor.FIELD_TYPE_STRING:
                values.put(columnName, cursor.getString(idx));
                break;
        }
    }

    /**
     * Counts the other tasks that have started with end actions restoring the same state
     * entity as the given kind.
     *
     * @param db database to use
     * @param actionKind type of state entity
     * @param taskId current task ID, excluded from the count
     * @return number of other tasks that restore the same entity
     */

    public int countOtherRestoringActions(SQLiteDatabase db, ActionKind actionKind, int taskId) {
        // The query is built in two halves: a kind-specific join and filter chosen by the switch
        // below, then the shared task filter appended inside the try.
        String query;

        // Volume kinds join what_volumecontrol_v1 and count rows whose ignore bit for the kind is
        // clear. With ignore = 3 (bits 1 and 2), the row is skipped for media (3 & 1 = 1) and
        // alarm (3 & 2 = 2) but counted for notification (3 & 4 = 0).
        switch (actionKind) {
            case VOLUME_RING_VOLUME:
            case VOLUME_RING_MODE:
            case VOLUME_ALARM_VOLUME:
            case VOLUME_MEDIA_VOLUME:
            case VOLUME_NOTIFICATION:
                query = "SELECT COUNT(*) FROM tasks_v1 AS t, what_v1 AS w, what_volumecontrol_v1 AS z " +
                        "WHERE w.what_item = z.what_id AND w.what_type = 'volumecontrol' AND " +
                        "(z.ignore & ";
                switch (actionKind) {
                    case VOLUME_MEDIA_VOLUME:
                        query += "1";
                        break;
                    case VOLUME_ALARM_VOLUME:
                        query += "2";
                        break;
                    case VOLUME_RING_MODE:
                    // Ring mode and ring volume test the same bit, 8, so one ignore setting covers
                    // both kinds.
                    case VOLUME_RING_VOLUME:
                        query += "8";
                        break;
                    case VOLUME_NOTIFICATION:
                        query += "4";
                        break;
                }
                query += ") == 0";
                break;
            // Brightness needs no type-table join; any what_v1 row of type brightness that passes
            // the shared task filter is counted.
            case BRIGHTNESS:
                query = "SELECT COUNT(*) FROM tasks_v1 AS t, what_v1 AS w WHERE w.what_type = 'brightness'";
                break;
            // Every other kind is matched by device name in what_states_v1. The inner switch
            // supplies the name, so a kind without a case there compares the device with an empty
            // string.
            default:
                query = "SELECT COUNT(*) FROM tasks_v1 AS t, what_v1 AS w, what_states_v1 AS z WHERE w.what_item = z.what_id" +
                        " AND w.what_type = 'states' AND z.device = '";
                switch (actionKind) {
                    case AIRPLANE:
                        query += "airplane";
                        break;
                    case WIFI_AP:
                        query += "wifiap";
                        break;
                    case USB_AP:
                        query += "usbap";
                        break;
                    case BLUETOOTH:
                        query += "bluetooth";
                        break;
                    case GPS:
                        query += "gps";
                        break;
                    case MOBILE:
                        query += "mobile";
                        break;
                    case NFC:
                        query += "nfc";
                        break;
                    case ORIENTATION:
                        query += "orientation";
                        break;
                    case WIFI:
                        query += "wifi";
                        break;
                    case SCANNING:
                        query += "scanning";
                        break;
                    case SYNC:
                        query += "sync";
                        break;
                }
                query += "'";
                break;
        }

        int count = 0;
        Cursor countCursor = null;

        // Ring mode can also be held by phone actions with an empty target, so their restoring end
        // actions in other started tasks are counted first and added to the main count. The
        // upgrade from version 39 keeps phone restore copies under the same empty-target rule.
        if (actionKind == ActionKind.VOLUME_RING_MODE) {
            countCursor = db.rawQuery("SELECT COUNT(*) FROM tasks_v1 AS t, what_v1 AS w, what_phone_v1 AS z" +
                    " WHERE w.what_item = z.what_id AND w.what_type = 'phone' AND z.target = ''  AND " +
                    "t.what_id = w.what_id AND w.restore = 1 AND t.task_id != ? AND t.start_type = " + TriggerPhase.START_WITH_END.ordinal(),
                    new String[]{taskId + ""});
        }

        try {
            // The phone cursor is closed here because countCursor is about to be reused for the
            // main query; the finally block closes only the last cursor held.
            if (countCursor != null && countCursor.moveToFirst()) {
                count += countCursor.getInt(0);
                countCursor.close();
            }
            // The shared tail limits both halves to restoring copies (restore = 1) that belong to
            // other tasks (task_id != taskId) whose task start_type is START_WITH_END, so only
            // tasks in their started phase are counted.
            query += " AND t.what_id = w.what_id AND w.restore = 1 AND t.task_id != ? AND " +
                    "t.start_type = " + TriggerPhase.START_WITH_END.ordinal();
            Log.i("tasks.example", "SQL: " + query);
            countCursor = db.rawQuery(query, new String[]{taskId + ""});
            // COUNT(*) returns one row even when nothing matches, so the count of the main query
            // is added below.
            if (!countCursor.moveToFirst()) return 0;
            count += countCursor.getInt(0);

        } finally {
            if (countCursor != null) {
                countCursor.close();
            }
        }
        return count;
    }

    /**
     * Returns the row ID of the task's "phone" entity in the given table (when or what).
     * @param taskId task ID
     * @param table table prefix
     * @return row ID of the entity, or zero if none.
     */

    public long getPhoneRowId(int taskId, String table) {
        // table is "when" or "what" and is inserted into both table and column names. The result
        // is the rowid of the group row in when_v1 or what_v1, not of the row in the phone type
        // table, and only the first match is returned.
        SQLiteDatabase db = getReadableDatabase();
        assert db != null;

        Cursor c = null;
        try {
            // With table = "what" this joins what_v1 on t.what_id = w.what_id and keeps rows whose
            // what_type is 'phone'.
            c = db.rawQuery("SELECT w.rowid FROM tasks_v1 AS t, " + table + "_v1 AS w WHERE " +
                    "t.task_id = ? AND t." + table + "_id = w." + table + "_id AND w." + table + "_type = 'phone'",
                    new String[]{Integer.toString(taskId)});
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        } finally {
            if (c != null) c.close();
        }
        return 0;
    }

    /**
     * Saves an item row and links it to its group ID, taking the group ID from the task
     * or from the row itself when not given.
     *
     * @param rowId item rowid
     * @param groupId group ID (<table>_id)
     * @param taskId task ID
     * @param table table (when or what)
     * @param values we will work with these values
     * @return actual row ID of the saved item.
     */
    public long saveConditionItem(long rowId, int groupId, int taskId, String table, ContentValues values) {
        // The group id is taken, in order, from the argument, from the task's link, from the row's
        // own rowid, and finally from the rowid of a freshly inserted row. A task or row that has
        // no group yet ends up with the first saved row's rowid as its group id.
        SQLiteDatabase db = getWritableDatabase();
        assert db != null;

        Cursor c = null;
        try {
            // Only asked when no group id was passed. A task whose <table>_id is still 0, as
            // createTask leaves it, gives 0 again and falls through to the next source.
            if (groupId == 0 && taskId != 0) {
                c = db.query("tasks_v1", new String[]{table + "_id"}, "task_id = ?", new String[]{Integer.toString(taskId)}, null, null, null);
                if (c.moveToNext()) {
                    groupId = c.getInt(0);
                    values.put(table + "_id", groupId);
                }
            }

        } finally {
            if (c != null) c.close();
        }

        // An existing row with no group becomes the head of its own group, so its rowid and its
        // <table>_id are the same number.
        if (groupId == 0 && rowId != 0) {
            groupId = (int) rowId;
            values.put(table + "_id", groupId);
        }

        // saveRow updates when rowId matches a row and otherwise inserts, so realRowId can differ
        // from rowId, and it is 0 when nothing was saved.
        long realRowId = saveRow(rowId, table, values);

        // For a new group the inserted row's rowid becomes its group id, the same convention
        // importTask and copyTask use. An insert that gets rowid 17 sets <table>_id = 17, and
        // later items of the group pass 17 as groupId.
        if (groupId == 0 && realRowId != 0) {
            values.put(table + "_id", (int) realRowId);
            // The whole values object is written again here, not just the new id, so any fields it
            // holds are saved a second time.
            db.update(table + "_v1", values, "rowid = ?", new String[]{Long.toString(realRowId)});
        }

        return realRowId;
    }

    /**
     * Saves any row in any table and returns its row ID.
     *
     * @param rowId item rowid
     * @param table table (phone, screen, etc)
     * @param values we will work with these values
     * @return actual row ID of the saved item.
     */
    public long saveRow(long rowId, String table, ContentValues values) {
        // A non-zero rowId is treated as an update, but if no row matched, for example because it
        // was deleted, the values are inserted as a new row instead. The method returns 0 when
        // neither path saved anything.
        SQLiteDatabase db = getWritableDatabase();
        assert db != null;

        if (rowId != 0) {
            db.update(table + "_v1", values, "rowid = ?", new String[]{Long.toString(rowId)});
            // changes() must be read straight after the update, before any other write on this
            // connection, or it reports that write instead.
            if (_changes(db) == 0)
                rowId = 0;
        }

        if (rowId == 0) {
            try {
                // insert returns the new row id, or -1 for a failed row instead of throwing.
                rowId = Math.max(db.insert(table + "_v1", null, values), 0);
            } catch (SQLiteConstraintException ex) {
                rowId = 0; // Constraint violated, nothing saved
            }
        }

        return rowId;
    }

    /**
     * SQLite's changes() gives the number of rows affected by the most recent INSERT, UPDATE or
     * DELETE on this connection. It counts rows matched by an UPDATE even when their values stay
     * the same.
     */
    long _changes(SQLiteDatabase db) {
        return DatabaseUtils.longForQuery(db, "SELECT CHANGES()", null);
    }

    /**
     * Pops a value from a specific stack inside the database, once a deactivation task runs. This
     * is the core of the restore functionality.
     *
     * @param actionKind type of state entity
     * @param taskId current task ID
     * @return value to put
     * @throws DbException if nothing was pushed, the query returned no result or other tasks still hold the entity
     */
    @SuppressWarnings("all")
    public long popLastStack(ActionKind actionKind, int taskId) throws DbException {
        // Runs in a fixed order: delete this task's membership, read the stack, recount the
        // holders from live data, store that count, and only then decide whether the saved value
        // may be restored.
        SQLiteDatabase db = getWritableDatabase();
        assert db != null;

        Cursor c = null;
        try {
            // Deleting the pair proves this task pushed onto the stack through recordLastUse. No
            // deleted row means it never did or has already popped, which is NO_CORRESPONDING_PUT.
            // The pair stays deleted even when a later step throws.
            db.delete("last_tasks_v1", "last_id = ? AND task_id = ?", new String[]{Integer.toString(actionKind.ordinal()), Integer.toString(taskId)});

            if (0 == _changes(db)) {
                DbException e = new DbException();
                e.reason = FailureReason.NO_CORRESPONDING_PUT;
                throw e;
            }
            // One row per kind is expected; ordering by count DESC makes the most-held row win if
            // there are several.
            c = db.query("last_v1", new String[]{ "value", "count" }, "last_id = ?", new String[]{Integer.toString(actionKind.ordinal())}, null, null, "count DESC");

            // A membership without a stack row ends as SQL_NO_RESULT.
            if (!c.moveToNext()) {
                DbException e = new DbException();
                e.reason = FailureReason.SQL_NO_RESULT;
                throw e;
            }

            long result = c.getLong(0);
            // The stored count is not trusted; the number of other started tasks that restore the
            // same entity is recomputed from the task and action tables.
            int realCount = countOtherRestoringActions(db, actionKind, taskId);

            Log.d("tasks.example", "LastStack count: " + c.getLong(1) + "; smart count: " + realCount);

            // A positive stored count is replaced with the recomputed one. With stored 3 and
            // realCount 1, count becomes 1 and NOT_LAST_LAST_ITEM is thrown; with stored 1 and
            // realCount 0, count becomes 0 and the value is returned.
            if (c.getLong(1) > 0) {
                // An UPDATE issued through rawQuery takes effect when the cursor is moved, which
                // is why moveToFirst follows before close.
                Cursor u = db.rawQuery("UPDATE last_v1 SET count = ? WHERE last_id = ? ", new String[]{ realCount + "", actionKind.ordinal() + "" });
                u.moveToFirst();
                u.close();
            }

            // Other started tasks still rely on the entity staying changed, so this task must not
            // restore it yet.
            if (realCount > 0) {
                DbException e = new DbException();
                e.reason = FailureReason.NOT_LAST_LAST_ITEM;
                throw e;
            }

            // This is the value the first recordLastUse stored when the stack was empty, so
            // restoring it brings back the state from before any task changed it.
            return result;

        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * sent, failed, attempt and decay take their schema defaults. The returned id is read through
     * last_insert_rowid, and recordSmsResult later matches it against queue_id.
     */
    public long queueSms(String target, String body, int parts) {
        SQLiteDatabase db = getWritableDatabase();
        assert db != null;

        ContentValues values = new ContentValues();
        values.put("target", target);
        values.put("message", body);
        values.put("parts", parts);

        db.insert("sms_queue_v1", null, values);
        return lastInsertRowId(db);
    }

    /**
     * Reads any row in any table and returns its values as a ContentValues object.
     *
     * @param rowId item rowid
     * @param table table (phone, screen, etc)
     * @return SQLite column values of the row.
     */

    public ContentValues readRow(long rowId, String table) {
        // Returns null when rowId is 0 or no row matches. NULL columns come back as the integer 0
        // rather than null, unlike copyColumn, and integer columns are read as int.
        ContentValues values = null;

        SQLiteDatabase db = getReadableDatabase();
        assert db != null;

        if (rowId != 0) {
            Cursor c = null;
            try {
                // table is a prefix such as "phone" or "screen", so "_v1" is appended; SELECT *
                // returns every declared column of the row.
                c = db.rawQuery("SELECT * FROM " + table + "_v1 WHERE rowid = ? LIMIT 1",
                        new String[]{Long.toString(rowId)});
                if (c.moveToNext()) {
                    values = new ContentValues();
                    for (int i = 0; i < c.getColumnCount(); i++ ) {
                        switch (c.getType(i)) {
                            case Cursor.FIELD_TYPE_BLOB:
                                values.put(c.getColumnName(i), c.getBlob(i));
                                break;
                            case Cursor.FIELD_TYPE_FLOAT:
                                values.put(c.getColumnName(i), c.getFloat(i));
                                break;
                            case Cursor.FIELD_TYPE_INTEGER:
                                values.put(c.getColumnName(i), c.getInt(i));
                                break;
                            case Cursor.FIELD_TYPE_STRING:
                                values.put(c.getColumnName(i), c.getString(i));
                                break;
                            case Cursor.FIELD_TYPE_NULL:
                                values.put(c.getColumnName(i), 0);
                                break;
                        }
                    }
                }
            } finally {
                if (c != null) c.close();
            }
        }
        return values;
    }

    /**
     * Returns the start actions, end actions and conditions of a task, separated by placeholder
     * rows of kinds 0, 2, 4 and 6, ordered by kind and index.
     *
     * @param what_id this is how we filter by action
     * @param when_id condition group ID used to filter the conditions
     * @return cursor of stack items
     */
    public Cursor queryStackItems(int what_id, int when_id) {
        // Marker rows of kinds 0, 2, 4 and 6 carry zeros or NULLs and bracket three sections:
        // start actions (kind 1), end actions (kind 3) and conditions (kind 5). A task with two
        // start actions, one end action and one condition gives kinds 0,1,1,2,3,4,5,6. Rows with
        // undo set are left out.
        SQLiteDatabase db = getReadableDatabase();
        assert db != null;

        // Arguments bind in placeholder order: what_id for the start section, what_id again for
        // the end section, then when_id. UNION drops duplicate rows, but each real row carries its
        // own rowid, so none are merged.
        return db.rawQuery(
                "SELECT 0 AS kind, 0 AS entity_id, 0 AS eid, 0 AS entity_type, 0 AS enabled, '' AS description, 0 AS idx, 0 AS flag " +
                        "UNION SELECT 1, what_id, rowid, what_type, enabled, description, idx, flag FROM what_v1 WHERE what_id = ? AND start = 1 AND undo = 0 " +
                        "UNION SELECT 2, NULL, NULL, NULL, NULL, NULL, NULL, NULL " +
                        "UNION SELECT 3, what_id, rowid, what_type, enabled, description, idx, flag FROM what_v1 WHERE what_id = ? AND start = 0 AND undo = 0 " +
                        "UNION SELECT 4, NULL, NULL, NULL, NULL, NULL, NULL, NULL " +
                        "UNION SELECT 5, when_id, rowid, when_type, enabled, description, idx, flag FROM when_v1 WHERE when_id = ? AND undo = 0 " +
                        "UNION SELECT 6, NULL, NULL, NULL, NULL, NULL, NULL, NULL " +
                        "ORDER BY kind, idx",
                new String[]{ what_id +"", what_id +"", when_id + "" });
    }

    /**
     * This function builds a task description. If provided with an extra WHEN and WHAT ID,
     * it uses these instead of the task's own links.
     *
     * @param task_id master task ID
     * @param when_override master Condition ID
     * @param what_override master Actions ID
     * @return human readable description of the task
     */
    public String buildTaskDescription(int task_id, int when_override, int what_override) {
        // Returns an empty string when the task does not exist. Otherwise it folds the taskdesc
        // pieces of start actions, end actions and conditions, each in idx order and without
        // undone rows, into the localized task_desc_* templates.
        SQLiteDatabase db = getReadableDatabase();
        assert db != null;

        Cursor c = null;
        try {
            c = db.query("tasks_v1", new String[]{"when_id", "what_id", "label"}, "task_id = ?", new String[]{Integer.toString(task_id)}, null, null, null);
            if (!c.moveToFirst()) return "";

            // An override lets a caller describe the task against another group; zero keeps the
            // task's own link.
            String when_id;
            if (when_override != 0) {
                when_id = Integer.toString(when_override);
            } else {
                when_id = c.getString(0);
            }

            String what_id;
            if (what_override != 0) {
                what_id = Integer.toString(what_override);
            } else {
                what_id = c.getString(1);
            }

            String label = c.getString(2);
            // The label is wrapped in its formatter only when present, so a task without a label
            // passes an empty string to the final template.
            if (label == null || label.isEmpty()) label = "";
            else {
                label = context.getString(R.string.task_desc_label_formatter, label);
            }

            c.close();

            String result;
            // Pieces are folded as they are read: the first is taken as is, middle ones go through
            // the joiner and the last through the "last" template. Pieces A, B, C give
            // last(joiner(A, B), C); two pieces A, B give last(A, B).
            c = db.query("what_v1", new String[]{"taskdesc"}, "what_id = ? AND start = 1 AND undo = 0", new String[]{what_id}, null, null, "idx");
            result = "";
            while (c.moveToNext()) {
                if (c.isFirst()) result = c.getString(0);
                else if (!c.isLast()) result = context.getString(R.string.task_desc_action_joiner, result, c.getString(0));
                else result = context.getString(R.string.task_desc_action_last, result, c.getString(0));
            }
            c.close();

            String endDescription;
            // End actions are folded the same way, giving an empty string when the task has none.
            c = db.query("what_v1", new String[]{"taskdesc"}, "what_id = ? AND start = 0 AND undo = 0", new String[]{what_id}, null, null, "idx");
            endDescription = "";
            while (c.moveToNext()) {
                if (c.isFirst()) endDescription = c.getString(0);
                else if (!c.isLast()) endDescription = context.getString(R.string.task_desc_action_joiner, endDescription, c.getString(0));
                else endDescription = context.getString(R.string.task_desc_action_last, endDescription, c.getString(0));
            }
            c.close();

            String whenDesc;
            // Conditions use their own joiner and last templates. This cursor stays open until the
            // finally block.
            c = db.query("when_v1", new String[]{"taskdesc"}, "when_id = ? AND undo = 0", new String[]{when_id}, null, null, "idx");
            whenDesc = "";
            while (c.moveToNext()) {
                if (c.isFirst()) whenDesc = c.getString(0);
                else if (!c.isLast()) whenDesc = context.getString(R.string.task_desc_condition_joiner, whenDesc, c.getString(0));
                else whenDesc = context.getString(R.string.task_desc_condition_last, whenDesc, c.getString(0));
            }

            // The template is chosen by whether any end action exists, so a task without end
            // actions is described without that clause.
            if (endDescription == null || endDescription.isEmpty())
                result = context.getString(R.string.task_desc_no_end, label, result, whenDesc);
            else
                result = context.getString(R.string.task_desc_with_end, label, result, whenDesc, endDescription);

            // charAt(0) needs the formatted text to be non-empty; only the first character is
            // upper-cased and the rest is kept as formatted.
            result = Character.toUpperCase(result.charAt(0)) + result.substring(1);
            return result;

        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Returns null both when no row has this rowid and when the column holds NULL.
     */
    public String getStringColumn(String table, long rowId, String column) {
        Cursor c = null;
        SQLiteDatabase db = getReadableDatabase();
        assert db != null;

        try {
            c = db.query(table + "_v1", new String[]{column}, "rowid = ?", new String[]{Long.toString(rowId)}, null, null, null);
            if (c.moveToNext()) return c.getString(0);
            return null;
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Generates a JSON report with device information and, optionally, the contents of all
     * tables.
     *
     * @param complaint text to be explained about the crash/complaint
     * @param email user email address
     * @param fullreport unless null or "no", all table contents are included
     * @return JSON report, or null on failure.
     */
    public JSONObject buildSupportReport(String complaint, String email, String fullreport) {
        // The device and complaint fields are always filled; table contents are added only on
        // request. A missing package entry or a JSON failure returns null instead of a partial
        // report.
        SQLiteDatabase db = getReadableDatabase();
        assert db != null;

        JSONObject result = new JSONObject();

        Cursor c = null;
        // The single string "rowid, *" is emitted as one column expression, so each query reads
        // SELECT rowid, * and every dumped row starts with its rowid.
        String cols[] = {"rowid, *"};
        try {

            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            int version = pInfo.versionCode;
            // ANDROID_ID is the value onCreate stored, or that the upgrade from version 33 put
            // back, not a fresh read from the system.
            String android_id = getSetting("ANDROID_ID", "");

            result.put("version", version);
            result.put("android_id", android_id);
            result.put("sdk", Build.VERSION.SDK_INT);
            result.put("model", Build.MODEL);
            result.put("product", Build.PRODUCT);
            result.put("product_id", Build.ID);
            result.put("device", Build.DEVICE);
            result.put("hardware", Build.HARDWARE);
            result.put("manufacturer", Build.MANUFACTURER);
            result.put("complaint", complaint);
            result.put("email", email);

            // Any value other than null or "no" includes the tables.
            if (fullreport != null && !fullreport.equals("no")) {
                for (String table : TABLE_NAMES) {
                    c = db.query(table, cols, null, null, null, null, null);

                    if (c == null) continue;

                    // Each table becomes an object with its name, its column names joined by
                    // commas, and its rows as arrays in that column order. An empty table gets the
                    // name only.
                    JSONObject tableWrapper = new JSONObject();
                    tableWrapper.put("name", table);
                    if (c.moveToFirst()) {
                        tableWrapper.put("columns", TextUtils.join(",", c.getColumnNames()));
                        JSONArray results = new JSONArray();
                        do {
                            JSONArray entry = new JSONArray();
                            for (int i = 0; i < c.getColumnCount(); i++) {
                                switch (c.getType(i)) {
                                    case Cursor.FIELD_TYPE_BLOB:
                                        entry.put(c.getBlob(i));
                                        break;
                                    case Cursor.FIELD_TYPE_FLOAT:
                                        entry.put(c.getFloat(i));
                                        break;
                                    case Cursor.FIELD_TYPE_INTEGER:
                                        entry.put(c.getInt(i));
                                        break;
                                    case Cursor.FIELD_TYPE_NULL:
                                        // NULL is put as an explicit entry so later values stay
                                        // aligned with the column list.
                                        entry.put((Object) null);
                                        break;
                                    case Cursor.FIELD_TYPE_STRING:
                                        entry.put(c.getString(i));
                                        break;
                                }
                            }
                            results.put(entry);
                        } while (c.moveToNext());
                        tableWrapper.put("results", results);
                    }
                    result.put("table_" + table, tableWrapper);
                    c.close();
                }
            }

        } catch (PackageManager.NameNotFoundException e) {
            return null;
        } catch (JSONException e) {
            return null;
        } finally {
            if (c != null) c.close();
        }
        return result;
    }

    /**
     * Deletes all orphan IDs.
     */
    public void cleanupOrphans() {
        // The four deletes run in order inside one transaction. A task whose condition rows are
        // gone is removed first, and its action rows then have no task left and go in the last
        // delete of the same pass.
        SQLiteDatabase db = getWritableDatabase();
        assert db != null;

        db.beginTransaction();
        try {
            db.delete("tasks_v1", "when_id NOT IN (SELECT when_id FROM when_v1)", new String[] { });
            db.delete("tasks_v1", "what_id NOT IN (SELECT what_id FROM what_v1)", new String[] { });
            db.delete("when_v1", "when_id NOT IN (SELECT when_id FROM tasks_v1)", new String[]{});
            db.delete("what_v1", "what_id NOT IN (SELECT what_id FROM tasks_v1)", new String[]{});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Toggles the task's selection state.
     *
     * @param task_id internal ID of the task.
     * @param selected the selection state that we want to impose
     */
    public void setTaskSelected(int task_id, boolean selected) {
        // The boolean is stored as 1 or 0; no other column changes.
        SQLiteDatabase db = getWritableDatabase();
        assert db != null;

        ContentValues values = new ContentValues();
        values.put("selected", selected);

        db.update("tasks_v1", values, "task_id = ?", new String[]{Integer.toString(task_id)});
    }

    /**
     * Toggles the task's enabled state. When disabling a started task with deactivateTimeTask
     * set, its end actions are run.
     *
     * @param task_id internal ID of the task
     * @param enabled the enabled state that we want to impose
     */
    public void setTaskEnabled(final int task_id, boolean enabled, boolean deactivateTimeTask) {
        // Disabling with deactivateTimeTask also marks the task's phase as END and, if the task
        // was started, runs its end actions before the enabled flag is cleared.
        Cursor c = null;
        SQLiteDatabase db = getWritableDatabase();
        assert db != null;

        ContentValues values = new ContentValues();

        // startTaskServices only sees actions of tasks with enabled = 1, so it has to run before
        // the update below turns the task off.
        if (!enabled && deactivateTimeTask) {
            values.put("start_type", TriggerPhase.END.ordinal());
            try {
                c = db.rawQuery("SELECT t.task_id FROM tasks_v1 AS t WHERE t.task_id = ? AND t.start_type IN (?, ?)",
                        new String[] { task_id + "", "" + TriggerPhase.START_WITH_END.ordinal(), "" + TriggerPhase.START_ONLY.ordinal() });

                // Only a task in START_WITH_END or START_ONLY counts as started; any other phase
                // gets no end run.
                if (c.moveToFirst()) startTaskServices(task_id, false);

            } finally {
                if (c != null) c.close();
            }
        }

        values.put("enabled", enabled);

        // One update writes enabled together with start_type, when that was added above.
        db.update("tasks_v1", values, "task_id = ?", new String[]{ task_id + "" });
        // A disabled task gives up its places on the last stacks through removeFromLastStack.
        if (!enabled) removeFromLastStack(task_id);

        // A query on the app's background provider at the on_boot/run path is issued for its
        // effect there; the returned cursor is not read.
        Uri uri = Uri.withAppendedPath(Uri.parse("content://il.co.sytemex.minitasker.backgroundprovider"), "/on_boot/run");
        if (uri != null) context.getContentResolver().query(uri, null, null, null, null);

        // The visible task list picks up the new state through refreshMainActivity.
        refreshMainActivity();
    }

    /**
     * Posts a refresh of the main list when MainActivity is in front.
     */
    public void refreshMainActivity() {
        // Refreshes only when the current activity's class is exactly MainActivity, and the
        // refresh is posted to the UI thread. A ClassCastException, for example from an
        // application object of another type, is ignored, so no refresh happens.
        try {
            MiniTaskerApp app = (MiniTaskerApp) context.getApplicationContext();
            if (app != null) {
                BaseActivity activity = (BaseActivity) app.getCurrentActivity();
                if (activity != null && activity.getClass() == MainActivity.class) {
                    activity.runOnUiThread(new RefreshRunnable(this, (MainActivity) activity));
                }
            }
        } catch (ClassCastException ex) {
            // ignore
        }
    }

    /**
     * Records the result of sending one SMS part. Once all parts are done, a failed message is
     * scheduled for resending, up to 10 attempts, otherwise it is removed from the queue.
     *
     * @param rowId ID to manipulate
     * @param success whether the last operation was a success
     */
    public void recordSmsResult(long rowId, boolean success) {
        // Each call accounts for one SMS part. The row is rewritten with the new counts, reset for
        // a retry, or deleted once every part has reported.
        SQLiteDatabase db = getWritableDatabase();
        assert db != null;

        Cursor c = null;
        try {
            c = db.query("sms_queue_v1", new String[] { "target", "message", "parts", "sent", "failed", "attempt" }, "queue_id = ?", new String[]{"" + rowId}, null, null, null);

            // An unknown queue_id is ignored without any change.
            if (c == null) return;
            if (!c.moveToFirst()) return;

            int sent = c.getInt(c.getColumnIndexOrThrow("sent"));
            int failed = c.getInt(c.getColumnIndexOrThrow("failed"));
            int parts = c.getInt(c.getColumnIndexOrThrow("parts"));
            int attempt = c.getInt(c.getColumnIndexOrThrow("attempt"));

            ContentValues values = new ContentValues();

            // Each call counts exactly one part, as sent or as failed.
            if (success) sent++;
            else failed++;

            // Parts 3 with sent 2 and failed 0: a failure gives failed 1 and sum 3, so the attempt
            // ends; with attempt below 10 the counts reset, attempt rises by one and a resend is
            // scheduled 30 seconds later.
            if (sent + failed == parts) {
                // A finished attempt with no failures, or one reached after 10 retries, deletes
                // the queue row instead of retrying.
                if (failed > 0 && attempt < 10) {
                    values.put("attempt", attempt + 1);
                    values.put("sent", 0);
                    values.put("failed", 0);

                    // The resend is a broadcast to PhoneReceiver with type "sms" and the queue id,
                    // target and message read from this row.
                    AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                    Intent intent = new Intent(context, PhoneReceiver.class);
                    intent.putExtra("type", "sms");
                    intent.putExtra("queue_id", rowId);
                    intent.putExtra("target", c.getString(c.getColumnIndexOrThrow("target")));
                    intent.putExtra("message", c.getString(c.getColumnIndexOrThrow("message")));
                    Calendar nextAlarm = Calendar.getInstance();
                    nextAlarm.add(Calendar.SECOND, 30);

                    // The request code runs from 1080 to 1089 by the last decimal digit of rowId;
                    // rowId 23 gives 1083. FLAG_CANCEL_CURRENT replaces any pending broadcast with
                    // the same code and intent.
                    int requestCode = (int)(1080 + rowId % 10);
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                    alarmManager.set(AlarmManager.RTC_WAKEUP, nextAlarm.getTimeInMillis(), pendingIntent);
                    Log.w("tasks.example", "schedule sms resend in 30 seconds");
                } else {
                    db.delete("sms_queue_v1", "queue_id = ?", new String[]{ rowId + "" });
                    return;
                }
            } else if (success) {
                values.put("sent", sent);
            } else {
                values.put("failed", failed);
            }

            db.update("sms_queue_v1", values, "queue_id = ?", new String[]{rowId + ""});

        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Appends to filter one bracketed OR term per enabled calendar condition of an enabled task,
     * and adds the bound values to params in placeholder order. With no such condition, filter
     * ends as "()", length 2, which scheduleCalendarAlarm treats as nothing to schedule.
     */
    public void appendCalendarFilter(SQLiteDatabase db, StringBuilder filter, List<String> params) {
        Cursor c = null;
        try {
            // The opening bracket matters for the separator test below: while the length is still
            // 1 no term has been written, so the first term needs no " OR ".
            filter.append("(");

            c = db.rawQuery("SELECT w.when_id, title, available, desc, identifier, location "
                    + "FROM when_calendar_v1 AS c,when_v1 AS w, tasks_v1 AS t "
                    + "WHERE t.when_id = w.when_id AND w.when_type = 'calendar' AND "
                    + "w.when_item = c.rowid AND t.enabled = 1 AND w.enabled = 1 AND c.enabled = 1", new String[]{});

            while (c.moveToNext()) {
                // Two conditions, the first with a title, build ((calendar_id = ?) AND (title LIKE
                // ?)) OR ((calendar_id = ?)) once the closing bracket is added at the end.
                if (filter.length() > 1) filter.append(") OR (");

                filter.append("(");
                filter
                        .append(CalendarContract.Events.CALENDAR_ID)
                        .append(" = ?)");
                // The identifier column supplies the calendar id compared with Events.CALENDAR_ID.
                params.add(c.getString(4));

                String title = c.getString(1);
                String desc = c.getString(3);
                String location = c.getString(5);
                // available is stored as a CalendarAvailability ordinal.
                CalendarAvailability availability = CalendarAvailability.values()[c.getInt(2)];

                assert title != null && desc != null && location != null;

                // "*" alone means any title and adds no term. Otherwise literal '%' is replaced
                // before '*' is turned into the SQL wildcard '%', so "50%*off" becomes "50\%%off";
                // doing it the other way round would also turn the new wildcards into literals.
                if (!title.equals("*")) {

                    title = title.replace("%", "\\%").replace("*", "%");
                    filter
                            .append(" AND (")
                            .append(CalendarContract.Events.TITLE)
                            .append(" LIKE ?)");
                    params.add(title);
                }

                // Descriptions follow the same "*" rule and the same replacement order as titles.
                if (!desc.equals("*")) {

                    desc = desc.replace("%", "\\%").replace("*", "%");
                    filter
                            .append(" AND (")
                            .append(CalendarContract.Events.DESCRIPTION)
                            .append(" LIKE ?)");
                    params.add(desc);
                }

                // Locations follow the same "*" rule and the same replacement order as titles.
                if (!location.equals("*")) {

                    location = location.replace("%", "\\%").replace("*", "%");
                    filter
                            .append(" AND (")
                            .append(CalendarContract.Events.EVENT_LOCATION)
                            .append(" LIKE ?)");
                    params.add(location);
                }

                // ANY adds no term; AVAILABLE compares with AVAILABILITY_FREE and UNAVAILABLE with
                // AVAILABILITY_BUSY.
                if (availability != CalendarAvailability.ANY) {
                    filter
                            .append(" AND (")
                            .append(CalendarContract.Events.AVAILABILITY)
                            .append(" = ");
                    if (availability == CalendarAvailability.AVAILABLE)
                        filter.append(CalendarContract.Events.AVAILABILITY_FREE);
                    else if (availability == CalendarAvailability.UNAVAILABLE)
                        filter.append(CalendarContract.Events.AVAILABILITY_BUSY);
                    filter.append(")");
                }
            }

            // Closes the bracket opened at the start, so filter stays balanced whatever number of
            // terms was written.
            filter.append(")");
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Updates the "last" tuples for a specific stack, indicating the new count and the new closest
     * condition ID that is currently preventing this one's stack from returning.
     *
     * @param actionKind the stack being updated
     * @param value the action ID to push
     * @param taskId master task ID
     */
    public void recordLastUse(ActionKind actionKind, long value, int taskId) {
        // A push: the stack's value is set only by the first holder, later holders only raise
        // count, and a task is recorded at most once per stack.
        SQLiteDatabase db = getWritableDatabase();
        assert db != null;

        Cursor c = null;
        try {
            c = db.query("last_tasks_v1", new String[] { "1" }, "last_id = ? AND task_id = ?", new String[] { Integer.toString(actionKind.ordinal()), Integer.toString(taskId) }, null, null, null);
            // A second push by the same task returns here, so count tracks tasks rather than
            // calls; the finally block still closes the cursor.
            if (c != null && c.moveToFirst()) return; // Already saved

            if (c != null) c.close();
            c = null;
            ContentValues values = new ContentValues();
            values.put("last_id", Integer.toString(actionKind.ordinal()));
            values.put("task_id", Integer.toString(taskId));
            // insertOrThrow raises an exception on a failed insert instead of returning -1, so a
            // membership is never silently skipped.
            db.insertOrThrow("last_tasks_v1", null, values);
            values.clear();

            c = db.query("last_v1", new String[] { "count", "value" }, "last_id = ?",
                    new String[]{Integer.toString(actionKind.ordinal())}, null, null, null);

            if (c != null && c.moveToFirst()) {
                int count = c.getInt(0);

                // Task A pushes 5 onto an empty stack (count 1). Task B then pushes 9, so count
                // becomes 2 while value stays 5, and the eventual pop returns 5, the state before
                // either task changed it.
                if (count >= 1) {

                    count++;
                    values.put("count", count);
                } else {

                    values.put("count", 1);
                    values.put("value", value);
                }
                db.update("last_v1", values, "last_id = ?", new String[]{actionKind.ordinal() + ""});
            } else {
                values.put("last_id", actionKind.ordinal());
                values.put("count", 1);
                values.put("value", value);
                db.insertOrThrow("last_v1", null, values);
            }

        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Checks the given calendar events against all calendar conditions and applies start or end
     * transitions for those whose instances begin or end at the given time.
     *
     * @param events comma-separated event IDs
     * @param trigger_start time of the trigger, or zero for now
     */
    public void checkCalendarConditions(String events, long trigger_start) {
        // events is a comma-separated list of event ids inserted as is into the Events selection.
        // For each enabled calendar condition the method finds which of those events match its
        // filter, then asks Instances whether one begins or ends exactly at trigger_start, and
        // moves the condition's group to START_WITH_END or END.
        SQLiteDatabase db = getWritableDatabase();
        assert db != null;

        Cursor c = null;
        Cursor cursor = null;
        Cursor instance_cursor = null;

        // Zero means now, in milliseconds.
        if (trigger_start == 0) trigger_start = Calendar.getInstance().getTimeInMillis();

        try {
            StringBuilder filter = new StringBuilder();
            // This suffix limits every condition's event query to the events named by the caller.
            filter.append(" AND _id IN (").append(events).append(")");

            StringBuilder calendar_filter = new StringBuilder();
            List<String> params = new ArrayList<String>();

            calendar_filter.append("(");

            c = db.rawQuery("SELECT w.when_id, title, available, desc, identifier, location "
                    + "FROM when_calendar_v1 AS c,when_v1 AS w, tasks_v1 AS t "
                    + "WHERE t.when_id = w.when_id AND w.when_type = 'calendar' AND "
                    + "w.when_item = c.rowid AND t.enabled = 1 AND w.enabled = 1 AND c.enabled = 1", new String[]{});

            while (c.moveToNext()) {
                // The where clause selects by the group's when_id, so updateConditionState moves
                // every calendar row of that group, not just this one.
                String whereClause = "w.when_id = " + c.getString(0);

                // The event cursor of the previous condition is closed before it is replaced.
                if (cursor != null) cursor.close();

                // Filter and params are rebuilt for each condition, so each provider query carries
                // only this condition's terms.
                calendar_filter = new StringBuilder();
                params.clear();

                // Same terms as appendCalendarFilter builds, for one condition only; here the
                // bracket only wraps the calendar id term.
                calendar_filter.append("(");
                calendar_filter
                        .append(CalendarContract.Events.CALENDAR_ID)
                        .append(" = ?)");
                params.add(c.getString(4));

                String title = c.getString(1);
                String desc = c.getString(3);
                String location = c.getString(5);
                CalendarAvailability availability = CalendarAvailability.values()[c.getInt(2)];


                assert title != null && desc != null && location != null;

                // "*" alone means any title; otherwise '%' is escaped before '*' becomes the SQL
                // wildcard, as in appendCalendarFilter.
                if (!title.equals("*")) {

                    title = title.replace("%", "\\%").replace("*", "%");
                    calendar_filter
                            .append(" AND (")
                            .append(CalendarContract.Events.TITLE)
                            .append(" LIKE ?)");
                    params.add(title);
                }

                // Descriptions follow the same "*" rule and replacement order as titles.
                if (!desc.equals("*")) {

                    desc = desc.replace("%", "\\%").replace("*", "%");
                    calendar_filter
                            .append(" AND (")
                            .append(CalendarContract.Events.DESCRIPTION)
                            .append(" LIKE ?)");
                    params.add(desc);
                }

                // Locations follow the same "*" rule and replacement order as titles.
                if (!location.equals("*")) {

                    location = location.replace("%", "\\%").replace("*", "%");
                    calendar_filter
                            .append(" AND (")
                            .append(CalendarContract.Events.EVENT_LOCATION)
                            .append(" LIKE ?)");
                    params.add(location);
                }

                // ANY adds no term; AVAILABLE maps to AVAILABILITY_FREE and UNAVAILABLE to
                // AVAILABILITY_BUSY.
                if (availability != CalendarAvailability.ANY) {
                    calendar_filter
                            .append(" AND (")
                            .append(CalendarContract.Events.AVAILABILITY)
                            .append(" = ");
                    if (availability == CalendarAvailability.AVAILABLE)
                        calendar_filter.append(CalendarContract.Events.AVAILABILITY_FREE);
                    else if (availability == CalendarAvailability.UNAVAILABLE)
                        calendar_filter.append(CalendarContract.Events.AVAILABILITY_BUSY);
                    calendar_filter.append(")");
                }

                // The finished selection reads like (calendar_id = ?) AND (title LIKE ?) AND _id
                // IN (12,15).
                calendar_filter.append(filter.toString());

                cursor = context.getContentResolver().query(
                        CalendarContract.Events.CONTENT_URI,
                        new String[]{
                                CalendarContract.Events._ID,
                                CalendarContract.Events.DTSTART,
                                CalendarContract.Events.DTEND
                        },
                        calendar_filter.toString(),
                        params.toArray(new String[params.size()]),
                        null
                );

                // A condition with no matching event is left unchanged.
                if (cursor == null || !cursor.moveToFirst()) continue;

                String eventId;
                boolean foundBegin = false;
                boolean foundEnd = false;
                do {
                    eventId = cursor.getString(0);

                    if (instance_cursor != null) instance_cursor.close();
                    // The instance window runs from trigger_start to 48 hours after it.
                    instance_cursor = context.getContentResolver().query(
                            CalendarContract.Instances.CONTENT_URI
                                    .buildUpon()
                                    .appendPath(Long.toString(trigger_start))
                                    .appendPath(Long.toString(trigger_start + DateUtils.DAY_IN_MILLIS * 2))
                                    .build(),
                            new String[] {
                                    CalendarContract.Instances.EVENT_ID,
                                    CalendarContract.Instances.BEGIN,
                                    CalendarContract.Instances.END,
                                    CalendarContract.Instances.CALENDAR_ID
                            },
                            CalendarContract.Instances.EVENT_ID + " = " + eventId + " AND (" +
                                    CalendarContract.Instances.BEGIN + " = " + trigger_start + " OR " +
                                    CalendarContract.Instances.END + " = " + trigger_start + ")",
                            null,
                            CalendarContract.Instances.BEGIN
                    );

                    // Equality is exact to the millisecond, so an instance matches only when
                    // trigger_start is its begin or end time, as is the event_time
                    // scheduleCalendarAlarm stores. A continue here jumps to the loop test, and
                    // the finally block still closes the instance cursor.
                    try {
                        if (instance_cursor == null || !instance_cursor.moveToFirst()) continue;

                        // A begin and an end can both be found, from one instance or from
                        // different events.
                        if (trigger_start == instance_cursor.getLong(1)) foundBegin = true;
                        if (trigger_start == instance_cursor.getLong(2)) {
                            foundEnd = true;
                        }

                    } finally {
                        if (instance_cursor != null) instance_cursor.close();
                    }
                } while (cursor.moveToNext() && (!foundBegin || !foundEnd));

                // The end is applied before the start, so a condition whose one event ends as
                // another begins finishes in the START_WITH_END phase.
                if (foundEnd) updateConditionState("calendar", whereClause, new String[0], TriggerPhase.END);
                if (foundBegin) updateConditionState("calendar", whereClause, new String[0], TriggerPhase.START_WITH_END);
            }

        } finally {
            // The finally block closes every cursor still open after an exception or an early
            // exit.
            if (cursor != null) cursor.close();
            if (c != null) c.close();
            if (instance_cursor != null) instance_cursor.close();
        }
    }

    /**
     * Marks a condition or action row as undoable and disables it, then refreshes the task
     * description.
     *
     * @param table database table we are updating
     * @param rowId row identifier
     * @param task_id task id
     */
    public void deactivateCondition(String table, long rowId, int task_id) {
        // A soft delete: undo receives the current enabled value (0 or 1) and the row is disabled.
        // restoreUndoneTasks later sets enabled = undo for rows with undo > 0 and purgeUndone
        // deletes them.
        SQLiteDatabase db = getWritableDatabase();
        assert db != null;

        Cursor c = null;
        try {
            db.beginTransaction();
            // The UPDATE issued through rawQuery runs when the cursor is moved, hence moveToFirst.
            c = db.rawQuery("UPDATE " + table + "_v1 SET undo = enabled, enabled = 0 WHERE rowid = ?",
                    new String[]{ rowId + "" });
            c.moveToFirst();
            c.close();
            // buildTaskDescription skips rows with undo set, so refreshing inside the same
            // transaction drops this row from the task's text. A task_id of 0 or below skips the
            // refresh.
            if (task_id > 0) refreshDescription(task_id);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            if (c != null) c.close();
        }
    }

    /**
     * Saves a persistent setting to the database.
     *
     * @param key setting name
     * @param value value of the setting
     */
    public void saveSetting(String key, String value) {
        // A null key is ignored, and a null value is stored as an empty string.
        if (key == null) return;
        if (value == null) value = "";

        SQLiteDatabase db = getWritableDatabase();
        assert db != null;

        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);

        // Update first, insert only when no row matched; with no unique key on settings_v1, this
        // is what keeps a single row per key.
        db.update("settings_v1", values, "key = ?", new String[]{key});
        if (_changes(db) == 0) {
            db.insert("settings_v1", null, values);
        }
    }

    /**
     * Updates the start_type on all relevant when_* entities and runs the tasks whose
     * conditions changed state.
     *
     * @param table name of the table that we are interested in
     * @param where condition to look up all relevant entities
     * @param whereArgs extra parameters to satisfy "where"
     * @param startType requested start type
     */
    public void updateConditionState(String table, String where, String[] whereArgs, TriggerPhase startType) {
        // Public calls are never pulses; only the START_ONLY split inside the private overload
        // passes true.
        updateConditionState(table, where, whereArgs, startType, false);
    }

    /**
     * @param pulse true in the end and start halves of a START_ONLY pulse
     */
    private void updateConditionState(String table, String where, String[] whereArgs, TriggerPhase startType, boolean pulse) {
        // START_ONLY is applied as a pulse, END and then START_WITH_END, so a one-off trigger
        // first ends any run already in progress and then starts the task again.
        if (startType == TriggerPhase.START_ONLY) {

            updateConditionState(table, where, whereArgs, TriggerPhase.END, true);
            updateConditionState(table, where, whereArgs, TriggerPhase.START_WITH_END, true);
            return;
        }

        SQLiteDatabase db = getReadableDatabase();
        assert db != null;

        Set<Integer> taskIds = new HashSet<Integer>();
        List<Long> items = new ArrayList<Long>();

        // For START_WITH_END both started phases count as already there; for other phases only the
        // same phase does. Used with NOT, it selects rows that still need to move.
        String desiredVal = "IN (";

        if (startType == TriggerPhase.START_WITH_END)
            desiredVal += TriggerPhase.START_WITH_END.ordinal() +"," + TriggerPhase.START_ONLY.ordinal() + ")";
        else
            desiredVal += startType.ordinal() + ")";

        Cursor c = null;
        try {
            // Candidate rows are enabled, belong to an enabled task and an enabled type row, are
            // of this type, match where, and are not yet in the requested phase. table and where
            // are pasted into the SQL; whereArgs bind only placeholders inside where.
            c = db.rawQuery("SELECT w.rowid, t.task_id FROM tasks_v1 AS t, when_v1 AS w, when_" + table + "_v1 AS z WHERE " +
                    "t.enabled = 1 AND " +
                    "w.enabled = 1 AND " +
                    "z.enabled = 1 AND " +
                    "t.when_id = w.when_id AND " +
                    "w.when_item = z.when_id AND " +
                    "w.when_type = '" + table + "' AND " +
                    "w.start_type NOT " + desiredVal + " " +
                    "AND (" + where + ")", whereArgs);
            while (c.moveToNext()) {
                long rowId = c.getLong(0);
                int task_id = c.getInt(1);
                items.add(rowId);
                taskIds.add(task_id);
            }
        } finally {
            if (c != null) c.close();
        }

        ContentValues values = new ContentValues();
        values.put("start_type", startType.ordinal());
        // When no row had to move, no task is run and no phase changes.
        if (items.isEmpty()) return;

        // The matching condition rows move to the new phase before any task is checked, so the
        // task query below sees them there.
        db.update("when_v1", values, "rowid IN (" + TextUtils.join(",", items) + ")", new String[]{});

        StringBuilder query;
        query = new StringBuilder();
        // Among tasks with a moved row, only those not already in this phase are picked;
        // conditions of a task are combined as AND.
        query
                .append("SELECT DISTINCT t.task_id, t.description FROM tasks_v1 AS t, when_v1 AS w WHERE " +
                        "t.enabled = 1 AND " +
                        "w.enabled = 1 AND " +
                        "t.when_id = w.when_id AND " +
                        "t.start_type != ").append(startType.ordinal()).append(" AND " +
                "t.task_id IN (").append(TextUtils.join(",", taskIds)).append(") ");
        switch (startType) {
            // END: a task qualifies when at least one of its enabled condition rows is outside the
            // started phases, which includes the row that just moved.
            case END:
                query.append("AND w.start_type NOT IN (").append(TriggerPhase.START_WITH_END.ordinal()).append(",").append(TriggerPhase.START_ONLY.ordinal()).append(")");
                break;
            case START_ONLY:
            // START: a task qualifies only when none of its enabled condition rows is outside the
            // started phases. For a task with time and wifi conditions, the time row moving to
            // START_WITH_END does nothing while the wifi row is still END or UNKNOWN; once wifi
            // moves too, the task starts.
            case START_WITH_END:
                query
                        .append("AND t.task_id NOT IN (")
                        .append("SELECT t.task_id FROM tasks_v1 AS t, when_v1 AS w WHERE " +
                                "t.when_id = w.when_id AND " +
                                "t.enabled = 1 AND " +
                                "w.enabled = 1 AND " +
                                "w.start_type NOT ")
                        .append(desiredVal)
                        .append(")");
                break;
        }

        Cursor b = null;
        try {
            b = db.rawQuery(query.toString(), new String[]{});
            // taskIds is reused to collect the tasks actually run, and add() returning false skips
            // a task seen twice.
            taskIds.clear();

            values.clear();
            // values now holds the enabled = 0 change used to switch off one-shot tasks.
            values.put("enabled", 0);
            while (b.moveToNext()) {
                int task_id = b.getInt(0);
                String description = b.getString(1);

                if (taskIds.add(task_id)) {

                    // Actions run with up = true only for START_WITH_END; START_ONLY never gets
                    // here because it is split above.
                    startTaskServices(task_id, startType == TriggerPhase.START_WITH_END);
                    Log.w("tasks.example", "Run task " + task_id + " " + startType.toString());

                    // Date and time in the log line follow the device's date and time format
                    // settings.
                    Calendar cal = Calendar.getInstance();
                    String date = DateFormat.getDateFormat(context).format(cal.getTime());
                    String time = DateFormat.getTimeFormat(context).format(cal.getTime());
                    appendLog(context.getString((startType != TriggerPhase.END) ?
                            R.string.log_line_conditions_met :
                            R.string.log_line_conditions_no_longer_met
                    , date, time, description));

                    // After an end, or after the start half of a pulse, a task that has an enabled
                    // one-shot time condition (repeat = 0) is disabled, so it does not fire again.
                    if ((startType == TriggerPhase.END) != pulse && hasTimeCondition(task_id)) {
                        // hasTimeCondition only finds tasks with enabled = 1, so the check has to
                        // run before this update disables the task.
                        db.update("tasks_v1", values, "task_id = ?", new String[]{ task_id + "" });
                    }
                }
            }

            // When no task ran, task phases stay as they were.
            if (taskIds.size() < 1) return;

            values.clear();
            values.put("start_type", startType.ordinal());
            // Run tasks take the new phase, so a later call excludes them through the t.start_type
            // != filter until their phase changes.
            db.update("tasks_v1", values, "task_id IN (" + TextUtils.join(",", taskIds) + ")", new String[]{});

            // Condition rows of the run tasks that are in START_ONLY are reset to END.
            values.put("start_type", TriggerPhase.END.ordinal());
            db.update("when_v1", values, "start_type = " + TriggerPhase.START_ONLY.ordinal() + " AND when_id IN (SELECT when_id FROM tasks_v1 WHERE task_id IN (" + TextUtils.join(",", taskIds) + "))", new String[]{});

        } finally {
            if (b != null) b.close();
        }
    }

    /**
     * Sets a certain start type on all the action rowids passed to the function.
     *
     * @param items row ids to update
     * @param type the new setting
     */
    public void setWhatStartType(ArrayList items, TriggerPhase type) {
        // items are joined as rowids into an IN list; no other column changes.
        SQLiteDatabase db = getWritableDatabase();
        assert db != null;

        ContentValues values = new ContentValues();
        values.put("start_type", type.ordinal());
        db.update("what_v1", values, "rowid IN (" + TextUtils.join(",", items) + ")", new String[]{});
    }

    /**
     * Sets flag 1 when location providers are off and 0 when on, for every enabled location
     * condition row. refreshExpandedFlags expands tasks that have rows with flag > 0.
     */
    public void setLocationFlag(boolean providersEnabled) {
        SQLiteDatabase db = getWritableDatabase();
        assert db != null;

        ContentValues values = new ContentValues();
        values.put("flag", providersEnabled ? 0 : 1);
        db.update("when_v1", values, "when_type = ? AND enabled = 1", new String[] {"location"});
    }

    /**
     * Indicates whether a task ID is linked to a condition ID.
     *
     * @param task_id obvious
     * @param id obvious
     * @param table table name (phone, screen, etc)
     * @return true if linked, or if either ID is zero
     */
    public boolean isLinked(int task_id, int id, String table) {
        // A zero task or item id counts as linked without a query. Otherwise id is compared with
        // the item column, which points at the type row, and both the task and the group row must
        // be enabled.
        if (task_id == 0 || id == 0) return true;

        SQLiteDatabase db = getReadableDatabase();
        assert db != null;

        boolean result;

        Cursor c = null;
        try {
            c = db.rawQuery("SELECT 1 FROM tasks_v1 AS t, " + table + "_v1 AS w WHERE t." + table +
                    "_id = w." + table + "_id AND t.task_id = ? AND w." + table +
                    "_item = ? AND t.enabled = 1 AND w.enabled = 1",
                    new String[]{ Integer.toString(task_id), Integer.toString(id) });
            result = c.moveToNext();

        } finally {
            if (c != null) c.close();
        }
        return result;
    }

    /**
     * True when any enabled task has an enabled condition of this type whose type row is enabled
     * too.
     */
    boolean hasEnabledCondition(String table) {
        return queryExists("SELECT w.when_id FROM tasks_v1 AS t, when_v1 AS w, when_" + table + "_v1 AS z WHERE " +
                "t.when_id = w.when_id AND " +
                "t.enabled = 1 AND " +
                "w.enabled = 1 AND " +
                "w.when_type = '" +table + "' AND " +
                "w.when_item = z.when_id AND "+
                "z.enabled = 1", new String[] {});
    }

    /**
     * Swaps the index of an item with its neighbour when moving it up or down by one.
     *
     * @param tablename table we are moving from
     * @param entityId ID inside that table
     * @param rowId affected row id
     * @param up whether moved up or not
     * @param index index of this item before the swap
     * @param itemCount number of items
     * @param taskId task id afterwards
     * @return whether actually moved or not
     */
    public boolean moveItemIndex(String tablename, int entityId, long rowId, boolean up, int index, int itemCount, int taskId) {
        // Swaps idx between the moved row and the row that holds the requested idx in the same
        // group, then rebuilds the task's description, which lists items in idx order.
        SQLiteDatabase db = getWritableDatabase();
        assert db != null;

        // Moving up from index 0 is refused, as is moving down from itemCount or beyond, and below
        // any move with no neighbour at the requested index. Example: index 2 moved up gives
        // requested 1.
        if (up && index == 0 || !up && index >= itemCount) return false;

        ContentValues values = new ContentValues();
        // Up gives index - 1 and down gives index + 1.
        int requested = (up ? -1 : 1) + index;

        // The neighbour takes the moved row's old index first; if no row holds the requested
        // index, nothing has been changed and false is returned.
        values.put("idx", index);
        // Start and end actions share a what_id but are numbered apart, so the neighbour is taken
        // from the moved row's side only.
        String side = tablename.equals("what") ? " AND start = (SELECT start FROM what_v1 WHERE rowid = ?)" : " AND rowid != ?";
        // Arguments bind in order: group id, requested idx, then rowId, used by the start subquery
        // for what and by the rowid exclusion for when.
        if (db.update(tablename + "_v1", values, tablename + "_id = ? AND idx = ?" + side, new String[]{entityId + "", requested + "", rowId + ""}) == 0)
            return false;

        values.clear();
        values.put("idx", requested);
        // With the neighbour moved, the row itself takes the requested index; index 2 moved up
        // leaves the neighbour at 2 and this row at 1.
        db.update(tablename + "_v1", values, "rowid = ?", new String[] {rowId +""});

        values.clear();
        // The description joins taskdesc pieces in idx order, so it changes with the swap.
        values.put("description", buildTaskDescription(taskId, 0, 0));
        db.update("tasks_v1", values, "task_id = ?", new String[] {String.valueOf(taskId)});
        return true;
    }

    /**
     * True when the query returns at least one row; the cursor is always closed.
     */
    boolean queryExists(String query, String[] args) {
        SQLiteDatabase db = getReadableDatabase();
        assert db != null;

        Cursor c = null;
        try {
            c = db.rawQuery(query, args);
            return c.moveToFirst();
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Creates a new disabled, selected task from JSON arrays of actions and conditions.
     *
     * @param actions actions object
     * @param conditions conditions object
     * @param description task description
     * @return true on success
     */
    public boolean importTask(JSONArray actions, JSONArray conditions, String description) {
        // All inserts share one transaction; any return before setTransactionSuccessful, including
        // the false returns and the JSONException path, leaves endTransaction to roll everything
        // back.
        SQLiteDatabase db = getWritableDatabase();
        assert db != null;

        try {

            db.beginTransaction();
            // A group id of 0 means no group row has been inserted yet; the first inserted row's
            // rowid then becomes the group id, as in saveConditionItem.
            int master_a = 0;
            int master_c = 0;
            for (int i = 0; i < actions.length(); i++) {
                JSONObject action = actions.getJSONObject(i);
                ContentValues values = new ContentValues();

                String type = action.getString("type");
                String itemTable = "what_" + type + "_v1";
                // The type comes from the JSON, so the composed table name must appear in
                // TABLE_NAMES before it is used in SQL.
                if (!isKnownTable(itemTable)) return false;
                // Only keys naming a real column are copied: "action_message" becomes column
                // "message", and unknown keys are dropped. Values are stored as strings, as
                // exportItems writes them.
                Set<String> columns = tableColumns(db, itemTable);

                Iterator<String> keys= action.keys();

                while( keys.hasNext() ){
                    String key = keys.next();
                    if (key.contains("action_")) {
                        String column = key.substring("action_".length());
                        if (columns.contains(column)) {
                            values.put(column, action.getString(key));
                        }
                    }
                }

                // Type rows are always inserted enabled; a row that fails to insert, such as one
                // missing a NOT NULL column, returns false. The group row takes enabled from the
                // JSON, and a missing field throws JSONException, which returns false.
                values.put("enabled", 1);
                // The detail row is inserted first because its new id is what the group row's
                // what_item points at.
                if (db.insert(itemTable, null, values) == -1) return false;
                // last_insert_rowid has to be read before the next insert on this connection
                // replaces it.
                int item = (int)lastInsertRowId(db);

                values.clear();
                values.put("what_id", master_a);
                values.put("what_item", item);
                values.put("what_type", type);
                values.put("enabled", action.getInt("enabled"));
                values.put("description", action.getString("description"));
                values.put("taskdesc", action.getString("taskdesc"));
                values.put("start", action.getInt("start"));
                values.put("restore", action.getInt("restore"));

                // The first action row is inserted with what_id 0 and then rewritten to its own
                // rowid; every later row already carries that id.
                db.insert("what_v1", null, values);
                if (master_a == 0) {
                    master_a = (int)lastInsertRowId(db);
                    values.clear();
                    values.put("what_id", master_a);
                    db.update("what_v1", values, "rowid = ?", new String[] { master_a +"" });
                }
            }

            // Conditions go through the same steps with the "condition_" prefix and when_* tables,
            // and have no start or restore fields.
            for (int i = 0; i < conditions.length(); i++) {
                JSONObject condition = conditions.getJSONObject(i);
                ContentValues values = new ContentValues();

                String type = condition.getString("type");
                String itemTable = "when_" + type + "_v1";
                if (!isKnownTable(itemTable)) return false;
                Set<String> columns = tableColumns(db, itemTable);
                Iterator<String> keys= condition.keys();

                while( keys.hasNext() ){
                    String key = keys.next();
                    if (key.contains("condition_")) {
                        String column = key.substring("condition_".length());
                        if (columns.contains(column)) {
                            values.put(column, condition.getString(key));
                        }
                    }
                }

                // Condition type rows are inserted enabled too; the group row takes enabled from
                // the JSON.
                values.put("enabled", 1);
                if (db.insert(itemTable, null, values) == -1) return false;
                int item = (int)lastInsertRowId(db);

                values.clear();
                values.put("when_id", master_c);
                values.put("when_item", item);
                values.put("when_type", type);
                values.put("enabled", condition.getInt("enabled"));
                values.put("description", condition.getString("description"));
                values.put("taskdesc", condition.getString("taskdesc"));

                db.insert("when_v1", null, values);
                if (master_c == 0) {
                    master_c = (int)lastInsertRowId(db);
                    values.clear();
                    values.put("when_id", master_c);
                    db.update("when_v1", values, "rowid = ?", new String[] { master_c +"" });
                }
            }

            // The imported task starts disabled and selected, with start_type UNKNOWN.
            ContentValues values = new ContentValues();
            // Importing never starts the task; the user enables it afterwards.
            values.put("enabled", 0);
            values.put("selected", 1);
            values.put("description", description);
            values.put("what_id", master_a);
            values.put("when_id", master_c);
            values.put("start_type", TriggerPhase.UNKNOWN.ordinal());
            // The task row links both new groups; its task_id comes from the insert.
            db.insert("tasks_v1", null, values);
            db.setTransactionSuccessful();
            return true;

        } catch (JSONException e) {
            return false;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Linear scan of TABLE_NAMES; names must match exactly, including the _v1 suffix.
     */
    private static boolean isKnownTable(String name) {
        for (String table : TABLE_NAMES) {
            if (table.equals(name)) return true;
        }
        return false;
    }

    /**
     * LIMIT 0 returns no rows but still reports the column names, which is all importTask needs to
     * filter JSON keys.
     */
    private static Set<String> tableColumns(SQLiteDatabase db, String table) {
        Set<String> columns = new HashSet<String>();
        Cursor c = db.rawQuery("SELECT * FROM " + table + " LIMIT 0", null);
        try {
            for (String name : c.getColumnNames()) columns.add(name);
        } finally {
            c.close();
        }
        return columns;
    }

    /**
     * Builds the JSON form of tasks that importTask reads back: for each task its description
     * and the arrays of its actions and conditions.
     *
     * @param ids comma-separated task IDs
     * @return the tasks, or null on failure
     */
    public JSONArray exportTasks(String ids) {
        // ids is split on commas, in the form getSelectedTaskIds returns; an id with no task row
        // is skipped. The output has the shape importTask reads, and a JSON failure returns null.
        SQLiteDatabase db = getReadableDatabase();
        assert db != null;

        JSONArray result = new JSONArray();
        Cursor c = null;
        try {
            for (String id : ids.split(",")) {
                c = db.query("tasks_v1", new String[]{"description", "what_id", "when_id"}, "task_id = ?", new String[]{id}, null, null, null);
                if (c.moveToFirst()) {
                    JSONObject task = new JSONObject();
                    task.put("description", c.getString(0));
                    task.put("actions", exportItems(db, "what", "action_", c.getString(1)));
                    task.put("conditions", exportItems(db, "when", "condition_", c.getString(2)));
                    result.put(task);
                }
                // Each task's cursor is closed before the next id is queried; c is cleared so the
                // finally block does not close it twice.
                c.close();
                c = null;
            }
        } catch (JSONException e) {
            return null;
        } finally {
            if (c != null) c.close();
        }
        return result;
    }

    /**
     * Lists the group's rows with their type row's columns, except its key, under the prefix that
     * importTask strips.
     */
    private static JSONArray exportItems(SQLiteDatabase db, String table, String prefix, String groupId) throws JSONException {
        // Rows with undo set are left out and the rest are taken in idx order. Each item carries
        // the group row's type, enabled flag and texts, plus start and restore for actions.
        JSONArray items = new JSONArray();
        Cursor c = db.query(table + "_v1", null, table + "_id = ? AND undo = 0", new String[]{groupId}, null, null, "idx");
        try {
            while (c.moveToNext()) {
                JSONObject item = new JSONObject();
                String type = c.getString(c.getColumnIndexOrThrow(table + "_type"));
                item.put("type", type);
                item.put("enabled", c.getInt(c.getColumnIndexOrThrow("enabled")));
                item.put("description", c.getString(c.getColumnIndexOrThrow("description")));
                item.put("taskdesc", c.getString(c.getColumnIndexOrThrow("taskdesc")));
                if (table.equals("what")) {
                    item.put("start", c.getInt(c.getColumnIndexOrThrow("start")));
                    item.put("restore", c.getInt(c.getColumnIndexOrThrow("restore")));
                }

                // The type row is found by its key column (<table>_id) equal to the group row's
                // item.
                Cursor t = db.query(table + "_" + type + "_v1", null, table + "_id = ?", new String[]{c.getString(c.getColumnIndexOrThrow(table + "_item"))}, null, null, null);
                try {
                    if (t.moveToFirst()) {
                        for (int i = 0; i < t.getColumnCount(); i++) {
                            // The key column is skipped because importTask inserts a new type row
                            // with a fresh key. NULL columns are omitted, and every other value is
                            // written as a string.
                            if (!t.getColumnName(i).equals(table + "_id") && !t.isNull(i))
                                item.put(prefix + t.getColumnName(i), t.getString(i));
                        }
                    }
                } finally {
                    t.close();
                }
                items.put(item);
            }
        } finally {
            c.close();
        }
        return items;
    }

    /**
     * Returns the action's what_id, start and restore flags.
     *
     * @param rowId row id
     * @return the three values, or zeros if not found
     */
    public int[] getActionFlags(long rowId) {
        // Returns what_id, start and restore in that order, or three zeros when the row is
        // missing.
        SQLiteDatabase db = getReadableDatabase();
        assert db != null;

        Cursor c = null;
        try {
            c = db.query("what_v1", new String[]{"what_id", "start", "restore"}, "rowid = ?", new String[]{Long.toString(rowId)}, null, null, null);

            if (c.moveToNext()) return new int[] { c.getInt(0), c.getInt(1), c.getInt(2) };
            return new int[] {0, 0, 0};

        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Returns the ID of an element in a table based on its row id.
     *
     * @param rowId row id
     * @param table table name
     * @return id
     */
    public int getForeignId(long rowId, String table) {
        // Reads the group id column of the row; 0 when the row does not exist.
        SQLiteDatabase db = getReadableDatabase();
        assert db != null;

        Cursor c = null;
        try {
            c = db.query(table + "_v1", new String[]{ table + "_id" }, "rowid = ?", new String[]{ Long.toString(rowId) }, null, null, null);
            if (c.moveToNext()) return c.getInt(0);
            return 0;

        } finally {
            if (c != null) c.close();
        }
    }

    /* Row ID of the last insert on this connection */
    long lastInsertRowId(SQLiteDatabase db) {
        // last_insert_rowid is kept per connection, so it must be read right after the insert it
        // belongs to.
        return DatabaseUtils.longForQuery(db, "SELECT last_insert_rowid()", null);
    }

    /**
     * Returns value of a setting item.
     *
     * @param key setting name
     * @param defaultVal if setting not in database, return this
     * @return setting value
     */
    public String getSetting(String key, String defaultVal) {
        // A stored NULL also falls back to the default; with several rows for one key, the first
        // row returned wins.
        SQLiteDatabase db = getReadableDatabase();
        assert db != null;

        Cursor c = null;
        try {
            c = db.query("settings_v1", new String[]{"value"}, "key = ?", new String[]{ key }, null, null, null);
            if (c.moveToFirst()) {
                String value = c.getString(0);
                if (value != null) defaultVal = value;
            }
            return defaultVal;
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Tags a task as undoable, disables and deselects it and removes it from the last stacks.
     *
     * @param task_id Task ID to be marked
     */
    public void markTaskUndo(int task_id) {
        SQLiteDatabase db = getWritableDatabase();
        assert db != null;

        Cursor c = null;
        // undo = enabled + 1 stores 1 for a task that was disabled and 2 for one that was enabled;
        // restoreUndoneTasks re-enables only the 2s. Condition and action rows store enabled
        // itself instead.
        c = db.rawQuery("UPDATE tasks_v1 SET undo = enabled + 1, enabled = 0, selected = 0 WHERE task_id = ?", new String[]{task_id + ""});
        c.moveToFirst();
        c.close();

        // Stack memberships are given up as when the task is disabled.
        removeFromLastStack(task_id);
    }

    /**
     * Sets label on a task.
     *
     * @param taskId obvious
     * @param label obvious
     */
    public void setLabel(int taskId, String label) {
        // The description embeds the label, so it is rebuilt only when the label update changed a
        // row.
        SQLiteDatabase db = getWritableDatabase();
        assert db != null;

        ContentValues values = new ContentValues();

        values.put("label", label);
        db.update("tasks_v1", values, "task_id = ?", new String[] {taskId + ""});

        if (_changes(db) != 0) {
            String desc = buildTaskDescription(taskId, 0, 0);
            values.clear();
            values.put("description", desc);
            db.update("tasks_v1", values, "task_id = ?", new String[] {taskId + ""});
        }
    }

    /**
     * Alters the expanded state flag for a task.
     *
     * @param task_id task id
     * @param state state to impose
     */
    public void setExpanded(int task_id, boolean state) {
        SQLiteDatabase db = getWritableDatabase();
        assert db != null;

        ContentValues values = new ContentValues();
        values.put("expanded", state);
        db.update("tasks_v1", values, "task_id = ?", new String[]{Integer.toString(task_id)});
    }

    /**
     * The list is matched against when_item, the type-row id, not against when_v1 rowids; the
     * value is written as given.
     */
    public void setRunning(String value, String[] items) {
        SQLiteDatabase db = getWritableDatabase();
        assert db != null;

        ContentValues values = new ContentValues();
        values.put("running", value);

        db.update("when_v1", values, "when_item IN (" + TextUtils.join(",", items) + ")", new String[]{});
    }

    /**
     * Checks once whether restore placeholders remain in the actions or the display language
     * changed since it was last saved.
     *
     * @return true if the user needs to be notified.
     */
    public boolean needsDisplayLanguageUpdate() {
        // Reports true once when actions still carry the '%%RESTORE%%' placeholder written by the
        // upgrade from version 39, or when the display language differs from the saved one.
        boolean displayNeedsUpdate = false;

        if (!languageChecked) {
            SQLiteDatabase db = getReadableDatabase();
            assert db != null;

            Cursor c = null;
            try {

                // Set before the query, so even a failed check is not repeated on this instance.
                languageChecked = true;
                c = db.query("what_v1", new String[] { "rowid" }, "description = '%%RESTORE%%'", null, null, null, null);
                if (c != null) {
                    c.moveToFirst();
                    // Any placeholder row reports true at once, and the language comparison is
                    // then skipped.
                    if (c.getCount() > 0) {
                        displayNeedsUpdate = true;
                    } else {

                        String currentLanguage = Locale.getDefault().getLanguage();
                        if (currentLanguage != null) {
                            // On the first run the default is the current language, so no change
                            // is reported. A stored value that differs, such as the one the
                            // upgrade from version 48 writes, reports a change.
                            String oldLanguage = getSetting("DISPLAY_LANGUAGE", currentLanguage);
                            // The current language is saved each time, so the next check compares
                            // with it.
                            saveSetting("DISPLAY_LANGUAGE", currentLanguage);

                            if (!oldLanguage.equals(currentLanguage)) displayNeedsUpdate = true;
                        }
                    }
                }
            } finally {
                if (c != null) c.close();
            }
        }

        return displayNeedsUpdate;
    }

    /**
     * Creates a task and returns it's ID.
     *
     * @return newly created task's ID.
     */
    public int createTask() {
        // Both group ids start at 0, so the first condition or action saved through
        // saveConditionItem creates the group and the task is linked then.
        SQLiteDatabase db = getWritableDatabase();
        assert db != null;

        ContentValues values = new ContentValues();

        values.put("when_id", 0);
        values.put("what_id", 0);
        values.put("enabled", false);
        db.insert("tasks_v1", null, values);
        return (int) lastInsertRowId(db);
    }

    public String getItemType(long rowId, String table) {
        return getStringColumn(table, rowId, table + "_type");
    }

    /**
     * Starts LauncherIntentService for each enabled action of the task.
     *
     * @param task_id task internal ID
     * @param up if true, these are essentially "start" actions
     */
    public void startTaskServices(int task_id, boolean up){
        // One LauncherIntentService start per enabled action row of the task, while the task is
        // enabled. The query does not filter on start, so each intent carries the what_v1 rowid as
        // "primary" and is_start as 1 or 0.
        SQLiteDatabase db = getReadableDatabase();
        assert db != null;

        Cursor c = null;
        Intent intent;
        try {
            c = db.rawQuery(
                    "SELECT w.rowid FROM tasks_v1 AS t, what_v1 AS w WHERE " +
                            "t.what_id = w.what_id AND " +
                            "t.task_id = ? AND " +
                            "t.enabled = 1 AND w.enabled = 1",
                    new String[]{ task_id + "" }
            );

            while (c.moveToNext()) {
                intent = new Intent(context, LauncherIntentService.class);
                intent.putExtra("task_id", task_id);
                intent.putExtra("primary", c.getLong(0));
                intent.putExtra("is_start", up ? 1 : 0);

                // The counter is raised before startService, under the same lock that guards the
                // field.
                synchronized (this) { pendingStarts++; }
                context.startService(intent);
            }
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Appends a message to the execution log.
     *
     * @param message log message
     */
    public void appendLog(String message) {
        // Only content is set; the other columns take their schema defaults.
        SQLiteDatabase db = getWritableDatabase();
        assert db != null;

        ContentValues values = new ContentValues();
        values.put("content", message);
        db.insert("log_v1", null, values);
    }

    /**
     * Resets the flagset of the action or condition specified by the parameters.
     *
     * @param table obvious
     * @param rowId obvious
     */
    public void resetFlag(String table, String rowId) {
        // Sets the flag set back to 0, which takes the row out of refreshExpandedFlags' flag > 0
        // test.
        SQLiteDatabase db = getWritableDatabase();
        assert db != null;

        ContentValues values = new ContentValues();
        values.put("flag", 0);

        db.update(table + "_v1", values, "rowid = ?", new String[] { rowId });
    }

    /**
     * True when the enabled task has an enabled time condition whose repeat mask is 0, and whose
     * group row is enabled too.
     */
    boolean hasTimeCondition(int task_id) {
        return queryExists("SELECT 1 FROM tasks_v1 AS t, when_v1 AS w, when_time_v1 AS z WHERE " +
                "t.enabled = 1 AND " +
                "t.when_id = w.when_id AND " +
                "w.enabled = 1 AND " +
                "w.when_type = 'time' AND " +
                "w.when_item = z.when_id AND " +
                "z.enabled = 1 AND " +
                "z.repeat = 0 AND " +
                "t.task_id = ?", new String[] { task_id + "" });
    }

    /**
     * Matches tasks_v1.<table>_id against rowId, so the value passed has to be a group id, which
     * is the rowid of the group's first row.
     */
    public int getTaskIdForRow(long rowId, String table) {
        SQLiteDatabase db = getReadableDatabase();
        assert db != null;

        Cursor c = null;
        try {
            c = db.query("tasks_v1", new String[] { "task_id" }, table + "_id = ?", new String[] { Long.toString(rowId) }, null, null, null);
            if (c.moveToNext()) return c.getInt(0);
            return 0;
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Schedules an alarm for the next start or end of an enabled time condition.
     */
    public void scheduleNextTimeAlarm() {
        SQLiteDatabase db = getReadableDatabase();
        assert db != null;

        Calendar cal = Calendar.getInstance();
        int hours = cal.get(Calendar.HOUR_OF_DAY);
        int minutes = cal.get(Calendar.MINUTE);
        long current_time = cal.getTimeInMillis();
        // Weekday bits: DAY_OF_WEEK 1 (Sunday) gives bit value 1 and 7 (Saturday) gives 64, so a
        // mask of 127 covers every day.
        int cur_day_mask = 1 << (cal.get(Calendar.DAY_OF_WEEK) - 1);
        // Stepping one day forward gives tomorrow's bit; stepping back restores today's date for
        // the alarm time.
        cal.add(Calendar.DAY_OF_MONTH, 1);
        int tomor_day_mask = 1 << (cal.get(Calendar.DAY_OF_WEEK) - 1);
        cal.add(Calendar.DAY_OF_MONTH, -1);

        // Minutes since midnight: 14:30 gives 870.
        int minutes_cur_day = minutes + hours * 60;
        int next_condition = 0;
        boolean cond_start = false;
        Cursor c = null;
        try {
            // The four branches are, in order: starts later today, starts tomorrow (a start time
            // not later than now, plus 1440), ends later today, and ends tomorrow. A day mask must
            // match unless repeat is 0.
            c = db.rawQuery("SELECT z.when_id, z.starttime AS time, 1 AS start, z.repeat FROM when_time_v1 AS z, when_v1 AS w, tasks_v1 AS t " +
                    "WHERE " +
                    "t.enabled = 1 AND " +
                    "t.when_id = w.when_id AND " +
                    "w.enabled = 1 AND " +
                    "w.when_type = 'time' AND " +
                    "w.when_item = z.when_id AND " +
                    "z.enabled = 1 AND " +
                    "time > ? AND " +
                    "(repeat & ? OR repeat = 0) " +
                    "UNION SELECT z.when_id, z.starttime + 1440 AS time, 1 AS start, z.repeat FROM when_time_v1 AS z, when_v1 AS w, tasks_v1 AS t " +
                    "WHERE " +
                    "t.enabled = 1 AND " +
                    "t.when_id = w.when_id AND " +
                    "w.enabled = 1 AND " +
                    "w.when_type = 'time' AND " +
                    "w.when_item = z.when_id AND " +
                    "z.enabled = 1 AND " +
                    "time <= ? + 1440 AND " +
                    "(repeat & ? OR repeat = 0) " +
                    "UNION SELECT z.when_id, z.endtime AS time, 0 AS start, z.repeat FROM when_time_v1 AS z, when_v1 AS w, tasks_v1 AS t " +
                    "WHERE " +
                    "t.enabled = 1 AND " +
                    "t.when_id = w.when_id AND " +
                    "w.enabled = 1 AND " +
                    "w.when_type = 'time' AND " +
                    "w.when_item = z.when_id AND " +
                    "z.enabled = 1 AND " +
                    "time > ? AND " +
                    "(repeat & ? OR repeat = 0) " +
                    "UNION SELECT z.when_id, z.endtime + 1440 AS time, 0 AS start, z.repeat FROM when_time_v1 AS z, when_v1 AS w, tasks_v1 AS t " +
                    "WHERE " +
                    "t.enabled = 1 AND " +
                    "t.when_id = w.when_id AND " +
                    "w.enabled = 1 AND " +
                    "w.when_type = 'time' AND " +
                    "w.when_item = z.when_id AND " +
                    "z.enabled = 1 AND " +
                    "z.endtime > -1 AND " +
                    "time < ? + 1440 AND " +
                    "(repeat & ? OR repeat = 0) " +
                    "ORDER BY time ASC LIMIT 1",
                    new String[] {
                            minutes_cur_day +"",
                            cur_day_mask +"",
                            minutes_cur_day +"",
                            tomor_day_mask +"",
                            minutes_cur_day +"",
                            cur_day_mask +"",
                            minutes_cur_day +"",
                            tomor_day_mask +""
                    });

            // Now 870 with start 480 and end 1020 repeating daily: today's start fails (480 > 870
            // is false), tomorrow's start gives 1920, today's end gives 1020, and tomorrow's end
            // fails (2460 < 2310 is false). The smallest, 1020, schedules an end at 17:00. An
            // endtime of -1 is never above the current minute, so only the last branch needs its
            // explicit test.
            if (c.moveToNext()) {
                next_condition = c.getInt(1);
                cond_start = c.getInt(2) == 1;
            } else return;

            // Tomorrow's values are folded back to clock minutes: 1920 becomes 480, 08:00.
            if (next_condition >= 1440) next_condition -= 1440;
            int next_hours = next_condition / 60;
            int next_minutes = next_condition % 60;

            // cal is still today here; the check below moves it a day ahead when needed.
            cal.set(Calendar.MINUTE, next_minutes);
            cal.set(Calendar.HOUR_OF_DAY, next_hours);
            cal.set(Calendar.SECOND, 0);

            // A time that has already passed today, or is this minute, is moved to tomorrow.
            if (cal.getTimeInMillis() <= current_time) {
                // Only the day changes; hour and minute stay as set.
                cal.add(Calendar.DAY_OF_MONTH, 1);
            }

            Intent intent = new Intent(context, PhoneReceiver.class);
            intent.putExtra("type", "time");
            intent.putExtra("is_start", cond_start);
            // event_time is minutes since midnight, 0 to 1439, not a timestamp.
            intent.putExtra("event_time", next_condition);
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            // A fixed request code with FLAG_CANCEL_CURRENT keeps one pending time alarm; each
            // call replaces the previous one. When no row is found, the method returns earlier and
            // leaves any pending alarm as it is.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 8850, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);

            Calendar now = Calendar.getInstance();
            Log.w("tasks.example", "next time condition is in " + (cal.getTimeInMillis() - now.getTimeInMillis()) / 1000 + " seconds");

        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Refreshes a task description in the database.
     *
     * @param taskid task ID
     */
    public void refreshDescription(int taskid) {
        // No row is written when the task does not exist, because buildTaskDescription then
        // returns an empty string.
        String desc = buildTaskDescription(taskid, 0, 0);
        if (!desc.isEmpty()) {
            ContentValues values = new ContentValues();

            values.put("description", buildTaskDescription(taskid, 0, 0));

            SQLiteDatabase db = getWritableDatabase();
            assert db != null;

            db.update("tasks_v1", values, "task_id = ?", new String[]{taskid + ""});
        }
    }

    /**
     * Recalculates and saves indices for the specified action ID.
     *
     * @param what_id the ID to reindex
     * @param is_start true to index the start task
     */
    public void reindexItems(int what_id, boolean is_start) {
        // Renumbers the chosen side (start or end actions) from 0 in current idx order, undone
        // rows included: idx 0, 3, 7 become 0, 1, 2. The transaction makes the renumbering all or
        // nothing.
        SQLiteDatabase db = getWritableDatabase();
        assert db != null;

        Cursor c = null;
        try {
            db.beginTransaction();

            ContentValues values = new ContentValues();

            c = db.query("what_v1", new String[] { "rowid" }, "what_id = ? AND start = ?", new String[] { what_id + "", is_start ? "1" : "0" }, null, null, "idx");
            // Returning here still runs the finally block, which ends the transaction without
            // marking it successful.
            if (c == null) return;

            int idx = 0;
            long rowid;
            while (c.moveToNext()) {
                rowid = c.getLong(0);
                values.put("idx", idx);
                db.update("what_v1", values, "rowid = ?", new String[] {rowid + ""});
                idx++;
            }

            db.setTransactionSuccessful();
        } finally {
            if (c != null) c.close();
            db.endTransaction();
        }
    }

    /**
     * Returns an empty array when the table has no rows, otherwise every rowid in cursor order.
     */
    public long[] getAllRowIds(String table) {
        SQLiteDatabase db = getReadableDatabase();
        assert db != null;

        Cursor c = null;
        try {
            c = db.query(table + "_v1", new String[] {"rowid"}, null, null, null, null, null);
            if (c == null || c.getCount() == 0) return new long[0];

            long result[] = new long[c.getCount()];
            int i = 0;
            while (c.moveToNext()) result[i++] = c.getLong(0);
            return result;
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Reads the item column, the id of the row in the type table; 0 when the row is missing.
     */
    public int getItemId(long rowId, String table) {
        SQLiteDatabase db = getReadableDatabase();
        assert db != null;

        Cursor c = null;
        try {
            c = db.query(table + "_v1", new String[]{ table + "_item" }, "rowid = ?", new String[] {Long.toString(rowId)}, null, null, null);
            if (c.moveToNext()) return c.getInt(0);
            return 0;
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Retrieves a TaskId from the database given a link identifier.
     *
     * @param link the identifier
     * @return the retrieved task id, or zero if not found.
     */
    public int getTaskIdByLink(String link) {
        // A null or empty link gives 0 without a query; otherwise the first task with that
        // link_hash wins.
        if (link == null || link.isEmpty()) return 0;

        SQLiteDatabase db = getReadableDatabase();
        assert db != null;

        Cursor c = null;
        try {
            c = db.query("tasks_v1", new String[] {"task_id"}, "link_hash = ?", new String[] {link}, null, null, null);
            if (c != null && c.moveToFirst()) return c.getInt(0);
        } finally {
            if (c != null) c.close();
        }

        return 0;
    }

    /**
     * Schedules the next check for all calendar conditions inside the database, alarmManager will
     * take care of them at the exact time specified. We always look into 2 days from now.
     *
     */
    public void scheduleCalendarAlarm() {
        // Looks for the next begin or end of a matching calendar instance, within two days of the
        // start time, and sets one alarm carrying that time and every event id due by then.
        SQLiteDatabase db = getWritableDatabase();
        assert db != null;

        Cursor c = null;
        Cursor b = null;
        // The setting is read as milliseconds; "0" is prefixed so an empty value parses as 0. A
        // stored 5000 gives 5001, so the time already handled is not chosen again.
        long next_time = Long.valueOf("0" + getSetting("LAST_CALENDAR_TIME", "")) + 1;

        // A next_time of 1 means no time was stored, so the search starts now.
        if (next_time == 1) next_time = Calendar.getInstance().getTimeInMillis();
        try {
            StringBuilder filter = new StringBuilder();
            List<String> params = new ArrayList<String>();
            StringBuilder ids = new StringBuilder();

            appendCalendarFilter(db, filter, params);
            // "()" means no enabled calendar condition exists, so no alarm is set.
            if (filter.length() == 2) return;

            // Events that match any enabled calendar condition; their ids limit the instance
            // search below.
            c = context.getContentResolver().query(
                    CalendarContract.Events.CONTENT_URI,
                    new String[] { CalendarContract.Events._ID },
                    filter.toString(),
                    params.toArray(new String[params.size()]),
                    null
            );

            if (c == null || !c.moveToFirst()) return;
            ids.append(c.getString(0));

            while (c.moveToNext()) {
                ids.append(",").append(c.getString(0));
            }

            // Only timed instances are kept: all-day instances and cancelled ones are excluded.
            String desired = CalendarContract.Instances.ALL_DAY + " = 0 AND " +
                    CalendarContract.Instances.SELF_ATTENDEE_STATUS + "!=" + CalendarContract.Events.STATUS_CANCELED + " AND " +
                    CalendarContract.Instances.STATUS + "!=" + CalendarContract.Events.STATUS_CANCELED + " AND " +
                    CalendarContract.Instances.EVENT_ID + " IN (" + ids + ")";

            // The window runs from next_time to 48 hours after it, sorted by begin time.
            b = context.getContentResolver().query(
                    CalendarContract.Instances.CONTENT_URI
                            .buildUpon()
                            .appendPath(Long.toString(next_time))
                            .appendPath(Long.toString(next_time + DateUtils.DAY_IN_MILLIS * 2))
                            .build(),
                    new String[]{
                            CalendarContract.Instances.EVENT_ID,
                            CalendarContract.Instances.BEGIN,
                            CalendarContract.Instances.END,
                            CalendarContract.Instances.CALENDAR_ID
                    },
                    desired,
                    null,
                    CalendarContract.Instances.BEGIN
            );

            if (b == null || !b.moveToFirst()) return;

            String eventIds = b.getString(0);
            // An instance that began before next_time triggers at its end, otherwise at its begin.
            // With next_time 1000, an instance from 800 to 1500 gives 1500, and one beginning at
            // 1200 gives 1200.
            long trigger_time = b.getLong(1) < next_time ? b.getLong(2) : b.getLong(1);

            while (b.moveToNext()) {
                // Every later row whose own trigger is not after trigger_time is added to the
                // list, so events due at the same moment share one alarm.
                if ((b.getLong(1) < next_time ? b.getLong(2) : b.getLong(1)) <= trigger_time) {
                    eventIds += "," + b.getString(0);
                }
            }

            Intent intent = new Intent(context, PhoneReceiver.class);
            intent.putExtra("type", "calendar");
            // event_ids is the comma-separated list checkCalendarConditions takes as its events
            // argument.
            intent.putExtra("event_time", trigger_time);
            intent.putExtra("event_ids", eventIds);
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            // A fixed request code with FLAG_CANCEL_CURRENT keeps one pending calendar alarm; each
            // call replaces it.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 7525, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            alarmManager.set(AlarmManager.RTC_WAKEUP, trigger_time, pendingIntent);
            Log.w("tasks.example", "next calendar condition is in " + (trigger_time - next_time ) / 1000 + " seconds");

        } finally {
            if (c != null) c.close();
            if (b != null) b.close();
        }
    }

    /**
     * Unless started actions with end phase remain, decrements the counts of the task's
     * last stacks and deletes the task from the last_tasks_v1 table.
     *
     * @param task_id task id
     */
    public void removeFromLastStack(int task_id) {
        // The check covers enabled actions in START_WITH_END across all enabled tasks, not only
        // task_id; while any exist, counts and memberships are left alone.
        SQLiteDatabase db = getWritableDatabase();
        assert db != null;

        Cursor c = null;
        try {
            c = db.rawQuery("SELECT w.what_id FROM tasks_v1 AS t, what_v1 AS w WHERE t.what_id = w.what_id " +
                    "AND t.enabled = 1 AND w.enabled = 1 AND w.start_type = " + TriggerPhase.START_WITH_END.ordinal(), null);

            // A null cursor or any remaining started action ends the method without changes.
            if (c == null || c.getCount() > 0) return;

            // Each stack this task is a member of loses one from its count, never going below 0.
            // The UPDATE through rawQuery runs when moveToFirst steps the cursor.
            db.rawQuery("UPDATE last_v1 SET count = count - 1 WHERE count > 0 AND last_id IN (" +
                    "SELECT last_id FROM last_tasks_v1 WHERE task_id = ?) ", new String[] { task_id + "" } ).moveToFirst();
            // The memberships are removed after the counts, since the subquery above reads them.
            db.delete("last_tasks_v1", "task_id = ?", new String[] { task_id +"" });
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Copies a task to a new disabled and expanded task, with all its conditions and actions.
     *
     * @param taskId task id to copy
     */
    public void copyTask(int taskId) {
        // Everything happens in one transaction, and every early return ends it unsuccessfully, so
        // a copy that cannot be completed leaves no rows behind.
        SQLiteDatabase db = getWritableDatabase();
        assert db != null;

        Cursor c = null;
        Cursor t = null;
        Cursor o = null;
        String[] all = { "*" };
        try {
            db.beginTransaction();

            ContentValues values = new ContentValues();

            c = db.query("tasks_v1", all, "task_id = ?", new String[] { taskId + "" }, null, null, null);
            if (c == null) return;

            // A missing task returns after closing the cursor, with nothing written.
            if (!c.moveToFirst()) { c.close(); return; }

            // Fill in basic information
            for (int i = 0; i < c.getColumnCount(); i++) copyColumn(c, i, values);
            // Without the key the insert gives the copy a new task_id.
            values.remove("task_id");
            // The copy gets its own link and is not started.
            values.remove("link_hash");
            values.remove("start_type");

            // Load some information from the original task.
            int when_id = c.getInt(c.getColumnIndexOrThrow("when_id"));
            // These ids select the original's groups; the copy gets new groups below.
            int what_id = c.getInt(c.getColumnIndexOrThrow("what_id"));
            String label = c.getString(c.getColumnIndexOrThrow("label"));
            // copy holds the id of the first original: copying task 7 (copy 0) stores 7, and
            // copying that copy stores 7 again.
            int copy = c.getInt(c.getColumnIndexOrThrow("copy"));
            if (copy == 0) copy = taskId;

            values.put("copy", copy);
            // "Night" becomes "Copy Night", and a label already starting with "Copy " stays as it
            // is; a null label gives "Copy ".
            values.put("label", label != null && label.startsWith("Copy ") ? label : "Copy " + (label != null ? label : ""));

            c.close();

            int new_when = 0, new_what = 0, item = 0;

            // Copy the actions
            o = db.query("what_v1", all, "what_id = ?", new String[] { what_id + "" }, null, null, "idx");
            if (o == null) return;

            // Actions are copied in idx order; the first one inserted becomes the head of the new
            // group.
            while (o.moveToNext()) {

                ContentValues row = new ContentValues();
                // Fill in basic information, for the actions table
                for (int i = 0; i < o.getColumnCount(); i++) copyColumn(o, i, row);

                // The group row keeps every other column of the original, such as start, restore,
                // idx and flag, but starts in group 0 until new_what is known.
                row.put("what_id", new_what);

                // Copy the type-specific row
                item = o.getInt(o.getColumnIndexOrThrow("what_item"));
                // The type row is found by its key column, what_id, equal to the original's
                // what_item.
                String type = o.getString(o.getColumnIndexOrThrow("what_type"));
                t = db.query("what_" + type + "_v1", all, "what_id = ?", new String[] { item + "" }, null, null, null);
                if (t == null) continue;
                if (!t.moveToFirst()) { t.close(); continue; }

                ContentValues internal = new ContentValues();
                for (int i = 0; i < t.getColumnCount(); i++) copyColumn(t, i, internal);
                t.close(); t = null;
                // The key column is removed so the insert assigns a new one, which becomes the
                // copied group row's what_item.
                internal.remove("what_id");

                // Insert all of the above in the database now
                item = (int) db.insert("what_" + type + "_v1", null, internal);
                // When the type row cannot be inserted the action is skipped, and its group row is
                // never written.
                if (item == -1) continue;

                row.put("what_item", item);
                item = (int) db.insert("what_v1", null, row);

                if (item == -1) {
                    continue;
                }

                // The first group row inserted becomes the group: rowid 40 sets its own what_id to
                // 40, and every later row of this copy is inserted with 40.
                if (new_what == 0) {
                    new_what = item;
                    row.clear();
                    row.put("what_id", new_what);

                    // Change what_id, the parent of all actions from 0 to the newly created id
                    db.update("what_v1", row, "rowid = ?", new String[] { new_what + "" });
                }
            }

            o.close();
            o = null;

            // Do the exact same for conditions
            o = db.query("when_v1", all, "when_id = ?", new String[] { when_id + "" }, null, null, "idx");
            // Conditions are copied the same way, with when_* tables and columns.
            if (o == null) return;

            while (o.moveToNext()) {

                ContentValues row = new ContentValues();
                for (int i = 0; i < o.getColumnCount(); i++) copyColumn(o, i, row);

                // The condition row keeps its other columns and starts in group 0 until new_when
                // is known.
                row.put("when_id", new_when);

                item = o.getInt(o.getColumnIndexOrThrow("when_item"));
                String type = o.getString(o.getColumnIndexOrThrow("when_type"));
                t = db.query("when_" + type + "_v1", all, "when_id = ?", new String[] { item + "" }, null, null, null);
                if (t == null) continue;
                if (!t.moveToFirst()) { t.close(); continue; }

                ContentValues internal = new ContentValues();
                for (int i = 0; i < t.getColumnCount(); i++) copyColumn(t, i, internal);
                t.close(); t = null;
                // The key is removed so the copied type row gets a new one, which becomes
                // when_item.
                internal.remove("when_id");

                item = (int) db.insert("when_" + type + "_v1", null, internal);
                if (item == -1) continue;

                row.put("when_item", item);
                item = (int) db.insert("when_v1", null, row);

                if (item == -1) {
                    continue;
                }

                // The first condition row inserted sets when_id to its own rowid, and the later
                // rows are inserted with that id.
                if (new_when == 0) {
                    new_when = item;
                    row.clear();
                    row.put("when_id", new_when);
                    db.update("when_v1", row, "rowid = ?", new String[] { new_when + "" });
                }
            }

            o.close();
            o = null;

            // Without at least one copied action and one copied condition no task is created, and
            // the transaction is rolled back.
            if (new_what == 0 || new_when == 0) return;

            values.put("what_id", new_what);
            values.put("when_id", new_when);
            // The copy is shown expanded and disabled, so it never starts on its own.
            values.put("expanded", 1);
            values.put("enabled", 0);
            int newid = (int) db.insert("tasks_v1", null, values);
            if (newid == -1) return;

            // The description is rebuilt from the new groups and the "Copy" label.
            String desc = buildTaskDescription(newid, 0, 0);
            values.clear();
            values.put("description", desc);
            db.update("tasks_v1", values, "task_id = ?", new String[] { newid + "" });

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Selects all tasks not marked for undo.
     *
     * @return whether any task was changed
     */
    public boolean selectAllTasks() {
        // changes() counts rows the update matched, including tasks already selected, so true
        // means at least one task not marked for undo exists.
        SQLiteDatabase db = getWritableDatabase();
        assert db != null;

        ContentValues values = new ContentValues();
        values.put("selected", true);

        db.update("tasks_v1", values, "undo = 0", null);
        if (_changes(db) <= 0) return false;
        return true;
    }

    /**
     * Returns the task label.
     */
    public String getTaskLabel(int taskId) {
        // An unknown task or a NULL label gives an empty string.
        SQLiteDatabase db = getReadableDatabase();
        assert db != null;

        Cursor c = db.query("tasks_v1", new String[] { "label" }, "task_id = ?", new String[] {taskId + ""}, null, null, null);
        if (!c.moveToFirst()) {
            c.close();
            return "";
        }

        String result = c.getString(0);
        c.close();
        if (result == null) result = "";
        return result;
    }

    /**
     * Makes all tasks unselected.
     *
     */
    public void deselectAll() {
        // Clears selected on every task, undone tasks included.
        SQLiteDatabase db = getWritableDatabase();
        assert db != null;

        ContentValues values = new ContentValues();
        values.put("selected", false);

        db.update("tasks_v1", values, null, null);
    }

    /**
     * Quick way for assertions, returns the count of selected tasks.
     *
     * @return count of selected tasks
     */
    public int countSelected() {
        // Counts every selected row, without looking at undo.
        SQLiteDatabase db = getReadableDatabase();
        assert db != null;

        SQLiteStatement statement = db.compileStatement("SELECT COUNT(1) FROM tasks_v1 WHERE selected = 1");
        assert statement != null;

        return (int) statement.simpleQueryForLong();
    }

    /**
     * Renumbers the indexlist for a specified when ID.
     *
     * @param when_id specified ID
     */
    public void renumberWhen(int when_id) {
        // Renumbers every condition row of the group from 0 in current idx order; idx 2, 5, 9
        // become 0, 1, 2.
        SQLiteDatabase db = getWritableDatabase();
        assert db != null;

        Cursor c = null;
        try {
            db.beginTransaction();

            ContentValues values = new ContentValues();

            c = db.query("when_v1", new String[] { "rowid" }, "when_id = ?", new String[] { when_id + "" }, null, null, "idx");
            // Returning here ends the transaction unsuccessfully through the finally block.
            if (c == null) return;

            int idx = 0;
            long rowid;
            while (c.moveToNext()) {
                rowid = c.getLong(0);
                values.put("idx", idx);
                db.update("when_v1", values, "rowid = ?", new String[] {rowid + ""});
                idx++;
            }

            db.setTransactionSuccessful();
        } finally {
            if (c != null) c.close();
            db.endTransaction();
        }
    }

    /**
     * Returns a cursor object containing all the tasks in the db not marked for undo.
     */
    public Cursor queryTasks() {
        // Sorted by idx and then by task_id, so tasks with equal idx keep creation order.
        SQLiteDatabase db = getReadableDatabase();
        assert db != null;

        return db.query("tasks_v1", new String[]{
                        "task_id",
                        "enabled",
                        "selected",
                        "description",
                        "when_id",
                        "what_id",
                        "idx",
                        "expanded"
                }, "undo = 0", new String[] { }, null, null,
                "idx ASC, task_id ASC");
    }

    /**
     * Return a cursor containing the inverse phone conditions inside a specific task.
     *
     * @param taskid obvious
     * @return ordinary cursor object, usable in SimpleCursorAdapter
     */
    public Cursor queryPhoneConditions(int taskid) {
        // Only conditions with inverse = 1 and no undo are returned. The group row id is aliased
        // as _id, the name Android cursor adapters require.
        SQLiteDatabase db = getReadableDatabase();
        assert db != null;

        return db.rawQuery("SELECT w.rowid AS _id, z.phone AS number FROM " +
                        "when_phone_v1 AS z, when_v1 AS w, tasks_v1 AS t WHERE " +
                        "z.inverse = 1 AND z.when_id = w.when_item AND w.when_type = 'phone' AND " +
                        "t.task_id = ? AND t.when_id = w.when_id AND w.undo = 0",
                new String[] { taskid + "" });
    }

    /**
     * Marks the selected tasks as undoable and removes them from the last stacks.
     */
    public void undoSelectedTasks() {
        SQLiteDatabase db = getWritableDatabase();
        assert db != null;

        Cursor c = null, i = null;
        // The same undo encoding as markTaskUndo: 1 for a disabled task, 2 for an enabled one. The
        // UPDATE runs when the cursor is stepped below.
        c = db.rawQuery("UPDATE tasks_v1 SET undo = enabled + 1, enabled = 0, selected = 0 WHERE selected = 1", new String[] {});
        if (c != null) {
            c.moveToFirst();
            c.close();

            // The subquery reads every task with undo > 0, including tasks undone by earlier
            // calls.
            i = db.rawQuery("SELECT last_id FROM last_tasks_v1 WHERE task_id IN (SELECT task_id FROM tasks_v1 WHERE undo > 0)", new String[] { });
            if (i != null && i.moveToFirst()) {
                StringBuilder last_ids = new StringBuilder();
                last_ids.append(i.getInt(0));

                while (i.moveToNext()) {
                    last_ids.append(",").append(i.getInt(0));
                }
                i.close();

                // Each listed stack loses one from its count, never going below 0.
                c = db.rawQuery("UPDATE last_v1 SET count = count - 1 WHERE count > 0 AND last_id IN (" + last_ids + ")", new String[] { });
                c.moveToFirst(); c.close();

                c = db.rawQuery("DELETE FROM last_tasks_v1 WHERE last_id IN (" + last_ids + ")", new String[] { });
                c.moveToFirst(); c.close();
            }
        }
    }

    /**
     * Permanently removes all entities that were marked for undo.
     */
    public void purgeUndone() {
        // Group rows are deleted while the task rows still carry their undo flag, because the
        // subqueries read when_id and what_id from those task rows; deleting the tasks first would
        // leave their groups behind. Rows undone on their own (undo > 0) go in the same
        // statements.
        SQLiteDatabase db = getWritableDatabase();
        assert db != null;

        Cursor c = null;
        try {
            db.beginTransaction();

            // Each statement issued through rawQuery runs when its cursor is moved.
            c = db.rawQuery("DELETE FROM when_v1 WHERE when_id IN (SELECT when_id FROM tasks_v1 WHERE undo > 0) OR undo > 0", new String[]{});
            c.moveToFirst();
            c.close();

            c = db.rawQuery("DELETE FROM what_v1 WHERE what_id IN (SELECT what_id FROM tasks_v1 WHERE undo > 0) OR undo > 0", new String[]{});
            c.moveToFirst();
            c.close();

            // Tasks go last, after their group ids have been used above.
            c = db.rawQuery("DELETE FROM tasks_v1 WHERE undo > 0", new String[] { });
            c.moveToFirst();
            db.setTransactionSuccessful();

        } finally {
            if (c != null) c.close();
            db.endTransaction();
        }
    }

    /**
     * Re-enables tasks that were enabled when undone, clears undo on every task, then restores
     * undone condition and action rows to their saved enabled state and rebuilds the descriptions
     * of the affected tasks, all in one transaction.
     */
    public void restoreUndoneTasks() {
        SQLiteDatabase db = getWritableDatabase();
        assert db != null;

        List<Integer> affected_tasks;
        Cursor c = null;
        try {
            db.beginTransaction();

            c = db.query("tasks_v1", new String[] {"task_id", "when_id", "what_id", "undo"}, "undo > 0", new String[] {}, null, null, null);

            while (c.moveToNext()) {
                int task_id = c.getInt(0);
                // undo holds the former enabled state plus one
                boolean was_enabled = c.getInt(3) == 2;
                // An undo of 2 means the task was enabled; the enabling path only sets enabled,
                // asks the background provider to run and refreshes the list. A task stored as 1
                // stays disabled.
                if (was_enabled) setTaskEnabled(task_id, true, true);
            }

            ContentValues values = new ContentValues();
            values.put("undo", 0);
            // Clears undo on every task row, not only the rows read above.
            db.update("tasks_v1", values, null, null);
            c.close();

            // Affected tasks are collected before the next updates clear undo on their rows, since
            // afterwards they could no longer be found.
            c = db.rawQuery("SELECT task_id FROM tasks_v1 AS t, when_v1 AS w WHERE t.when_id = w.when_id AND w.undo > 0 UNION " +
                    "SELECT task_id FROM tasks_v1 AS t, what_v1 AS w WHERE t.what_id = w.what_id AND w.undo > 0", new String[] {});

            affected_tasks = new ArrayList<Integer>();
            while (c.moveToNext()) {
                affected_tasks.add(c.getInt(0));
            }
            c.close();

            // enabled = undo brings back the state deactivateCondition saved; undo > 0 only
            // matches rows that were enabled.
            c = db.rawQuery("UPDATE when_v1 SET enabled = undo, undo = 0 WHERE undo > 0", new String[]{});
            c.moveToFirst();
            c.close();

            c = db.rawQuery("UPDATE what_v1 SET enabled = undo, undo = 0 WHERE undo > 0", new String[]{});
            c.moveToFirst();
            c.close();

            for (int taskid : affected_tasks) {
                // Descriptions are rebuilt once the rows count again, since buildTaskDescription
                // skips undone rows.
                refreshDescription(taskid);
            }

            db.setTransactionSuccessful();
        } finally {
            if (c != null) c.close();
            db.endTransaction();
        }
    }

    /**
     * Returns true if the user has undoable tasks, conditions or actions in the app.
     */
    public boolean hasUndoable() {
        // True when any task, condition or action carries a positive undo.
        SQLiteDatabase db = getReadableDatabase();
        assert db != null;

        Cursor c = db.rawQuery("SELECT rowid FROM tasks_v1 WHERE undo > 0 UNION " +
                               "SELECT when_id FROM when_v1 WHERE undo > 0 UNION " +
                               "SELECT what_id FROM what_v1 WHERE undo > 0", new String[] { });
        boolean result = c.moveToFirst() && c.getCount() > 0;
        c.close();
        return result;
    }

    /**
     * Sets the enabled status of all tasks to false.
     */
    public void disableAllTasks() {
        // Only the enabled column changes; phases and stack memberships are left as they are.
        SQLiteDatabase db = getWritableDatabase();
        assert db != null;

        Cursor c = db.rawQuery("UPDATE tasks_v1 SET enabled = 0", new String[] { });
        c.moveToFirst();
        c.close();
    }

    /**
     * Clears the running flags and start types of all entities and deletes the statistics.
     */
    public void resetRunningState() {
        // Every phase returns to UNKNOWN, so the next updateConditionState call treats every
        // matching condition as a change.
        SQLiteDatabase db = getWritableDatabase();
        assert db != null;

        // running is cleared together with the phase for every condition row.
        Cursor c = db.rawQuery("UPDATE when_v1 SET running = 0, start_type = " + TriggerPhase.UNKNOWN.ordinal(), new String[] { });
        c.moveToFirst();
        c.close();
        c = db.rawQuery("UPDATE tasks_v1 SET start_type = " + TriggerPhase.UNKNOWN.ordinal(), new String[] { });
        c.moveToFirst();
        c.close();
        c = db.rawQuery("UPDATE what_v1 SET start_type = " + TriggerPhase.UNKNOWN.ordinal(), new String[] { });
        c.moveToFirst();
        c.close();
        db.delete("stats_v1", "", new String[] { });
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Schema-built tables are created first, then the hand-written type tables. Every type
        // table keys on an INTEGER PRIMARY KEY named when_id or what_id, which SQLite makes an
        // alias of rowid, so joins on c.rowid and on z.when_id reach the same row.
        for (int i = 0; i < SCHEMAS.size(); i++) {
            TableSchema schema = (TableSchema)SCHEMAS.get(i);
            db.execSQL(schema.toString());
        }

        String[] creationSQL = {
                "CREATE TABLE `what_message_v1` (\n" +
                        "  `what_id` INTEGER PRIMARY KEY,\n" +
                        "  `enabled` INTEGER NOT NULL DEFAULT 1,\n" +
                        "  `message` TEXT\n" +
                        ");",

                "CREATE TABLE `when_time_v1` (\n" +
                        "  `when_id` INTEGER PRIMARY KEY,\n" +
                        "  `enabled` INTEGER NOT NULL DEFAULT 1,\n" +
                        "  `repeat` INTEGER DEFAULT NULL,\n" +
                        "  `starttime` INTEGER DEFAULT NULL,\n" +
                        "  `endtime` INTEGER DEFAULT NULL\n" +
                        ");",

                "CREATE TABLE `what_states_v1` (\n" +
                        "  `what_id` INTEGER PRIMARY KEY,\n" +
                        "  `enabled` INTEGER NOT NULL DEFAULT 1,\n" +
                        "  `device` TEXT,\n" +
                        "  `state` TEXT\n" +
                        ");",

                "CREATE TABLE `what_media_v1` (\n" +
                        "  `what_id` INTEGER PRIMARY KEY,\n" +
                        "  `enabled` INTEGER NOT NULL DEFAULT 1,\n" +
                        "  `type` INT NOT NULL,\n" +
                        "  `playlist` TEXT NOT NULL DEFAULT '',\n" +
                        "  `playlist_id` INT NOT NULL DEFAULT 0,\n" +
                        "  `song_name` TEXT NOT NULL DEFAULT '',\n" +
                        "  `song_id` INT NOT NULL DEFAULT 0\n" +
                        ");",

                "CREATE TABLE `what_brightness_v1` (\n" +
                        "  `what_id` INTEGER PRIMARY KEY,\n" +
                        "  `enabled` INTEGER NOT NULL DEFAULT 1,\n" +
                        "  `level` INT NOT NULL\n" +
                        ");",

                "CREATE TABLE `what_volumecontrol_v1` (\n" +
                        "  `what_id` INTEGER PRIMARY KEY,\n" +
                        "  `enabled` INTEGER NOT NULL DEFAULT 1,\n" +
                        "  `volume_media` INTEGER NOT NULL,\n" +
                        "  `link_ringtone_notification` INTEGER NOT NULL,\n" +
                        "  `volume_ringtone` INTEGER NOT NULL,\n" +
                        "  `volume_notification` INTEGER NOT NULL,\n" +
                        "  `volume_alarm` INTEGER NOT NULL,\n" +
                        "  `vibrate` INTEGER NOT NULL,\n" +
                        "  `ignore` INTEGER NOT NULL DEFAULT 0\n" +
                        ");",

                "CREATE TABLE `when_media_v1` (\n" +
                        "  `when_id` INTEGER PRIMARY KEY,\n" +
                        "  `enabled` INTEGER NOT NULL DEFAULT 1,\n" +
                        "  `button` INTEGER NOT NULL,\n" +
                        "  `held` INTEGER NOT NULL\n" +
                        ");",

                "CREATE TABLE `when_dock_v1` (\n" +
                        "  `when_id` INTEGER PRIMARY KEY,\n" +
                        "  `enabled` INTEGER NOT NULL DEFAULT 1\n" +
                        ");",

                "CREATE TABLE `when_headset_v1` (\n" +
                        "  `when_id` INTEGER PRIMARY KEY,\n" +
                        "  `enabled` INTEGER NOT NULL DEFAULT 1,\n" +
                        "  `state` INTEGER NOT NULL\n" +
                        ");",

                "CREATE TABLE `when_charger_v1` (\n" +
                        "  `when_id` INTEGER PRIMARY KEY,\n" +
                        "  `enabled` INTEGER NOT NULL DEFAULT 1,\n" +
                        "  `state` INTEGER NOT NULL\n" +
                        ");",

                "CREATE TABLE `when_geofence_v1` (\n" +
                        "  `when_id` INTEGER PRIMARY KEY,\n" +
                        "  `enabled` INTEGER NOT NULL DEFAULT 1,\n" +
                        "  `latitude` REAL NOT NULL,\n" +
                        "  `longitude` REAL NOT NULL,\n" +
                        "  `radius` REAL NOT NULL,\n" +
                        "  `expiration` INTEGER NOT NULL,\n" +
                        "  `transition` INTEGER NOT NULL,\n" +
                        "  `friendly_name` TEXT NOT NULL,\n" +
                        "  `friendly_type` INTEGER NOT NULL\n" +
                        ");",

                "CREATE TABLE `when_activity_v1` (\n" +
                        "  `when_id` INTEGER PRIMARY KEY,\n" +
                        "  `enabled` INTEGER NOT NULL DEFAULT 1,\n" +
                        "  `activity` INTEGER NOT NULL\n" +
                        ");",

                "CREATE TABLE `when_location_v1` (\n" +
                        "  `when_id` INTEGER PRIMARY KEY,\n" +
                        "  `enabled` INTEGER NOT NULL DEFAULT 1,\n" +
                        "  `lat` REAL NOT NULL,\n" +
                        "  `lng` REAL NOT NULL,\n" +
                        "  `rad` REAL NOT NULL,\n" +
                        "  `inverse` INTEGER NOT NULL DEFAULT 0,\n" +
                        "  `description` TEXT NOT NULL DEFAULT ''\n" +
                        ");",

                "CREATE TABLE `when_calendar_v1` (\n" +
                        "  `when_id` INTEGER PRIMARY KEY,\n" +
                        "  `enabled` INTEGER NOT NULL DEFAULT 1,\n" +
                        "  `title` TEXT NOT NULL,\n" +
                        "  `available` INT NOT NULL,\n" +
                        "  `desc` TEXT NOT NULL,\n" +
                        "  `identifier` INT NOT NULL,\n" +
                        "  `cal_name` TEXT NOT NULL DEFAULT '',\n" +
                        "  `location` TEXT NOT NULL,\n" +
                        "  `last_sync` INT NOT NULL DEFAULT 0\n" +
                        ");",

                "CREATE TABLE `when_phone_v1` (\n" +
                        "  `when_id` INTEGER PRIMARY KEY,\n" +
                        "  `enabled` INTEGER NOT NULL DEFAULT 1,\n" +
                        "  `phone` TEXT NOT NULL DEFAULT '',\n" +
                        "  `private` INTEGER NOT NULL DEFAULT 0,\n" +
                        "  `unrecognized` INTEGER NOT NULL DEFAULT 0,\n" +
                        "  `kind` TEXT NOT NULL DEFAULT '',\n" +
                        "  `contact` TEXT NOT NULL DEFAULT '',\n" +
                        "  `inverse` INTEGER NOT NULL DEFAULT 0,\n" +
                        "  `contents` TEXT NOT NULL DEFAULT '%'\n" +
                        ");",

                "CREATE TABLE `what_phone_v1` (\n" +
                        "  `what_id` INTEGER PRIMARY KEY,\n" +
                        "  `enabled` INTEGER NOT NULL DEFAULT 1,\n" +
                        "  `target` TEXT NOT NULL DEFAULT '',\n" +
                        "  `contact` TEXT NOT NULL DEFAULT ''\n" +
                        ");",

                "CREATE TABLE `what_navigation_v1` (\n" +
                        "  `what_id` INTEGER PRIMARY KEY,\n" +
                        "  `enabled` INTEGER NOT NULL DEFAULT 1,\n" +
                        "  `address` TEXT NOT NULL DEFAULT ''" +
                        ");",

                "CREATE TABLE `what_launch_v1` (\n" +
                        "  `what_id` INTEGER PRIMARY KEY,\n" +
                        "  `enabled` INTEGER NOT NULL DEFAULT 1,\n" +
                        "  `package` TEXT NOT NULL DEFAULT '',\n" +
                        "  `display` TEXT NOT NULL DEFAULT '',\n" +
                        "  `root` INTEGER NOT NULL DEFAULT 0\n" +
                        ");",

                "CREATE TABLE `what_terminate_v1` (\n" +
                        "  `what_id` INTEGER PRIMARY KEY,\n" +
                        "  `enabled` INTEGER NOT NULL DEFAULT 1,\n" +
                        "  `package` TEXT NOT NULL DEFAULT '',\n" +
                        "  `display` TEXT NOT NULL DEFAULT '',\n" +
                        "  `root` INTEGER NOT NULL DEFAULT 0\n" +
                        ");",

                "CREATE TABLE `when_settings_v1` (\n" +
                        "  `when_id` INTEGER PRIMARY KEY,\n" +
                        "  `enabled` INTEGER NOT NULL DEFAULT 1,\n" +
                        "  `statistics` INTEGER NOT NULL DEFAULT 0,\n" +
                        "  `activity_timeout` INTEGER NOT NULL DEFAULT 0\n" +
                        ");",

                "CREATE TABLE `what_sms_v1` (\n" +
                        "  `what_id` INTEGER PRIMARY KEY,\n" +
                        "  `enabled` INTEGER NOT NULL DEFAULT 1,\n" +
                        "  `target` TEXT NOT NULL DEFAULT '',\n" +
                        "  `target_name` TEXT NOT NULL DEFAULT '',\n" +
                        "  `message` TEXT NOT NULL DEFAULT ''\n" +
                        ");",

                "CREATE TABLE `when_battery_v1` (\n" +
                        "  `when_id` INTEGER PRIMARY KEY,\n" +
                        "  `enabled` INTEGER NOT NULL DEFAULT 1\n" +
                        ");",

                "CREATE TABLE `when_boot_v1` (\n" +
                        "  `when_id` INTEGER PRIMARY KEY,\n" +
                        "  `enabled` INTEGER NOT NULL DEFAULT 1\n" +
                        ");",

                "CREATE TABLE `when_wifi_v1` (\n" +
                        "  `when_id` INTEGER PRIMARY KEY,\n" +
                        "  `enabled` INTEGER NOT NULL DEFAULT 1,\n" +
                        "  `ssid` TEXT NOT NULL DEFAULT '%',\n" +
                        "  `bssid` TEXT NOT NULL DEFAULT '%',\n" +
                        "  `ip` TEXT NOT NULL DEFAULT '%',\n" +
                        "  `inverse` INTEGER NOT NULL DEFAULT 0\n" +
                        ");",

                "CREATE TABLE `when_shortcut_v1` (\n" +
                        "  `when_id` INTEGER PRIMARY KEY,\n" +
                        "  `enabled` INTEGER NOT NULL DEFAULT 1,\n" +
                        "  `appname` TEXT NOT NULL DEFAULT '',\n" +
                        "  `appactionid` INTEGER NOT NULL DEFAULT 0,\n" +
                        "  `title` TEXT NOT NULL DEFAULT ''\n" +
                        ");",

                "CREATE TABLE `when_hdmi_v1` (\n" +
                        "  `when_id` INTEGER PRIMARY KEY,\n" +
                        "  `enabled` INTEGER NOT NULL DEFAULT 1\n" +
                        ");",

                "CREATE TABLE `when_bluetooth_v1` (\n" +
                        "  `when_id` INTEGER PRIMARY KEY,\n" +
                        "  `enabled` INTEGER NOT NULL DEFAULT 1,\n" +
                        "  `mac` TEXT NOT NULL DEFAULT '%',\n" +
                        "  `name` TEXT NOT NULL DEFAULT '',\n" +
                        "  `inverse` INTEGER NOT NULL DEFAULT 0\n" +
                        ");"
        };

        for (String sql : creationSQL) {
            db.execSQL(sql);
        }

        ContentValues values = new ContentValues();
        values.put("key", "ANDROID_ID");
        // The device's ANDROID_ID is stored once as a setting and read back by buildSupportReport.
        values.put("value", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        db.insert("settings_v1", null, values);

        values.clear();
        values.put("key", "INSTALL_VERSION");
        // Matches the database version passed to the constructor.
        values.put("value", "49");
        db.insert("settings_v1", null, values);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No case breaks, so an old version runs its own steps and then every later one in order:
        // from 42 it adds the root columns, then runs the steps of 43, 44/45, 46/47 and 48. An old
        // version with no case label queues nothing.
        List<String> sqlQueue = new ArrayList<String>();
        // Set by the step that empties settings_v1, so the transaction below writes ANDROID_ID
        // again.
        boolean recreateId = false;
        switch (oldVersion) {
            case 9:
                sqlQueue.add("CREATE TABLE `what_media_v1` (\n" +
                        "  `what_id` INTEGER PRIMARY KEY,\n" +
                        "  `type` VARCHAR NOT NULL,\n" +
                        "  `playlist` VARCHAR NOT NULL\n" +
                        ");");
            case 10:
                sqlQueue.add("ALTER TABLE `when_v1` ADD COLUMN `taskdesc` text NOT NULL DEFAULT ''");
                sqlQueue.add("ALTER TABLE `what_v1` ADD COLUMN `taskdesc` text NOT NULL DEFAULT ''");
            case 11:
                sqlQueue.add("CREATE TABLE `what_brightness_v1` (\n" +
                        "  `what_id` INTEGER PRIMARY KEY,\n" +
                        "  `level` REAL NOT NULL\n" +
                        ");");
            case 15:
                sqlQueue.add("CREATE TABLE `when_geofence_v1` (\n" +
                        "  `when_id` INTEGER PRIMARY KEY,\n" +
                        "  `enabled` INTEGER NOT NULL DEFAULT 1,\n" +
                        "  `latitude` REAL NOT NULL,\n" +
                        "  `longitude` REAL NOT NULL,\n" +
                        "  `radius` REAL NOT NULL,\n" +
                        "  `expiration` INTEGER NOT NULL,\n" +
                        "  `transition` INTEGER NOT NULL,\n" +
                        "  `friendly_name` TEXT NOT NULL,\n" +
                        "  `friendly_type` INTEGER NOT NULL\n" +
                        ");");

                sqlQueue.add("CREATE TABLE `when_activity_v1` (\n" +
                        "  `when_id` INTEGER PRIMARY KEY,\n" +
                        "  `enabled` INTEGER NOT NULL DEFAULT 1,\n" +
                        "  `activity` INTEGER NOT NULL\n" +
                        ");");
            case 16:
                sqlQueue.add("ALTER TABLE `when_v1` ADD COLUMN `running` INT NOT NULL DEFAULT 0");
            case 17:
                sqlQueue.add("CREATE TABLE `when_location_v1` (\n" +
                        "  `when_id` INTEGER PRIMARY KEY,\n" +
                        "  `enabled` INTEGER NOT NULL DEFAULT 1,\n" +
                        "  `lat` INTEGER NOT NULL,\n" +
                        "  `lng` INTEGER NOT NULL,\n" +
                        "  `rad` INTEGER NOT NULL\n" +
                        ");");
            case 18:
                sqlQueue.add("DROP TABLE `when_location_v1`;");
                sqlQueue.add("DELETE FROM `when_v1` WHERE when_type = 'location';");
                sqlQueue.add("CREATE TABLE `when_location_v1` (\n" +
                        "  `when_id` INTEGER PRIMARY KEY,\n" +
                        "  `enabled` INTEGER NOT NULL DEFAULT 1,\n" +
                        "  `lat` REAL NOT NULL,\n" +
                        "  `lng` REAL NOT NULL,\n" +
                        "  `rad` REAL NOT NULL\n" +
                        ");");
            case 19:
                sqlQueue.add("CREATE TABLE `when_calendar_v1` (\n" +
                        "  `when_id` INTEGER PRIMARY KEY,\n" +
                        "  `enabled` INTEGER NOT NULL DEFAULT 1,\n" +
                        "  `title` TEXT NOT NULL,\n" +
                        "  `available` INT NOT NULL,\n" +
                        "  `desc` TEXT NOT NULL,\n" +
                        "  `identifier` INT NOT NULL,\n" +
                        "  `location` TEXT NOT NULL\n" +
                        ");");
            case 20:
                sqlQueue.add("ALTER TABLE `when_calendar_v1` ADD COLUMN `cal_name` text NOT NULL DEFAULT ''");
                sqlQueue.add("ALTER TABLE `when_calendar_v1` ADD COLUMN `last_sync` INT NOT NULL DEFAULT 0");
            case 22:
                sqlQueue.add("CREATE TABLE `when_phone_v1` (\n" +
                        "  `when_id` INTEGER PRIMARY KEY,\n" +
                        "  `enabled` INTEGER NOT NULL DEFAULT 1,\n" +
                        "  `phone` TEXT NOT NULL DEFAULT ''\n" +
                        ");");

                // This phone action table keys on when_id; the step for version 30 rebuilds it
                // with what_id.
                sqlQueue.add("CREATE TABLE `what_phone_v1` (\n" +
                        "  `when_id` INTEGER PRIMARY KEY,\n" +
                        "  `enabled` INTEGER NOT NULL DEFAULT 1\n" +
                        ");");
            case 23:
                sqlQueue.add("CREATE TABLE `what_navigation_v1` (\n" +
                        "  `when_id` INTEGER PRIMARY KEY,\n" +
                        "  `enabled` INTEGER NOT NULL DEFAULT 1,\n" +
                        "  `address` TEXT NOT NULL DEFAULT '');");
            case 24:
                sqlQueue.add("ALTER TABLE `what_phone_v1` ADD COLUMN `private` INTEGER NOT NULL DEFAULT 0");
                sqlQueue.add("ALTER TABLE `what_phone_v1` ADD COLUMN `unrecognized` INTEGER NOT NULL DEFAULT 0");
            case 25:
                sqlQueue.add("DROP TABLE `what_phone_v1`;");
                sqlQueue.add("DROP TABLE `when_phone_v1`;");
                sqlQueue.add("DELETE FROM `when_v1` WHERE when_type = 'phone';");
                sqlQueue.add("DELETE FROM `what_v1` WHERE what_type = 'phone';");

                sqlQueue.add("CREATE TABLE `when_phone_v1` (\n" +
                        "  `when_id` INTEGER PRIMARY KEY,\n" +
                        "  `enabled` INTEGER NOT NULL DEFAULT 1,\n" +
                        "  `phone` TEXT NOT NULL DEFAULT '',\n" +
                        "  `private` INTEGER NOT NULL DEFAULT 0,\n" +
                        "  `unrecognized` INTEGER NOT NULL DEFAULT 0,\n" +
                        "  `kind` TEXT NOT NULL DEFAULT ''\n" +
                        ");");

                sqlQueue.add("CREATE TABLE `what_phone_v1` (\n" +
                        "  `when_id` INTEGER PRIMARY KEY,\n" +
                        "  `enabled` INTEGER NOT NULL DEFAULT 1,\n" +
                        "  `target` TEXT NOT NULL DEFAULT ''\n" +
                        ");");
            case 26:
                sqlQueue.add("CREATE TABLE `what_launch_v1` (\n" +
                        "  `when_id` INTEGER PRIMARY KEY,\n" +
                        "  `enabled` INTEGER NOT NULL DEFAULT 1,\n" +
                        "  `package` TEXT NOT NULL DEFAULT '',"+
                        "  `display` TEXT NOT NULL DEFAULT '');");

                sqlQueue.add("CREATE TABLE `what_terminate_v1` (\n" +
                        "  `when_id` INTEGER PRIMARY KEY,\n" +
                        "  `enabled` INTEGER NOT NULL DEFAULT 1,\n" +
                        "  `package` TEXT NOT NULL DEFAULT '',"+
                        "  `display` TEXT NOT NULL DEFAULT '');");
            case 27:
                sqlQueue.add("ALTER TABLE `when_v1` ADD COLUMN `start_type` INTEGER NOT NULL DEFAULT " + TriggerPhase.UNKNOWN.ordinal());
                sqlQueue.add("ALTER TABLE `tasks_v1` ADD COLUMN `start_type` INTEGER NOT NULL DEFAULT " + TriggerPhase.UNKNOWN.ordinal());
            case 28:
                sqlQueue.add("ALTER TABLE `what_media_v1` ADD COLUMN `playlist_id` INT NOT NULL DEFAULT 0");
                sqlQueue.add("ALTER TABLE `what_media_v1` ADD COLUMN `song_name` TEXT NOT NULL DEFAULT ''");
                sqlQueue.add("ALTER TABLE `what_media_v1` ADD COLUMN `song_id` INT NOT NULL DEFAULT 0");
            case 29:
                sqlQueue.add("CREATE TABLE `when_settings_v1` (\n" +
                        "  `when_id` INTEGER PRIMARY KEY,\n" +
                        "  `enabled` INTEGER NOT NULL DEFAULT 1,\n" +
                        "  `statistics` INTEGER NOT NULL DEFAULT 0,\n" +
                        "  `activity_timeout` INTEGER NOT NULL DEFAULT 0\n" +
                        ");");
            case 30:
                // SQLite's ALTER TABLE is used here only to rename tables and add columns, so the
                // key column is changed by rebuilding: rename, create, copy rows, drop the old
                // table.
                sqlQueue.add("ALTER TABLE what_phone_v1 RENAME TO tmp_what_phone_v1");
                sqlQueue.add("ALTER TABLE what_navigation_v1 RENAME TO tmp_what_navigation_v1");
                sqlQueue.add("ALTER TABLE what_launch_v1 RENAME TO tmp_what_launch_v1");
                sqlQueue.add("ALTER TABLE what_terminate_v1 RENAME TO tmp_what_terminate_v1");

                sqlQueue.add("CREATE TABLE `what_phone_v1` (\n" +
                        "  `what_id` INTEGER PRIMARY KEY,\n" +
                        "  `enabled` INTEGER NOT NULL DEFAULT 1,\n" +
                        "  `target` TEXT NOT NULL DEFAULT ''\n" +
                        ");");
                sqlQueue.add("CREATE TABLE `what_navigation_v1` (\n" +
                        "  `what_id` INTEGER PRIMARY KEY,\n" +
                        "  `enabled` INTEGER NOT NULL DEFAULT 1,\n" +
                        "  `address` TEXT NOT NULL DEFAULT '');");
                sqlQueue.add("CREATE TABLE `what_launch_v1` (\n" +
                        "  `what_id` INTEGER PRIMARY KEY,\n" +
                        "  `enabled` INTEGER NOT NULL DEFAULT 1,\n" +
                        "  `package` TEXT NOT NULL DEFAULT '',\n" +
                        "  `display` TEXT NOT NULL DEFAULT ''\n" +
                        ");");
                sqlQueue.add("CREATE TABLE `what_terminate_v1` (\n" +
                        "  `what_id` INTEGER PRIMARY KEY,\n" +
                        "  `enabled` INTEGER NOT NULL DEFAULT 1,\n" +
                        "  `package` TEXT NOT NULL DEFAULT '',\n" +
                        "  `display` TEXT NOT NULL DEFAULT ''\n" +
                        ");");

                sqlQueue.add("INSERT INTO what_phone_v1(what_id, enabled, target)\n" +
                        "SELECT when_id, enabled, target \n" +
                        "FROM tmp_what_phone_v1;\n");
                sqlQueue.add("INSERT INTO what_navigation_v1(what_id, enabled, address)\n" +
                        "SELECT when_id, enabled, address \n" +
                        "FROM tmp_what_navigation_v1;\n");
                sqlQueue.add("INSERT INTO what_launch_v1(what_id, enabled, package, display)\n" +
                        "SELECT when_id, enabled, package, display \n" +
                        "FROM tmp_what_launch_v1;\n");
                sqlQueue.add("INSERT INTO what_terminate_v1(what_id, enabled, package, display)\n" +
                        "SELECT when_id, enabled, package, display \n" +
                        "FROM tmp_what_terminate_v1;\n");

                sqlQueue.add("DROP TABLE tmp_what_phone_v1;");
                sqlQueue.add("DROP TABLE tmp_what_navigation_v1;");
                sqlQueue.add("DROP TABLE tmp_what_launch_v1;");
                sqlQueue.add("DROP TABLE tmp_what_terminate_v1;");

                sqlQueue.add("ALTER TABLE `what_phone_v1` ADD COLUMN `contact` TEXT NOT NULL DEFAULT '';");
                sqlQueue.add("ALTER TABLE `when_phone_v1` ADD COLUMN `contact` TEXT NOT NULL DEFAULT '';");
            case 31:
                sqlQueue.add("ALTER TABLE what_volumecontrol_v1 RENAME TO tmp_what_volumecontrol_v1");
                sqlQueue.add("CREATE TABLE `what_volumecontrol_v1` (\n" +
                        "  `what_id` INTEGER PRIMARY KEY,\n" +
                        "  `enabled` INTEGER NOT NULL DEFAULT 1,\n" +
                        "  `volume_media` INTEGER NOT NULL,\n" +
                        "  `link_ringtone_notification` INTEGER NOT NULL,\n" +
                        "  `volume_ringtone` INTEGER NOT NULL,\n" +
                        "  `volume_notification` INTEGER NOT NULL,\n" +
                        "  `volume_alarm` INTEGER NOT NULL,\n" +
                        "  `vibrate` INTEGER NOT NULL,\n" +
                        "  `ignore` INTEGER NOT NULL DEFAULT 0\n" +
                        ");");

                // Old columns map to new names in position order; ignore takes its default of 0.
                sqlQueue.add("INSERT INTO what_volumecontrol_v1 (what_id, enabled, volume_media, link_ringtone_notification, " +
                        "volume_ringtone, volume_notification, volume_alarm, vibrate) \n" +
                        "SELECT what_id, enabled, mediavol, ringtonestate, ringtonevol, notificationsvol, alarmvol, ringtonevib \n" +
                        "FROM tmp_what_volumecontrol_v1;\n");

                sqlQueue.add("CREATE TABLE `what_sms_v1` (\n" +
                        "  `when_id` INTEGER PRIMARY KEY,\n" +
                        "  `enabled` INTEGER NOT NULL DEFAULT 1,\n" +
                        "  `target` TEXT NOT NULL DEFAULT '',\n" +
                        "  `target_name` TEXT NOT NULL DEFAULT '',\n" +
                        "  `message` TEXT NOT NULL DEFAULT ''\n" +
                        ");");

                sqlQueue.add("ALTER TABLE `what_v1` ADD COLUMN `start_type` INTEGER NOT NULL DEFAULT " + TriggerPhase.UNKNOWN.ordinal());

                // Phone conditions that exist before this step get inverse 1, while the table
                // created later by onCreate defaults to 0.
                sqlQueue.add("ALTER TABLE `when_phone_v1` ADD COLUMN `inverse` INTEGER NOT NULL DEFAULT 1");

                sqlQueue.add("CREATE TABLE `when_battery_v1` (\n" +
                        "  `when_id` INTEGER PRIMARY KEY,\n" +
                        "  `enabled` INTEGER NOT NULL DEFAULT 1\n" +
                        ");");

                // A repeat of 0 becomes 127, all seven weekday bits used by scheduleNextTimeAlarm.
                sqlQueue.add("UPDATE `when_time_v1` SET repeat = 127 WHERE repeat = 0");
            case 32:
                sqlQueue.add("CREATE TABLE `settings_v1` (\n" +
                        "  `key` TEXT NOT NULL,\n" +
                        "  `value` TEXT NOT NULL\n" +
                        ");");
                sqlQueue.add("INSERT INTO `settings_v1` VALUES ('INSTALL_VERSION', '49');");
            case 33:
                sqlQueue.add("CREATE TABLE `stats_v1` (\n" +
                        "  `kind` INTEGER NOT NULL DEFAULT 0,\n" +
                        "  `value` INTEGER NOT NULL\n" +
                        ");");
                // Settings are emptied; recreateId has ANDROID_ID written back inside the
                // transaction below.
                sqlQueue.add("DELETE FROM `settings_v1`;");
                recreateId = true;
            case 34:
                sqlQueue.add("ALTER TABLE what_sms_v1 RENAME TO tmp_what_sms_v1");
                sqlQueue.add("CREATE TABLE `what_sms_v1` (\n" +
                        "  `what_id` INTEGER PRIMARY KEY,\n" +
                        "  `enabled` INTEGER NOT NULL DEFAULT 1,\n" +
                        "  `target` TEXT NOT NULL DEFAULT '',\n" +
                        "  `target_name` TEXT NOT NULL DEFAULT '',\n" +
                        "  `message` TEXT NOT NULL DEFAULT ''\n" +
                        ");");
                sqlQueue.add("INSERT INTO what_sms_v1 (what_id, enabled, target, target_name, message) \n" +
                        "SELECT when_id, enabled, target, target_name, message \n" +
                        "FROM tmp_what_sms_v1;\n");
                sqlQueue.add("DROP TABLE tmp_what_sms_v1;");
                sqlQueue.add("ALTER TABLE `when_location_v1` ADD COLUMN `inverse` INTEGER NOT NULL DEFAULT 0");
                sqlQueue.add("CREATE TABLE `when_boot_v1` (\n" +
                        "  `when_id` INTEGER PRIMARY KEY,\n" +
                        "  `enabled` INTEGER NOT NULL DEFAULT 1\n" +
                        ");");
            case 35:
                sqlQueue.add("CREATE TABLE `when_wifi_v1` (\n" +
                        "  `when_id` INTEGER PRIMARY KEY,\n" +
                        "  `enabled` INTEGER NOT NULL DEFAULT 1,\n" +
                        "  `ssid` TEXT NOT NULL DEFAULT '%',\n" +
                        "  `bssid` TEXT NOT NULL DEFAULT '%',\n" +
                        "  `ip` TEXT NOT NULL DEFAULT '%',\n" +
                        "  `inverse` INTEGER NOT NULL DEFAULT 0\n" +
                        ");");
            case 36:
            case 37:
                sqlQueue.add("CREATE TABLE `when_shortcut_v1` (\n" +
                        "  `when_id` INTEGER PRIMARY KEY,\n" +
                        "  `enabled` INTEGER NOT NULL DEFAULT 1,\n" +
                        "  `appname` TEXT NOT NULL DEFAULT '',\n" +
                        "  `appactionid` INTEGER NOT NULL DEFAULT 0,\n" +
                        "  `title` TEXT NOT NULL DEFAULT ''\n" +
                        ");");
                // The table schemas below are upgraded as from version 38
                oldVersion = 38;
            // The brightness level changes from a real fraction to an integer scaled by 255: 0.5
            // becomes CAST(127.5 AS INT) = 127.
            case 38:
            case 39:
                sqlQueue.add("ALTER TABLE what_brightness_v1 RENAME TO tmp_what_brightness_v1;");
                sqlQueue.add("CREATE TABLE `what_brightness_v1` (\n" +
                        "  `what_id` INTEGER PRIMARY KEY,\n" +
                        "  `enabled` INTEGER NOT NULL DEFAULT 1,\n" +
                        "  `level` INT NOT NULL\n" +
                        ");");
                sqlQueue.add("INSERT INTO what_brightness_v1 (what_id, enabled, level) \n" +
                        "SELECT what_id, enabled, CAST(255.0 * level AS INT) \n" +
                        "FROM tmp_what_brightness_v1;\n");
                sqlQueue.add("DROP TABLE tmp_what_brightness_v1;");
                sqlQueue.add("ALTER TABLE `when_location_v1` ADD COLUMN `description` TEXT NOT NULL DEFAULT ''");
                // Every action of a restorable type gets an end-phase copy with restore = 1 and
                // placeholder texts, which needsDisplayLanguageUpdate detects so the texts can be
                // replaced.
                sqlQueue.add("INSERT INTO what_v1 (what_id, what_item, what_type, enabled, description, taskdesc, start_type, start, restore) \n" +
                        "SELECT what_id, what_item, what_type, enabled, '%%RESTORE%%', '%%RESTORE%%', start_type, 0, 1 \n" +
                        "FROM what_v1 \n" +
                        "WHERE (what_type IN ('states', 'brightness', 'media', 'volumecontrol', 'phone'));\n");
                // Phone restore copies are kept only when the target is empty, which matches the
                // target = '' filter in countOtherRestoringActions.
                sqlQueue.add("DELETE FROM what_v1 WHERE what_type = 'phone' AND restore = 1 AND what_item IN " +
                        "(SELECT what_id FROM what_phone_v1 WHERE coalesce(target, '') != '')");
            // Each step from here adds a column, a table or resets last-stack data for the next
            // version.
            case 40:
                sqlQueue.add("ALTER TABLE `when_phone_v1` ADD COLUMN `contents` TEXT NOT NULL DEFAULT '%'\n");
            case 41:
                sqlQueue.add("CREATE TABLE `when_hdmi_v1` (\n" +
                        "  `when_id` INTEGER PRIMARY KEY,\n" +
                        "  `enabled` INTEGER NOT NULL DEFAULT 1\n" +
                        ");");
            case 42:
                sqlQueue.add("ALTER TABLE `what_launch_v1` ADD COLUMN `root` INTEGER NOT NULL DEFAULT 0\n");
                sqlQueue.add("ALTER TABLE `what_terminate_v1` ADD COLUMN `root` INTEGER NOT NULL DEFAULT 0\n");
            case 43:
                sqlQueue.add("INSERT INTO `settings_v1` VALUES ('DISPLAY_LANGUAGE', 'en');");
                // Stack counts are zeroed so no stack keeps holders from before the upgrade.
                sqlQueue.add("UPDATE `last_v1` SET count = 0;");
            case 44:
            case 45:
                sqlQueue.add("UPDATE `last_v1` SET count = 0;");
                // Memberships are cleared along with the counts, so stacks and memberships agree.
                sqlQueue.add("DELETE FROM `last_tasks_v1`;");
            case 46:
            case 47:
                sqlQueue.add("CREATE TABLE `when_bluetooth_v1` (\n" +
                        "  `when_id` INTEGER PRIMARY KEY,\n" +
                        "  `enabled` INTEGER NOT NULL DEFAULT 1,\n" +
                        "  `mac` TEXT NOT NULL DEFAULT '%',\n" +
                        "  `name` TEXT NOT NULL DEFAULT '',\n" +
                        "  `inverse` INTEGER NOT NULL DEFAULT 0\n" +
                        ");");
                sqlQueue.add("UPDATE `last_v1` SET count = 0;");
                sqlQueue.add("DELETE FROM `last_tasks_v1`;");
            case 48:
                sqlQueue.add("UPDATE `settings_v1` SET value = 'XX' WHERE key = 'DISPLAY_LANGUAGE' AND value IN ('en','it','de','ru','id','iw');");
        }

        // Runs before the queued statements and outside their transaction. A schema table newer
        // than oldVersion is created; if creation fails, or the table is not newer,
        // getUpgradeSql(oldVersion) supplies the statements to run instead. From 44, sms_queue_v1
        // (47) is created, while tasks_v1 (38) runs getUpgradeSql(44).
        for (int i = 0; i < SCHEMAS.size(); i++) {
            TableSchema schema = (TableSchema)SCHEMAS.get(i);
            boolean created = false;
            try {
                if (schema.getVersion() > oldVersion) {
                    db.execSQL(schema.toString());
                    created = true;
                }
            } catch (SQLiteException ex) {
                // Table exists, we must alter it instead.
            }
            if (!created) {
                String sql[] = schema.getUpgradeSql(oldVersion);
                for (String s : sql) {
                    db.execSQL(s);
                }
            }
        }

        // The queued statements run in one transaction, so a failing statement rolls back every
        // queued change.
        db.beginTransaction();
        try {

            for (String statement : sqlQueue) {
                db.execSQL(statement);
            }

            if (recreateId) {
                ContentValues idvalues = new ContentValues();
                idvalues.put("key", "ANDROID_ID");
                idvalues.put("value", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
                db.insert("settings_v1", null, idvalues);
            }

            // Remove tasks whose conditions or actions are gone
            db.delete("tasks_v1", "when_id NOT IN (SELECT when_id FROM when_v1)", new String[] { } );
            // Runs after the queued deletes of condition and action rows, so tasks those deletes
            // leave without a group are removed too.
            db.delete("tasks_v1", "what_id NOT IN (SELECT what_id FROM what_v1)", new String[] { } );

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Clears the running flag of all conditions and resets the start type of location conditions.
     */
    public void resetLocationState() {
        // running is cleared on every condition row of every type; start_type goes back to UNKNOWN
        // only for location conditions.
        SQLiteDatabase db = getWritableDatabase();
        assert db != null;

        Cursor c = db.rawQuery("UPDATE when_v1 SET running = 0", new String[] { });
        c.moveToFirst();

        ContentValues values = new ContentValues();
        values.put("start_type", TriggerPhase.UNKNOWN.ordinal());
        db.update("when_v1", values, "when_type = 'location'", new String[] { });
    }

    /**
     * Returns geofences for the enabled location conditions that are not running yet, and marks
     * those conditions as pending.
     */
    public List pendingGeofences() {
        // Turns each enabled location condition of an enabled task that has running = 0 into a
        // geofence and marks those conditions so the next call skips them.
        SQLiteDatabase db = getWritableDatabase();
        assert db != null;

        List results = new ArrayList();
        Cursor c = null;
        try {
            String query = "SELECT DISTINCT l.rowid, l.lat, l.lng, l.rad FROM tasks_v1 AS t, when_v1 AS w, " +
                    "when_location_v1 AS l WHERE t.enabled = 1 AND t.when_id = w.when_id AND " +
                    "w.enabled = 1 AND w.when_item = l.when_id AND w.when_type = 'location' AND " +
                    "l.enabled = 1 AND w.running = 0";
            c = db.rawQuery(query, new String[]{});

            List<String> rowIds = new ArrayList<String>();
            while (c.moveToNext()) {
                long rowId = c.getLong(0);
                double lat = c.getDouble(1);
                double lng = c.getDouble(2);
                double rad = c.getDouble(3);

                // The geofence id is the location row id as a string, the same id
                // geofencesToRemove returns.
                GeofenceRegion gfr = new GeofenceRegion(Long.toString(rowId), lat, lng, (float) rad, 3);
                results.add(gfr.toGeofence());
                rowIds.add(Long.toString(rowId));
            }

            if (!rowIds.isEmpty()) {
                // setRunning matches when_item, and l.rowid aliases l.when_id, which when_item
                // points at, so these ids reach exactly the condition rows just read.
                setRunning("3", rowIds.toArray(new String[rowIds.size()]));
            }

        } finally {
            if (c != null) c.close();
        }

        return results;
    }

    /**
     * Returns the IDs of running geofences whose task, condition or location got disabled,
     * and marks them as removed.
     */
    public List geofencesToRemove() {
        // Finds location conditions whose task, group row or location row is disabled while
        // running is 1, 2 or 4, returns their location ids, and sets running to 5 so they are not
        // returned again.
        SQLiteDatabase db = getWritableDatabase();
        assert db != null;

        List geofences = new ArrayList();
        Cursor c = null;

        try {
            String query = "SELECT DISTINCT l.rowid FROM tasks_v1 AS t, when_v1 AS w, when_location_v1 AS l WHERE " +
                    "t.when_id = w.when_id AND w.when_item = l.when_id AND w.when_type = 'location' AND " +
                    "(t.enabled = 0 OR w.enabled = 0 OR l.enabled = 0) AND " +
                    "w.running IN (1,2,4)";
            c = db.rawQuery(query, new String[] {});

            List<String> rowIds = new ArrayList<String>();
            while (c.moveToNext()) {
                long rowId = c.getLong(0);
                geofences.add(Long.toString(rowId));
                rowIds.add(Long.toString(rowId));
            }

            if (!rowIds.isEmpty()) {
                setRunning("5", rowIds.toArray(new String[rowIds.size()]));
            }

        } finally {
            if (c != null) c.close();
        }
        return geofences;
    }

    /**
     * Zeroises any dangling count values in the last_v1 table.
     */
    public void resetLastCounts() {
        // Zeroes count on every stack row, leaving the saved values and memberships in place.
        SQLiteDatabase db = getWritableDatabase();
        assert db != null;

        ContentValues values = new ContentValues();
        values.put("count", 0);
        db.update("last_v1", values, null, null);
    }

    /**
     * Returns the rowid of the first settings-type condition row, or 0 when there is none.
     */
    public long getSettingsWhenId() {
        SQLiteDatabase db = getReadableDatabase();
        assert db != null;

        Cursor c = null;
        try {
            c = db.query("when_v1", new String[] {"rowid"}, "when_type = 'settings'", new String[] {}, null, null, null);
            if (c == null) return 0;
            if (!c.moveToFirst()) return 0;
            return c.getLong(0);
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Returns the IDs of the currently selected tasks, comma-separated.
     */
    public String getSelectedTaskIds() {
        // Returns ids joined by commas, in the form exportTasks splits, or an empty string when
        // nothing is selected.
        StringBuilder ids = new StringBuilder();
        SQLiteDatabase db = getReadableDatabase();
        assert db != null;

        Cursor c = null;
        try {
            c = db.query("tasks_v1", new String[]{"task_id"}, "selected = 1", null, null, null, null);
            if (c.moveToFirst()) {
                ids.append(c.getString(0));
            } else return "";

            while (c.moveToNext()) {
                ids.append(",");
                ids.append(c.getString(0));
            }
            return ids.toString();
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * rowid is aliased as _id, the name Android cursor adapters require.
     */
    public Cursor queryLog() {
        SQLiteDatabase db = getReadableDatabase();
        assert db != null;

        return db.query("log_v1", new String[] {
                "rowid AS _id",
                "content"
        }, null, null, null, null, "timestamp ASC");
    }

    public void clearLog() {
        SQLiteDatabase db = getWritableDatabase();
        assert db != null;

        // An empty where clause deletes every row.
        db.delete("log_v1", "", new String[] {});
    }

    /**
     * Builds a run link for the selected tasks, creating link hashes where missing.
     *
     * @return the link, or an empty string if no task is selected.
     */
    public String buildShareLink() {
        // Selected tasks without a link hash get a new 8-character one saved before use, so the
        // same task keeps its hash in later links. Hashes are joined with '+', and getTaskIdByLink
        // maps each one back to its task.
        SQLiteDatabase db = getWritableDatabase();
        assert db != null;

        Cursor c = null;
        try {
            c = db.query("tasks_v1", new String[] { "task_id", "link_hash" }, "selected = 1", null, null, null, null);
            if (c != null && c.moveToFirst()) {
                StringBuilder result = new StringBuilder();
                result.append("http://tasks.example/run?tasks=");
                boolean didFirst = false;
                do {
                    String linkHash = c.getString(1);

                    if (linkHash == null || linkHash.isEmpty()) {
                        // 62 possible characters per position give 62^8 possible hashes.
                        linkHash = randomString(8);
                        ContentValues values = new ContentValues();
                        values.put("link_hash", linkHash);
                        db.update("tasks_v1", values, "task_id = ?", new String[]{Integer.toString(c.getInt(0))});
                    }

                    if (didFirst) result.append("+");
                    result.append(linkHash);

                    didFirst = true;

                } while (c.moveToNext());

                return result.toString();
            }
            return "";
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Unless the nag was dismissed, expands enabled tasks that have flagged conditions or
     * actions and collapses the others.
     *
     * @return number of tasks expanded.
     */
    public int refreshExpandedFlags() {
        SQLiteDatabase db = getWritableDatabase();
        assert db != null;

        int changes = 0;

        // A dismissed nag, stored as "1", leaves expanded unchanged and returns 0.
        if (!getSetting("FLAG_NAG_DISMISSED", "0").equals("1")) {
            ContentValues values = new ContentValues();
            values.put("expanded", 1);
            // Expands enabled tasks that have at least one flagged condition row or action row in
            // their groups.
            changes = db.update("tasks_v1", values,
                    "enabled = 1 AND (" +
                            "when_id IN (SELECT when_id FROM when_v1 WHERE flag > 0) OR " +
                            "what_id IN (SELECT what_id FROM what_v1 WHERE flag > 0))", null);
            // Only when some task was expanded, tasks that are disabled, or whose condition and
            // action groups each contain a row with flag 0, are collapsed.
            if (changes != 0) {
                values.put("expanded", 0);
                db.update("tasks_v1", values,
                        "enabled = 0 OR (when_id IN (SELECT when_id FROM when_v1 WHERE flag = 0) AND " +
                                "what_id IN (SELECT what_id FROM what_v1 WHERE flag = 0))", null);
            }
        }
        // Returns the number of rows the expand update matched.
        return changes;
    }
}
