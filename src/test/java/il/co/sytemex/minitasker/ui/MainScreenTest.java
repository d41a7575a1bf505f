/*
 * Robolectric tests that drive MainActivity and the screens it opens as a user would: row and
 * button clicks, the options menu, the selection action mode, dialogs and links. Tasks are put in
 * the database through importTask in addTask. start then builds the activity and waitLoaded waits
 * for its background list load, after which rows, child and childOfKind read the adapter's views.
 * Results are checked in the database through query, and in started activities, services, toasts
 * and notifications through the Robolectric shadows. After any change the list must reload, by
 * pause and resume or by a posted refresh, followed by waitLoaded.
 */
package il.co.sytemex.minitasker.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.common.GooglePlayServicesUtil;

import il.co.sytemex.minitasker.AppContainer;
import il.co.sytemex.minitasker.ErrorCode;
import il.co.sytemex.minitasker.R;
import il.co.sytemex.minitasker.StartApp;
import il.co.sytemex.minitasker.TaskDatabase;
import il.co.sytemex.minitasker.actions.Jobs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

/** The main screen's jobs and the feedback dialog, started as a user starts them. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	Application app;
	TaskDatabase db;
	MainActivity main;
	/**
	 * Kept so a test can pause and resume the same activity, which makes the screen reload its
	 * list.
	 */
	ActivityController<MainActivity> ctl;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		db = AppContainer.INSTANCE.database;
	}

	@After
	public void tearDown() {
		// m17 sets this static to 2. Resetting it here keeps that value from reaching later tests.
		GooglePlayServicesUtil.availability = 0;
	}

	// ---- helpers ----

	static void idle() {
		// Runs every task queued on the main looper, including posted list refreshes and dialog
		// shows.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Imports a task (the market's import path) with a start SMS action and a charger condition. */
	int addTask(String name) throws Exception {
		// A start SMS action addressed to 555 ("Bob", text "hi") and a charger condition, named
		// after the task, so rows can be found by "<name> sms" and "<name> charger".
		JSONObject a = new JSONObject().put("type", "sms").put("enabled", 1).put("description", name + " sms")
				.put("taskdesc", "sms").put("start", 1).put("restore", 0).put("action_target", "555")
				.put("action_target_name", "Bob").put("action_message", "hi");
		JSONObject c = new JSONObject().put("type", "charger").put("enabled", 1).put("description", name + " charger")
				.put("taskdesc", "charger").put("condition_state", "0");
		assertTrue(db.importTask(new JSONArray().put(a), new JSONArray().put(c), name));
		// Clears any selection, so the selection counts in the action-mode tests start from zero.
		db.deselectAll();
		// The newest task is the one with the largest task_id.
		return (int) query("SELECT max(task_id) FROM tasks_v1");
	}

	/**
	 * Returns the first column of the first row as a long, or -1 when there is no row. The cursor
	 * is closed in every case.
	 */
	long query(String sql, String... args) {
		Cursor c = db.getReadableDatabase().rawQuery(sql, args);
		try {
			return c.moveToFirst() ? c.getLong(0) : -1;
		} finally {
			c.close();
		}
	}

	/**
	 * Also stores the controller and the activity in fields, which the other helpers read.
	 */
	MainActivity start(Intent intent) {
		ctl = Robolectric.buildActivity(MainActivity.class, intent).setup();
		main = ctl.get();
		waitLoaded();
		return main;
	}

	MainActivity start() {
		return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	/** Waits for the background loader to hand its adapter to the screen. */
	void waitLoaded() {
		// Gives the background loader up to 1000 rounds of 5 ms, about five seconds, idling the
		// main looper so its handover can run. loadPending stays true until the adapter has been
		// handed over.
		for (int i = 0; i < 1000 && main.loadPending; i++) {
			idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
			}
		}
		// One last idle delivers anything the handover posted.
		idle();
		assertFalse("list not loaded", main.loadPending);
	}

	/** The row view the list shows for a child. */
	View child(int group, int child) {
		// Passing no convertView makes the adapter inflate a fresh row.
		return main.taskAdapter.getChildView(group, child, false, null, main.listView);
	}

	/** Index of the first child of a kind (0-6) in a group. */
	int childOfKind(int group, int kind) {
		// As these tests use the kinds: 0 is the start-actions header, 1 a start action, 2 the
		// end-actions header, 3 an end action such as a restore row, 4 the conditions header, 5 a
		// condition and 6 the task's footer. Returns -1 if the group has none.
		for (int c = 0; c < main.taskAdapter.getChildrenCount(group); c++)
			if (main.taskAdapter.getChildType(group, c) == kind)
				return c;
		return -1;
	}

	/** Clicks the button with this text in a row, as the user does. */
	void click(View row, int textRes) {
		// Compared with contentEquals because a Button's text is a CharSequence. The test fails
		// when no button in the row carries the text.
		String text = main.getString(textRes);
		for (View v : all(row))
			if (v instanceof Button && text.contentEquals(((Button) v).getText())) {
				assertTrue(v.performClick());
				return;
			}
		fail("no button " + text);
	}

	/**
	 * Depth-first, with the view itself first, so a row's own views come before those of its later
	 * siblings.
	 */
	static List<View> all(View v) {
		List<View> out = new ArrayList<View>();
		out.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				out.addAll(all(((ViewGroup) v).getChildAt(i)));
		return out;
	}

	/** All the texts the list shows, groups and children. */
	List<String> rows() {
		List<String> out = new ArrayList<String>();
		for (int g = 0; g < main.taskAdapter.getGroupCount(); g++) {
			// Buttons are left out, since Button extends TextView and their labels would mix with
			// the row texts.
			for (View v : all(main.taskAdapter.getGroupView(g, true, null, main.listView)))
				if (v instanceof TextView && !(v instanceof Button)) out.add(((TextView) v).getText().toString());
			for (int c = 0; c < main.taskAdapter.getChildrenCount(g); c++)
				for (View v : all(child(g, c)))
					if (v instanceof TextView && !(v instanceof Button)) out.add(((TextView) v).getText().toString());
		}
		return out;
	}

	boolean menu(int id) {
		return main.onOptionsItemSelected(new RoboMenuItem(id));
	}

	Intent nextStarted() {
		return shadowOf(main).getNextStartedActivity();
	}

	DialogFragment shownDialog(String tag) {
		// Idles first, so a fragment whose show is still pending is committed before it is looked
		// up by tag.
		idle();
		return (DialogFragment) main.getFragmentManager().findFragmentByTag(tag);
	}

	// ---- The main screen's jobs ----

	@Test
	public void m1_launcherShowsTasksWithTheirChildren() throws Exception {
		addTask("Night");
		start();
		List<String> rows = rows();
		assertTrue(rows.toString(), rows.contains("Night"));
		assertTrue(rows.contains("Night sms"));
		assertTrue(rows.contains("Night charger"));
		assertTrue(rows.contains(main.getString(R.string.main_activity_child_header_start_actions)));
		assertTrue(rows.contains(main.getString(R.string.main_activity_child_header_conditions)));
		assertEquals(2, main.taskAdapter.getGroupCount()); // the task and the add-task row
	}

	@Test
	public void m2_addTaskFromRowOrMenuThroughAnEditor() throws Exception {
		start();
		// performClick must return true, which means the row had a click listener.
		assertTrue(main.taskAdapter.getGroupView(0, false, null, main.listView).performClick()); // the add-task row
		assertEquals(NewTaskActivity.class.getName(), nextStarted().getComponent().getClassName());
		menu(R.id.action_addtask);
		Intent i = nextStarted();
		assertEquals(NewTaskActivity.class.getName(), i.getComponent().getClassName());
		NewTaskActivity pick = Robolectric.buildActivity(NewTaskActivity.class, i).setup().get();
		pick.onChildClick(pick.listView, null, 1, 3, 0); // show a message
		idle();
		android.app.AlertDialog d = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.txtNotification)).setText("hello");
		d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(pick.isFinishing());
		// Counts message actions joined to a task, so the dialog's save must have attached the
		// action to a task.
		assertEquals(1, query("SELECT count(*) FROM what_v1 w, tasks_v1 t WHERE w.what_id = t.what_id AND w.what_type = 'message'"));
		ctl.pause().resume(); // back on the main screen
		waitLoaded();
		assertEquals(2, main.taskAdapter.getGroupCount());
	}

	@Test
	public void m3_headerPlusAddsStartOrEndActionOrCondition() throws Exception {
		int t = addTask("A");
		start();
		// The start-actions header opens NewTaskActivity with is_start true, the end-actions
		// header with is_start false, and the conditions header opens NewTaskWhenActivity. All
		// three carry the task's id.
		click(child(0, childOfKind(0, 0)), R.string.main_add_child);
		Intent i = nextStarted();
		assertEquals(NewTaskActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(t, i.getIntExtra("task_id", 0));
		assertTrue(i.getBooleanExtra("is_start", false));
		click(child(0, childOfKind(0, 2)), R.string.main_add_child);
		i = nextStarted();
		assertEquals(NewTaskActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(t, i.getIntExtra("task_id", 0));
		assertFalse(i.getBooleanExtra("is_start", true));
		click(child(0, childOfKind(0, 4)), R.string.main_add_child);
		i = nextStarted();
		assertEquals(NewTaskWhenActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(t, i.getIntExtra("task_id", 0));
	}

	@Test
	public void m4_editChildOpensItsEditor() throws Exception {
		int t = addTask("A");
		start();
		int sms = childOfKind(0, 1);
		// The editor must receive the row's adapter child id as entity_id.
		long eid = main.taskAdapter.getChildId(0, sms);
		child(0, sms).findViewById(R.id.text1).performClick();
		Intent i = nextStarted();
		assertEquals(NewTaskPhoneSmsActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(eid, i.getLongExtra("entity_id", 0));
		assertEquals(t, i.getIntExtra("task_id", 0));
		// a condition edited in a dialog, tagged with its details
		child(0, childOfKind(0, 5)).findViewById(R.id.text1).performClick();
		// The charger condition opens as a dialog fragment tagged "Charger", not as a separate
		// activity.
		android.app.AlertDialog d = (android.app.AlertDialog) shownDialog("Charger").getDialog();
		((android.widget.Spinner) d.findViewById(R.id.spinner)).setSelection(1);
		d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		waitLoaded(); // saved over the main screen: the list reloads, the screen stays
		assertFalse(main.isFinishing());
		assertFalse(rows().contains("A charger"));
		// Spinner position 1 is saved as state 1.
		assertEquals(1, query("SELECT state FROM when_charger_v1"));
		// then an action of another type edited in its dialog: it opens with its text and keeps its row
		JSONObject m = new JSONObject().put("type", "message").put("enabled", 1).put("description", "B message")
				.put("taskdesc", "message").put("start", 1).put("restore", 0).put("action_message", "hi");
		// Task B becomes group 1 after task A. It carries a message action that is edited in
		// place.
		db.importTask(new JSONArray().put(m), new JSONArray(), "B");
		db.deselectAll();
		ctl.pause().resume();
		waitLoaded();
		child(1, childOfKind(1, 1)).findViewById(R.id.text1).performClick();
		idle();
		d = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		EditText text = (EditText) d.findViewById(R.id.txtNotification);
		assertEquals("hi", text.getText().toString());
		text.setText("bye");
		d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Still one message action, now with the new text, so the edit updated the row instead of
		// adding one.
		assertEquals(1, query("SELECT count(*) FROM what_v1 WHERE what_type = 'message'"));
		assertEquals(1, query("SELECT count(*) FROM what_message_v1 WHERE message = 'bye'"));
	}

	@Test
	public void m4_restoreActionShowsConfirmDialog() throws Exception {
		addTask("A");
		start();
		// a Wi-Fi switch added to the start actions puts its restore row among the end actions
		click(child(0, childOfKind(0, 0)), R.string.main_add_child);
		NewTaskActivity pick = Robolectric.buildActivity(NewTaskActivity.class, nextStarted()).setup().get();
		// Group 2, child 0 of the picker opens the battery and sensors list, whose first entry is
		// picked and confirmed below.
		pick.onChildClick(pick.listView, null, 2, 0, 0);
		NewTaskBatterySensorsActivity sensors = Robolectric.buildActivity(NewTaskBatterySensorsActivity.class, nextStarted()).setup().get();
		sensors.onChildClick(sensors.listView, null, 0, 0, 0);
		idle();
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		ctl.pause().resume();
		waitLoaded();
		assertTrue(rows().contains(main.getString(R.string.action_wifi_individual_restore)));
		child(0, childOfKind(0, 3)).findViewById(R.id.text1).performClick();
		idle();
		// A restore row opens no editor, only the dialog saying it cannot be edited.
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(main.getString(R.string.confirm_restore_not_editable),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void m5_deleteChild() throws Exception {
		addTask("A");
		start();
		click(child(0, childOfKind(0, 5)), R.string.main_delete_child);
		waitLoaded();
		assertFalse(rows().contains("A charger"));
		// Deleting a child disables its row and keeps it in the table.
		assertEquals(0, query("SELECT enabled FROM when_v1 WHERE when_type = 'charger'"));
	}

	@Test
	public void m6_groupSwitchEnablesAndDisablingStartedTaskRunsEndActions() throws Exception {
		int t = addTask("A");
		start();
		Switch sw = (Switch) main.taskAdapter.getGroupView(0, true, null, main.listView).findViewById(R.id.switch1);
		// setChecked fires the switch's listener, which writes enabled to the database at once.
		sw.setChecked(true);
		assertEquals(1, query("SELECT enabled FROM tasks_v1 WHERE task_id = ?", "" + t));
		chargerConnected(); // its condition holds: the task starts
		assertEquals(1, launcherService().getIntExtra("is_start", 0));
		// Turning off a task that had started must send the launcher service its end run (is_start
		// 0).
		sw.setChecked(false);
		assertEquals(0, query("SELECT enabled FROM tasks_v1 WHERE task_id = ?", "" + t));
		Intent s = launcherService();
		assertEquals(t, s.getIntExtra("task_id", 0));
		assertEquals(0, s.getIntExtra("is_start", 1));
	}

	@Test
	public void m7_removeTaskThenUndoOrCommit() throws Exception {
		int t = addTask("A");
		start();
		click(child(0, childOfKind(0, 6)), R.string.main_remove_child);
		waitLoaded();
		// Removing hides the task and shows the undo bar. Rollback brings the task back and hides
		// the bar, and commit deletes the row.
		assertEquals(View.VISIBLE, main.undoView.getVisibility());
		assertFalse(rows().contains("A"));
		click(main.undoView, R.string.undo_rollback);
		waitLoaded();
		assertTrue(rows().contains("A"));
		assertEquals(View.GONE, main.undoView.getVisibility());
		click(child(0, childOfKind(0, 6)), R.string.main_remove_child);
		waitLoaded();
		click(main.undoView, R.string.undo_commit);
		waitLoaded();
		assertEquals(0, query("SELECT count(*) FROM tasks_v1 WHERE task_id = ?", "" + t));
	}

	@Test
	public void m8_duplicateTask() throws Exception {
		addTask("A");
		start();
		click(child(0, childOfKind(0, 6)), R.string.main_duplicate_child);
		waitLoaded();
		// Two tasks plus the add-task row.
		assertEquals(3, main.taskAdapter.getGroupCount());
		// The copy brings its own SMS action row, so there are two in the table.
		assertEquals(2, query("SELECT count(*) FROM what_v1 WHERE what_type = 'sms'"));
	}

	@Test
	public void m9_labelTask() throws Exception {
		int t = addTask("A");
		start();
		click(child(0, childOfKind(0, 6)), R.string.main_label_child);
		// The label dialog is tagged with the task id as a string.
		android.app.AlertDialog d = (android.app.AlertDialog) shownDialog("" + t).getDialog();
		((EditText) d.findViewById(R.id.txtLabel)).setText("home");
		d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("home", db.getTaskLabel(t));
		waitLoaded();
		// The first row is the group title, which shows the label capitalized before the task's
		// text.
		assertTrue(rows().get(0), rows().get(0).startsWith("Home: sms"));
	}

	@Test
	public void m10_longPressSelectsThenDeleteSelected() throws Exception {
		addTask("A");
		addTask("B");
		start();
		main.listView.setItemChecked(0, true); // what a long press does
		idle();
		assertTrue(main.actionModeStarted);
		// The selection is stored in the database, so it is counted there.
		assertEquals(1, db.countSelected());
		main.selectionCallback.onActionItemClicked(main.actionMode, new RoboMenuItem(R.id.action_deletetask));
		waitLoaded();
		// Only one task and the add-task row remain, and the action mode has ended.
		assertEquals(2, main.taskAdapter.getGroupCount());
		assertFalse(main.actionModeStarted);
	}

	@Test
	public void m10_selectAllInActionModeKeepsModeAndSelection() throws Exception {
		addTask("A");
		addTask("B");
		start();
		menu(R.id.action_select_all);
		idle();
		assertTrue(main.actionModeStarted);
		addTask("C"); // not selected yet
		// Select-all inside the mode reads the database again, so C, added after the mode began,
		// is selected too.
		main.selectionCallback.onActionItemClicked(main.actionMode, new RoboMenuItem(R.id.action_select_all));
		assertTrue(main.actionModeStarted);
		assertEquals(3, db.countSelected());
		// The mode's title shows how many tasks are selected.
		assertEquals("3", main.actionMode.getTitle().toString());
		main.selectionCallback.onActionItemClicked(main.actionMode, new RoboMenuItem(R.id.action_settings));
		assertEquals(SettingsSavableActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(main.actionModeStarted);
	}

	/** Sharing from the action mode: the selected tasks go to share.php, its link to ACTION_SEND. */
	@Test
	public void m10_shareSelectedSendsTheReturnedLink() throws Exception {
		// This class has no server in setUp, so this test starts one and stops it in finally.
		StandInServer stand = StartApp.startStandIn(db);
		try {
			addTask("A");
			start();
			main.listView.setItemChecked(0, true);
			idle();
			main.selectionCallback.onActionItemClicked(main.actionMode, new RoboMenuItem(R.id.action_sharetask));
			Intent send = null;
			// Polls up to 400 times, 10 ms apart, because the share reply arrives on another
			// thread.
			for (int i = 0; i < 400 && (send = nextStarted()) == null; i++) {
				idle();
				Thread.sleep(10);
			}
			assertEquals(Intent.ACTION_SEND, send.getAction());
			assertEquals(StandInServer.LINK + "1", send.getStringExtra(Intent.EXTRA_TEXT));
			assertTrue(stand.shared.get("1").contains("A sms"));
			// Sharing ends the action mode.
			assertFalse(main.actionModeStarted);
		} finally {
			stand.stop();
		}
	}

	@Test
	public void m11_copyLinkToClipboard() throws Exception {
		addTask("A");
		start();
		main.listView.setItemChecked(0, true);
		idle();
		main.selectionCallback.onActionItemClicked(main.actionMode, new RoboMenuItem(R.id.action_copy_link));
		// Here waitLoaded only runs the main looper until the copy and its toast are done.
		waitLoaded();
		ClipboardManager cm = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
		String link = cm.getPrimaryClip().getItemAt(0).getText().toString();
		assertTrue(link, link.startsWith("http://tasks.example/run?tasks="));
		// The toast is the plural form for one task.
		assertEquals(main.getResources().getQuantityText(R.plurals.notification_copy_link_copied, 1).toString(),
				ShadowToast.getTextOfLatestToast());
	}

	/** A root action fails while the screen is open: its flag shows at once, its task expands, notification 2. */
	@Test
	public void m12_failedActionShowsFlagExplainedAndDismissed() throws Exception {
		addTask("A");
		JSONObject kill = new JSONObject().put("type", "terminate").put("enabled", 1).put("description", "kill")
				.put("taskdesc", "kill").put("start", 1).put("restore", 0).put("action_package", "com.example.player").put("action_root", 1);
		assertTrue(db.importTask(new JSONArray().put(kill), new JSONArray(), "K"));
		int t = (int) query("SELECT max(task_id) FROM tasks_v1");
		long eid = query("SELECT rowid FROM what_v1 WHERE what_type = 'terminate'");
		start();
		assertFalse(main.listView.isGroupExpanded(1));
		// The .deny file next to Jobs.SU_LOG exists only during Jobs.run and is deleted in
		// finally, so other tests run without it.
		File deny = new File(Jobs.SU_LOG.getPath() + ".deny");
		deny.createNewFile();
		try {
			// Runs task K's start actions in the test thread while the screen is open.
			Jobs.run(t, true);
		} finally {
			deny.delete();
		}
		// The failure expands the task both on screen and in its stored expanded column.
		assertTrue(main.listView.isGroupExpanded(1));
		assertEquals(1, query("SELECT expanded FROM tasks_v1 WHERE task_id = ?", "" + t));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The failure notification uses id 2, and its content intent opens MainActivity.
		Notification n = shadowOf(nm).getNotification(2);
		assertEquals(main.getString(R.string.flag_activity_title), shadowOf(n).getContentTitle().toString());
		assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		View row = child(1, childOfKind(1, 1));
		assertEquals(View.VISIBLE, row.findViewById(R.id.btnFlag).getVisibility());
		click(row, R.string.main_flag_child);
		// The flag dialog's tag is "what", the row id and the ErrorCode name.
		DialogFragment f = shownDialog("what " + eid + " TERMINATE_FAILED_NO_ROOT");
		android.app.AlertDialog d = (android.app.AlertDialog) f.getDialog();
		assertEquals(main.getString(R.string.flag_terminate_failed_no_root), shadowOf(d).getMessage().toString());
		d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Confirming clears the flag, hides the row's flag button and cancels notification 2.
		assertEquals(0, query("SELECT flag FROM what_v1 WHERE rowid = ?", "" + eid));
		assertEquals(View.GONE, child(1, childOfKind(1, 1)).findViewById(R.id.btnFlag).getVisibility());
		assertNull(shadowOf(nm).getNotification(2));
	}

	@Test
	public void m12_flagTextsForScanningAndHotspot() throws Exception {
		start();
		ErrorCode[] codes = { ErrorCode.SCANNING_NOT_SUPPORTED, ErrorCode.WIFI_AP_REFLECTION_FAILED, ErrorCode.WIFI_AP_ACTION_FAILED };
		int[] texts = { R.string.flag_scanning_not_supported, R.string.flag_wifi_ap_reflection_failed, R.string.flag_wifi_ap_action_failed };
		for (int k = 0; k < codes.length; k++) {
			// Row id 1 with each code in turn. Each code must show its own string.
			new FlagDialogFragment().show(main.getFragmentManager(), "what 1 " + codes[k]);
			idle();
			assertEquals(main.getString(texts[k]), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		}
	}

	@Test
	public void m13_resetDisablesAllTasksAndClearsRunningState() throws Exception {
		int t = addTask("A");
		db.setTaskEnabled(t, true, false);
		chargerConnected();
		// Once the charger broadcast has gone through, the task's start_type is no longer UNKNOWN.
		assertEquals(1, query("SELECT count(*) FROM tasks_v1 WHERE start_type != ?", "" + il.co.sytemex.minitasker.TriggerPhase.UNKNOWN.ordinal()));
		start();
		menu(R.id.action_reset);
		// Reset disables every task and sets start_type back to UNKNOWN.
		assertEquals(0, query("SELECT count(*) FROM tasks_v1 WHERE enabled = 1"));
		assertEquals(0, query("SELECT count(*) FROM tasks_v1 WHERE start_type != ?", "" + il.co.sytemex.minitasker.TriggerPhase.UNKNOWN.ordinal()));
	}

	@Test
	public void m14_settingsLogAndAbout() throws Exception {
		start();
		menu(R.id.action_settings);
		SettingsSavableActivity set = Robolectric.buildActivity(SettingsSavableActivity.class, nextStarted()).setup().get();
		((Switch) set.findViewById(R.id.swiActiveProbe)).performClick();
		assertEquals("1", db.getSetting("ACTIVE_PROBE_ENABLED", "0"));

		int t = addTask("A"); // its charger condition is met: a log line
		db.setTaskEnabled(t, true, false);
		chargerConnected();
		menu(R.id.action_log);
		LogActivity log = Robolectric.buildActivity(LogActivity.class, nextStarted()).setup().get();
		ListView list = (ListView) log.findViewById(R.id.list);
		assertEquals(View.VISIBLE, list.getVisibility());
		// The log shows exactly one line, for the condition that was met.
		assertEquals(1, list.getAdapter().getCount());
		String line = ((TextView) list.getAdapter().getView(0, null, list)).getText().toString();
		// The line ends with the conditions-met text for task "A", trimmed because the empty
		// arguments leave spaces.
		assertTrue(line, line.endsWith(main.getString(R.string.log_line_conditions_met, "", "", "A").trim()));
		// Clearing empties both the list and the log table.
		log.onOptionsItemSelected(new RoboMenuItem(LogActivity.MENU_CLEAR));
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(0, query("SELECT count(*) FROM log_v1"));

		menu(R.id.action_about);
		assertTrue(shownDialog("") instanceof AboutDialog);
		assertEquals(main.getString(R.string.about_message, "1.0"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void m15_runLinkStartsEveryTaskInIt() throws Exception {
		int a = addTask("A"), b = addTask("B");
		db.setTaskEnabled(a, true, false);
		db.setTaskEnabled(b, true, false);
		start();
		menu(R.id.action_select_all);
		idle();
		main.selectionCallback.onActionItemClicked(main.actionMode, new RoboMenuItem(R.id.action_copy_link));
		waitLoaded();
		String link = ((ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
		// Select-all makes the copied link name both tasks.
		assertTrue(link, link.contains("+")); // hashes joined by '+'
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		// The manifest routes the link to MainActivity.
		assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
		start(view);
		// Opened by the link, the screen finishes after starting its tasks. The loop drains every
		// launcher service intent to collect their task ids.
		assertTrue(main.isFinishing());
		List<Integer> started = new ArrayList<Integer>();
		for (Intent s; (s = launcherService()) != null; )
			started.add(s.getIntExtra("task_id", 0));
		assertTrue(started.toString(), started.contains(a) && started.contains(b));
	}

	@Test
	public void m16_shortcutRunsTask() throws Exception {
		int t = addTask("A");
		db.setTaskEnabled(t, true, false);
		// A shortcut start: is_shortcut 1 with the task id. The screen finishes and asks for a
		// start run.
		main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("is_shortcut", 1).putExtra("task_id", t)).setup().get();
		assertTrue(main.isFinishing());
		Intent s = launcherService();
		assertEquals(t, s.getIntExtra("task_id", 0));
		assertEquals(1, s.getIntExtra("is_start", 0));
	}

	@Test
	public void m17_playServicesErrorDialogAtMostEveryFiveMinutes() throws Exception {
		GooglePlayServicesUtil.availability = 2;
		// Built without start, because only the error dialog matters here, not the loaded list.
		ctl = Robolectric.buildActivity(MainActivity.class).setup();
		main = ctl.get();
		// The availability code is stored under its name.
		assertEquals("SERVICE_VERSION_UPDATE_REQUIRED", db.getSetting("GOOGLE_PLAY_SERVICE_ERROR", ""));
		assertEquals(1, playDialogs());
		// A resume soon after must not show a second error dialog.
		ctl.pause().resume();
		assertEquals(1, playDialogs());
	}

	@Test
	public void n4_feedbackButtons() throws Exception {
		start();
		DialogFragment nag = shownDialog(""); // shown once, on the first start
		assertTrue(nag instanceof il.co.sytemex.minitasker.FeedbackDialog);
		nag.dismiss();
		// After it is dismissed, the nag does not come back on resume.
		ctl.pause().resume();
		waitLoaded();
		assertNull(shownDialog(""));
		String[] expected = { "market://details?id=" + app.getPackageName(), "https://app.example/minitasker/", "https://play.google.com/apps/testing/" + app.getPackageName() };
		int[] buttons = { R.id.imgPlayStore, R.id.btnSuggest, R.id.btnBeta };
		for (int k = 0; k < buttons.length; k++) {
			menu(R.id.action_feedback);
			// Each menu call opens a new feedback dialog, and each button opens its own link. Bug
			// opens the bug report dialog instead.
			shownDialog("").getDialog().findViewById(buttons[k]).performClick();
			assertEquals(expected[k], nextStarted().getData().toString());
		}
		menu(R.id.action_feedback);
		shownDialog("").getDialog().findViewById(R.id.btnBug).performClick();
		assertTrue(shownDialog("") instanceof il.co.sytemex.minitasker.BugReportDialog);
	}

	/** A touch on a start action's row moves it: up when the list takes the gesture in the row's upper half, down in its lower. */
	@Test
	public void m18_touchOnRowReordersStartActions() throws Exception {
		JSONArray actions = new JSONArray();
		for (String name : new String[]{"first", "second"})
			actions.put(new JSONObject().put("type", "message").put("enabled", 1).put("description", name).put("taskdesc", name)
					.put("start", 1).put("restore", 0).put("action_message", name));
		assertTrue(db.importTask(actions, new JSONArray(), "R"));
		db.deselectAll();
		int t = (int) query("SELECT max(task_id) FROM tasks_v1");
		// Numbers the task's actions in order, so first and second have distinct positions for the
		// drag to swap.
		db.reindexItems((int) query("SELECT what_id FROM tasks_v1"), true);
		start();
		int row = childOfKind(0, 1);
		// Dragging the second action into the upper half of its row moves it up, and the task's
		// stored description follows the new order.
		drag(row + 1, true);
		assertEquals("second", ((TextView) child(0, row).findViewById(R.id.text1)).getText().toString());
		String text = db.getStringColumn("tasks", t, "description");
		assertTrue(text, text.indexOf("second") < text.indexOf("first"));
		// Dragging the now-first row into its lower half moves it back down.
		drag(row, false);
		assertEquals("first", ((TextView) child(0, row).findViewById(R.id.text1)).getText().toString());
	}

	/** A drag on the row, 100 high, ends where the list takes it: the row gets ACTION_CANCEL in its upper or lower half. */
	void drag(int childPosition, boolean upperHalf) {
		View row = child(0, childPosition);
		// Laid out 100 pixels high, so 25 lies in the upper half and 75 in the lower.
		row.layout(0, 0, 480, 100);
		int[] at = new int[2];
		row.getLocationOnScreen(at);
		// The gesture starts in the middle of the row, 50 pixels down from its top on screen.
		row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, at[1] + 50, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 10, at[1] + (upperHalf ? 25 : 75), 0));
	}

	/** Once the display language changed, descriptions are rebuilt in it, and orphan rows go. */
	@Test
	public void m20_languageChangeRebuildsDescriptionsAndCleansOrphans() throws Exception {
		addTask("A");
		// A stored language that differs from the current one makes the next start rebuild the
		// descriptions.
		db.saveSetting("DISPLAY_LANGUAGE", "he");
		// An action row that no task refers to. It must be gone after the start.
		db.getWritableDatabase().execSQL("INSERT INTO what_v1 (what_id, what_type) VALUES (999, 'sms')");
		start();
		assertTrue(rows().toString(), rows().contains(main.getString(R.string.action_sms_individual, "Bob", "hi")));
		assertFalse(rows().contains("A sms"));
		assertEquals(0, query("SELECT count(*) FROM what_v1 WHERE what_id = 999"));
		// After the rebuild, the setting holds the current language.
		assertEquals(java.util.Locale.getDefault().getLanguage(), db.getSetting("DISPLAY_LANGUAGE", ""));
	}

	// ---- rules and slips ----

	@Test
	public void recycledFooterRowActsOnItsOwnTask() throws Exception {
		addTask("A");
		int b = addTask("B");
		start();
		View footer = child(0, childOfKind(0, 6));
		// Task A's footer is passed as convertView for task B. The view that comes back must carry
		// B's id, so its buttons act on B.
		View recycled = main.taskAdapter.getChildView(1, childOfKind(1, 6), true, footer, main.listView);
		assertEquals(b, recycled.getTag());
		click(recycled, R.string.main_remove_child);
		// Remove on the recycled footer marked task B for undo.
		assertEquals(1, query("SELECT undo FROM tasks_v1 WHERE task_id = ?", "" + b));
	}

	/** The first task arrives while the empty list shows: the refresh shows it. */
	@Test
	public void refreshShowsATaskAddedWhileTheListShows() throws Exception {
		start();
		int t = addTask("A");
		db.setTaskEnabled(t, true, false); // posts a refresh of the list
		idle();
		assertTrue(rows().toString(), rows().contains("A sms"));
	}

	@Test
	public void tapsInActionModeToggleTasksAndNoneLeftEndsIt() throws Exception {
		addTask("A");
		addTask("B");
		start();
		main.listView.setItemChecked(0, true); // long press on A
		idle();
		// A tap while the mode is on toggles a group's selection. When the last selected task is
		// tapped off, the mode ends.
		tap(1);
		assertEquals(2, db.countSelected());
		tap(0);
		tap(1);
		assertEquals(0, db.countSelected());
		assertFalse(main.actionModeStarted);
	}

	@Test
	public void expandedTaskStaysExpandedAfterReload() throws Exception {
		int t = addTask("A");
		start();
		assertFalse(main.listView.isGroupExpanded(0));
		// Expanding a group stores expanded 1 at once, so the reload keeps the group open.
		main.listView.expandGroup(0);
		assertEquals(1, query("SELECT expanded FROM tasks_v1 WHERE task_id = ?", "" + t));
		ctl.pause().resume();
		waitLoaded();
		assertTrue(main.listView.isGroupExpanded(0));
	}

	void tap(int group) {
		ExpandableListView l = main.listView;
		// Clicks the group's flat list position, as a tap does.
		l.performItemClick(l, l.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), 0);
		idle();
	}

	/** The charger is plugged in: Android's broadcasts to the manifest's receiver. */
	void chargerConnected() {
		// The sticky battery status comes first, so whoever reads it on POWER_CONNECTED finds the
		// AC plug.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(android.os.BatteryManager.EXTRA_PLUGGED, android.os.BatteryManager.BATTERY_PLUGGED_AC));
		app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		idle();
	}

	Intent launcherService() {
		// Takes started services in order and returns the first LauncherIntentService intent.
		// Services before it are consumed and dropped, and null means none was left.
		for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; )
			if (s.getComponent().getClassName().endsWith("LauncherIntentService"))
				return s;
		return null;
	}

	int playDialogs() {
		int n = 0;
		// Counts the shown alert dialogs whose message starts with "Google Play".
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof android.app.AlertDialog && String.valueOf(shadowOf((android.app.AlertDialog) d).getMessage()).startsWith("Google Play"))
				n++;
		return n;
	}
}
