/*
 * Robolectric tests of TaskDatabase that mix its API with direct SQL on its writable handle. Tasks
 * are built through importTask from JSON shaped the way the market imports it, using small
 * builders for actions and conditions. Results are checked with query, which returns the first
 * column of the first row. setStartType writes a TriggerPhase ordinal straight into tasks_v1 to
 * mark a task as started or ended. The database is the AppContainer singleton, so tests read back
 * the ids they created instead of assuming fixed ones.
 */
package il.co.sytemex.minitasker;

import static org.junit.Assert.*;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import il.co.sytemex.minitasker.conditions.BluetoothCondition;
import il.co.sytemex.minitasker.conditions.ChargerCondition;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The data-layer rules the jobs rest on: entity defaults, restore stacks, share and import, copy, upgrade, reorder, call-block list. */
@RunWith(RobolectricTestRunner.class)
public class TaskDatabaseTest {
	Context app;
	TaskDatabase db;
	SQLiteDatabase sql;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		db = AppContainer.INSTANCE.database;
		// The raw handle lets tests plant rows and states that the API has no setter for.
		sql = db.getWritableDatabase();
	}

	/**
	 * Passes every argument as its String.valueOf text. Returns column 0 of the first row as a
	 * long, or -1 when there is no row, and closes the cursor in every case.
	 */
	long query(String q, Object... args) {
		String[] a = new String[args.length];
		for (int i = 0; i < args.length; i++) a[i] = String.valueOf(args[i]);
		Cursor c = sql.rawQuery(q, a);
		try {
			return c.moveToFirst() ? c.getLong(0) : -1;
		} finally {
			c.close();
		}
	}

	/**
	 * Common action fields: always enabled, with the description also used as taskdesc.
	 */
	static JSONObject action(String type, String desc, int start, int restore) throws Exception {
		return new JSONObject().put("type", type).put("enabled", 1).put("description", desc).put("taskdesc", desc)
				.put("start", start).put("restore", restore);
	}

	static JSONObject sms(String desc, int start) throws Exception {
		// An SMS action with target "555" and message "hi", and restore 0.
		return action("sms", desc, start, 0).put("action_target", "555").put("action_message", "hi");
	}

	static JSONObject charger() throws Exception {
		// A charger condition with condition_state "0".
		return new JSONObject().put("type", "charger").put("enabled", 1).put("description", "c").put("taskdesc", "c")
				.put("condition_state", "0");
	}

	/** Imports a task as the market does and returns its id. */
	int task(JSONArray actions, JSONArray conditions) {
		// max(task_id) is read back as the id of the task just imported.
		assertTrue(db.importTask(actions, conditions, "t"));
		return (int) query("SELECT max(task_id) FROM tasks_v1");
	}

	void setStartType(TriggerPhase phase, int taskId) {
		// Stored as the enum's ordinal, so the column's meaning depends on the order of the
		// TriggerPhase constants.
		sql.execSQL("UPDATE tasks_v1 SET start_type = ? WHERE task_id = ?", new Object[] { phase.ordinal(), taskId });
	}

	/**
	 * Saves a charger, a bluetooth and another charger condition on one new task. It expects two
	 * rows in when_charger_v1 and three when_v1 rows reached through the task's when_id.
	 */
	@Test
	public void everyEntityGetsItsOwnDefaults() {
		int taskId = db.createTask();
		// a second charger condition made after another kind still fills its NOT NULL column
		for (DbEntity e : new DbEntity[] { new ChargerCondition(), new BluetoothCondition(), new ChargerCondition() }) {
			e.setContext(app);
			e.setTaskId(taskId);
			e.save();
		}
		assertEquals(2, query("SELECT COUNT(*) FROM when_charger_v1"));
		assertEquals(3, query("SELECT COUNT(*) FROM when_v1 AS w, tasks_v1 AS t WHERE t.when_id = w.when_id AND t.task_id = ?", taskId));
	}

	/**
	 * Two tasks carry the same wifi restore action, and both are started. recordLastUse stores 1
	 * for a and then 0 for b, so b is last and popping for a must throw NOT_LAST_LAST_ITEM. Then a
	 * is set to END, and a third started task c has a brightness what_item equal to a wifi states
	 * row id. Popping for b must now return 1, the value recorded with a.
	 */
	@Test
	public void onlyTheLastStartedHolderGetsTheSavedStateBack() throws Exception {
		JSONArray wifi = new JSONArray().put(action("states", "w", 0, 1).put("action_device", "wifi").put("action_state", "On"));
		int a = task(wifi, new JSONArray()), b = task(wifi, new JSONArray());
		setStartType(TriggerPhase.START_WITH_END, a);
		setStartType(TriggerPhase.START_WITH_END, b);
		db.recordLastUse(ActionKind.WIFI, 1, a);
		db.recordLastUse(ActionKind.WIFI, 0, b);
		try {
			db.popLastStack(ActionKind.WIFI, a);
			fail("task b still holds wifi");
		} catch (DbException e) {
			assertEquals(FailureReason.NOT_LAST_LAST_ITEM, e.reason);
		}
		setStartType(TriggerPhase.END, a);
		// a started brightness restore whose item id is that of a wifi states row holds no wifi
		int c = task(new JSONArray().put(action("brightness", "b", 0, 1).put("action_level", "10")), new JSONArray());
		// Points c's brightness action at the smallest what_states_v1 id, so that only what_type
		// tells it apart from a wifi holder.
		sql.execSQL("UPDATE what_v1 SET what_item = (SELECT min(what_id) FROM what_states_v1) WHERE what_type = 'brightness'");
		setStartType(TriggerPhase.START_WITH_END, c);
		assertEquals(1, db.popLastStack(ActionKind.WIFI, b));
	}

	/**
	 * Exports one task with an SMS action and a time condition (start 480, end -1, repeat 127),
	 * then imports it back. Each detail table must then hold two matching rows, and two tasks must
	 * share the description "t".
	 */
	@Test
	public void sharedTasksImportAsTheSameTask() throws Exception {
		JSONObject time = new JSONObject().put("type", "time").put("enabled", 1).put("description", "d").put("taskdesc", "d")
				.put("condition_starttime", "480").put("condition_endtime", "-1").put("condition_repeat", "127");
		int id = task(new JSONArray().put(sms("s", 1)), new JSONArray().put(time));
		// Task ids are passed as text, and one id yields one exported task.
		JSONArray shared = db.exportTasks(id + "");
		assertEquals(1, shared.length());
		JSONObject t = shared.getJSONObject(0);
		// The copy is named by the exported description, which is "t" for a task made by task().
		assertTrue(db.importTask(t.getJSONArray("actions"), t.getJSONArray("conditions"), t.getString("description")));
		assertEquals(2, query("SELECT COUNT(*) FROM what_v1 AS w, what_sms_v1 AS z WHERE w.what_type = 'sms' AND "
				+ "w.what_item = z.what_id AND w.start = 1 AND z.target = '555' AND z.message = 'hi'"));
		assertEquals(2, query("SELECT COUNT(*) FROM when_v1 AS w, when_time_v1 AS z WHERE w.when_type = 'time' AND "
				+ "w.when_item = z.when_id AND z.starttime = 480 AND z.endtime = -1 AND z.repeat = 127"));
		assertEquals(2, query("SELECT COUNT(*) FROM tasks_v1 WHERE description = 't'"));
	}

	/**
	 * A copy of a started task must get start_type UNKNOWN and a share link of its own. The link
	 * built before copying must still resolve to the original.
	 */
	@Test
	public void aCopyGetsItsOwnLinkAndIsNotStarted() throws Exception {
		int id = task(new JSONArray().put(sms("s", 1)), new JSONArray().put(charger()));
		setStartType(TriggerPhase.START_WITH_END, id);
		// Built before the copy exists. Later only the copy is selected, and its link must differ
		// from this one.
		String link = db.buildShareLink();
		db.copyTask(id);
		int copy = (int) query("SELECT max(task_id) FROM tasks_v1");
		assertNotEquals(id, copy);
		assertEquals(TriggerPhase.UNKNOWN.ordinal(), query("SELECT start_type FROM tasks_v1 WHERE task_id = ?", copy));
		db.deselectAll();
		db.setTaskSelected(copy, true);
		assertNotEquals(link, db.buildShareLink());
		// The lookup key is the text after the first '=' in the link.
		assertEquals(id, db.getTaskIdByLink(link.substring(link.indexOf('=') + 1)));
	}

	/**
	 * saveRow returns the new row id, or 0 when the insert fails. Inserting the states row first
	 * makes the last inserted id nonzero, so a failed insert that reported that id would show up.
	 * An import whose calendar condition cannot be inserted must return false and leave the
	 * tasks_v1 count unchanged.
	 */
	@Test
	public void aRowThatFailsToInsertIsNotTakenForAnEarlierOne() throws Exception {
		ContentValues v = new ContentValues();
		v.put("device", "wifi");
		assertTrue(db.saveRow(0, "states", v) > 0);
		// when_calendar_v1's other columns are NOT NULL without a default
		v = new ContentValues();
		v.put("title", "*");
		assertEquals(0, db.saveRow(0, "when_calendar", v));
		long tasks = query("SELECT COUNT(*) FROM tasks_v1");
		JSONObject calendar = new JSONObject().put("type", "calendar").put("enabled", 1).put("description", "c")
				.put("taskdesc", "c").put("condition_title", "*");
		assertFalse(db.importTask(new JSONArray().put(sms("s", 1)), new JSONArray().put(calendar), "t"));
		assertEquals(tasks, query("SELECT COUNT(*) FROM tasks_v1"));
	}

	@Test
	public void upgradeAddsKeyColumnsEachInItsOwnStatement() {
		sql.execSQL("CREATE TABLE `keys_v1` (`value` INTEGER)");
		for (String s : new TableSchema("keys_v1", 44).addColumn("value", ColumnType.INTEGER, 0, 38)
				.addColumn("last_id", ColumnType.INTEGER_KEY, 0, 44).addColumn("label", ColumnType.TEXT, "", 44).getUpgradeSql(38))
			sql.execSQL(s);
		assertEquals(0, query("SELECT COUNT(last_id) + COUNT(label) FROM keys_v1"));
	}

	@Test
	public void upgradeFromVersion44KeepsTasksAndAddsLaterTables() throws Exception {
		int id = task(new JSONArray().put(sms("s", 1)), new JSONArray().put(charger()));
		sql.execSQL("DROP TABLE when_bluetooth_v1");
		sql.execSQL("DROP TABLE sms_queue_v1");
		sql.execSQL("ALTER TABLE tasks_v1 DROP COLUMN link_hash");
		// setVersion sets SQLite's user_version, which SQLiteOpenHelper compares with its own
		// version when it opens the database.
		sql.setVersion(44);
		db.close();
		sql = db.getWritableDatabase();
		assertEquals(49, sql.getVersion());
		assertEquals(id, query("SELECT task_id FROM tasks_v1 WHERE task_id = ?", id));
		assertEquals(1, query("SELECT COUNT(*) FROM sqlite_master WHERE name = 'when_bluetooth_v1'"));
		assertEquals(0, query("SELECT COUNT(*) FROM sms_queue_v1"));
		assertEquals("", db.getStringColumn("tasks", id, "link_hash"));
	}

	/**
	 * Four SMS actions: a and b are start actions, c and d end actions. After reindexing, each
	 * list counts from 0, so a and b get 0 and 1, and so do c and d. Moving b swaps it with a and
	 * leaves c and d at 0 and 1. The later move of d returns false and keeps its index.
	 */
	@Test
	public void movingAStartActionLeavesTheEndActionsInPlace() throws Exception {
		int id = task(new JSONArray().put(sms("a", 1)).put(sms("b", 1)).put(sms("c", 0)).put(sms("d", 0)),
				new JSONArray().put(charger()));
		int whatId = (int) query("SELECT what_id FROM tasks_v1 WHERE task_id = ?", id);
		db.reindexItems(whatId, true);
		db.reindexItems(whatId, false);
		long b = query("SELECT rowid FROM what_v1 WHERE description = 'b'");
		assertTrue(db.moveItemIndex("what", whatId, b, true, 1, 10, id));
		assertEquals(0, query("SELECT idx FROM what_v1 WHERE description = 'b'"));
		assertEquals(1, query("SELECT idx FROM what_v1 WHERE description = 'a'"));
		assertEquals(0, query("SELECT idx FROM what_v1 WHERE description = 'c'"));
		assertEquals(1, query("SELECT idx FROM what_v1 WHERE description = 'd'"));
		// the last end action has no row below it to swap with
		long d = query("SELECT rowid FROM what_v1 WHERE description = 'd'");
		assertFalse(db.moveItemIndex("what", whatId, d, false, 1, 10, id));
		assertEquals(1, query("SELECT idx FROM what_v1 WHERE description = 'd'"));
	}

	/**
	 * Adds a phone condition and a charger condition to one task. The charger's when_item is then
	 * set to the phone row's when_id, so the item id alone no longer tells the two apart.
	 * queryPhoneConditions must still return only the phone condition.
	 */
	@Test
	public void theCallBlockListShowsOnlyPhoneConditions() throws Exception {
		JSONObject phone = new JSONObject().put("type", "phone").put("enabled", 1).put("description", "p").put("taskdesc", "p")
				.put("condition_phone", "555").put("condition_inverse", "1");
		int id = task(new JSONArray().put(sms("s", 1)), new JSONArray().put(charger()).put(phone));
		sql.execSQL("UPDATE when_v1 SET when_item = (SELECT when_id FROM when_phone_v1) WHERE when_type = 'charger'");
		Cursor c = db.queryPhoneConditions(id);
		assertEquals(1, c.getCount());
		c.close();
	}
}
