/*
 * Drives the app's own screens the way a user would: the add-task action menu, pick menus, editor
 * activities and dialogs. Each builder ends with a saved task whose id it returns. run then
 * enables that task and replays its start or end phase by calling
 * LauncherIntentService.onHandleIntent directly for each start the database queued. rows and flag
 * read the outcome back from the task database. All helpers share Robolectric's application, its
 * main looper and its started-activity and started-service queues, so each step idles the looper
 * and consumes the queue entry it expects before the next step reads it.
 */
package il.co.sytemex.minitasker.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Binder;
import android.os.IInterface;
import android.os.Looper;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.view.View;
import android.view.ViewGroup;

import il.co.sytemex.minitasker.AppContainer;
import il.co.sytemex.minitasker.AppInfo;
import il.co.sytemex.minitasker.ErrorCode;
import il.co.sytemex.minitasker.R;
import il.co.sytemex.minitasker.TaskDatabase;
import il.co.sytemex.minitasker.services.LauncherIntentService;
import il.co.sytemex.minitasker.ui.GroupedListActivity;
import il.co.sytemex.minitasker.ui.MainActivity;
import il.co.sytemex.minitasker.ui.NewTaskActivity;
import il.co.sytemex.minitasker.ui.NewTaskBatterySensorsActivity;
import il.co.sytemex.minitasker.ui.NewTaskPhoneSmsActivity;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowServiceManager;

/** Shared steps of the action job tests: the pick menus, editor dialogs, running a task. */
public final class Jobs {
	/**
	 * The log the root shell writes each command to; the SU_LOG environment variable overrides the
	 * default path. Tests note its length before a run so only newer commands count.
	 */
	public static final File SU_LOG = new File(System.getenv().getOrDefault("SU_LOG", "/tmp/su-stub.log"));
	/**
	 * Package of the app that appTask installs and that the tests launch, terminate or remove.
	 */
	static final String PKG = "com.example.player";

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static TaskDatabase db() {
		return AppContainer.INSTANCE.database;
	}

	/**
	 * Runs everything posted to the main looper, so clicks, fragment transactions and broadcast
	 * receivers take effect before the next step reads their result.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The action menu as the add-task row opens it. */
	static NewTaskActivity newTask() {
		// The is_start extra opens the menu as the add-task row does; setup() runs the full
		// lifecycle up to resumed.
		Intent intent = new Intent(app(), NewTaskActivity.class).putExtra("is_start", true);
		return Robolectric.buildActivity(NewTaskActivity.class, intent).setup().get();
	}

	/** Taps a child of a pick menu. */
	static void pick(GroupedListActivity menu, int group, int child) {
		// Only the group and child positions select the entry; the view and list are null and the
		// id is 0.
		menu.onChildClick(null, null, group, child, 0);
		idle();
	}

	/** Action menu -> the editor screen the pick opens, started with the intent it was given. */
	static <T extends Activity> T editor(int group, int child, Class<T> cls) {
		pick(newTask(), group, child);
		// Consumes the activity the pick started; the assertion fails at once if the menu opened a
		// different screen.
		Intent intent = shadowOf(app()).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		// Built with that same intent, so whatever extras the menu put on it reach the editor.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** The editor screen's save menu item; the editor closes. */
	static void save(Activity editor) {
		// A menu item carrying only the save id, passed straight to the handler; the editor must
		// finish after saving.
		editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_saveitem));
		assertTrue(editor.isFinishing());
	}

	/** Connectivity & sensors menu -> the switch -> StatesDialog with the chosen state -> OK. */
	static int statesTask(int group, int child, String tag, int state) {
		// Group 2, child 0 of the action menu is the connectivity & sensors screen. group and
		// child then pick the switch within it, and tag names the dialog fragment that switch
		// shows.
		NewTaskBatterySensorsActivity sensors = editor(2, 0, NewTaskBatterySensorsActivity.class);
		pick(sensors, group, child);
		AlertDialog dialog = dialog(sensors, tag);
		((Spinner) dialog.findViewById(R.id.spinner)).setSelection(state);
		// state is the spinner position, e.g. StatesJobsTest.ON; OK saves the action and the
		// screen must close.
		ok(dialog);
		assertTrue(sensors.isFinishing());
		// Returns the id held by the closed screen; run, rows and flag take it.
		return sensors.taskId;
	}

	/** Action menu -> a dialog editor with one text field -> the text -> OK. */
	static NewTaskActivity textTask(int group, int child, int field, String text) {
		NewTaskActivity menu = newTask();
		pick(menu, group, child);
		// Single-field editors show under the tag "MiniTasker"; field is the id of their text box.
		AlertDialog dialog = dialog(menu, "MiniTasker");
		((EditText) dialog.findViewById(field)).setText(text);
		ok(dialog);
		return menu;
	}

	/** On a device with an SMS service: action menu -> the SMS editor -> number and text -> save; the task's id. */
	static int smsTask(String target, String message) throws Exception {
		// Registered before the editor opens, so SmsManager.getDefault() finds a subscription.
		smsService();
		// Group 1, child 4 of the action menu opens the SMS editor.
		NewTaskPhoneSmsActivity editor = editor(1, 4, NewTaskPhoneSmsActivity.class);
		((EditText) editor.findViewById(R.id.txtTarget)).setText(target);
		((EditText) editor.findViewById(R.id.txtMessage)).setText(message);
		save(editor);
		return editor.taskId;
	}

	/** The editor dialog shown over the activity under the given tag. */
	static AlertDialog dialog(Activity host, String tag) {
		// Commits a show() that is still pending, then idles so the dialog is created. An unknown
		// tag gives a null fragment, and getDialog() on it throws.
		host.getFragmentManager().executePendingTransactions();
		idle();
		return (AlertDialog) ((DialogFragment) host.getFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	static void ok(AlertDialog dialog) {
		// Clicks the positive button, then idles so the handler's saves and finish calls complete.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** The first view of the class in the tree. */
	static <T extends View> T find(View root, Class<T> cls) {
		// Depth-first: the root itself, then each child's subtree in order. Returns null when no
		// view matches.
		if (cls.isInstance(root)) return cls.cast(root);
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), cls);
				if (found != null) return found;
			}
		return null;
	}

	/** Installs an app with a launcher screen, then picks it in the app picker the menu item opens. */
	static NewTaskActivity appTask(int group, int child, String tag) throws Exception {
		// A package labelled Player whose source path is a real temporary file, so the path exists
		// for anything that reads it.
		PackageInfo info = new PackageInfo();
		info.packageName = PKG;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = PKG;
		info.applicationInfo.nonLocalizedLabel = "Player";
		info.applicationInfo.sourceDir = File.createTempFile("player", ".apk").getPath();
		shadowOf(app().getPackageManager()).installPackage(info);
		ComponentName main = new ComponentName(PKG, PKG + ".Main");
		// A MAIN/LAUNCHER activity gives the package a launcher entry for the app picker to list.
		shadowOf(app().getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(main, filter);

		NewTaskActivity menu = newTask();
		pick(menu, group, child);
		// The picker dialog's list is found by walking its window's views; tag names the fragment,
		// e.g. LAUNCH or TERMINATE.
		ListView list = find(dialog(menu, tag).getWindow().getDecorView(), ListView.class);
		// The adapter appears once the app list has loaded. This waits up to 300 × 10 ms, about 3
		// s, idling each time so posted results are delivered.
		for (int i = 0; i < 300 && list.getAdapter() == null; i++) {
			Thread.sleep(10);
			idle();
		}
		// Every row of PKG is clicked, which picks the app and saves the action; if PKG is not
		// listed, nothing is picked.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (PKG.equals(((AppInfo) list.getAdapter().getItem(i)).getPackageName()))
				list.performItemClick(null, i, i);
		idle();
		return menu;
	}

	/** Enables the task and runs its start or end phase as a condition change does. */
	public static void run(int taskId, boolean start) throws Exception {
		// Enables the task first. The empty loop then discards any service starts already queued,
		// from enabling or from earlier steps, so only the starts of the chosen phase get run.
		db().setTaskEnabled(taskId, true, false);
		while (shadowOf(app()).getNextStartedService() != null) ;
		// start true runs the start phase and false the end phase, as a condition turning on or
		// off would.
		db().startTaskServices(taskId, start);
		runStarted();
	}

	/** Runs the pending LauncherIntentService starts as Android runs them. */
	static void runStarted() throws Exception {
		// onHandleIntent is protected and normally runs on the service's worker thread; calling it
		// by reflection runs each job synchronously on the test thread.
		Method handle = LauncherIntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			// Only LauncherIntentService starts are executed, each on a freshly created service;
			// other services are taken off the queue and skipped.
			if (LauncherIntentService.class.getName().equals(intent.getComponent().getClassName()))
				handle.invoke(Robolectric.buildService(LauncherIntentService.class, intent).create().get(), intent);
		}
		// Idles afterwards, so toasts, broadcasts and other work the jobs posted to the main
		// looper is delivered.
		idle();
	}

	/** The editor the main screen opens for the task's first row of a kind (1 start action, 5 condition). */
	static <T extends Activity> T fromRow(int taskId, int kind, Class<T> cls) throws Exception {
		// A fresh main screen. Its task list fills in later, so the adapter is awaited for up to
		// 500 × 5 ms, about 2.5 s.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ExpandableListView list = main.findViewById(R.id.main_view);
		for (int i = 0; i < 500 && list.getExpandableListAdapter() == null; i++) {
			Thread.sleep(5);
			idle();
		}
		BaseExpandableListAdapter adapter = (BaseExpandableListAdapter) list.getExpandableListAdapter();
		// Only the group whose id equals taskId is searched, because the inner loop's condition
		// fails for every other group. Within it, the first child of the given kind is opened by
		// clicking its text1 view.
		for (int g = 0; g < adapter.getGroupCount(); g++)
			for (int c = 0; adapter.getGroupId(g) == taskId && c < adapter.getChildrenCount(g); c++)
				if (adapter.getChildType(g, c) == kind) {
					adapter.getChildView(g, c, false, null, list).findViewById(R.id.text1).performClick();
					Intent intent = shadowOf(main).getNextStartedActivity();
					assertEquals(cls.getName(), intent.getComponent().getClassName());
					return Robolectric.buildActivity(cls, intent).setup().get();
				}
		// Reached when the task's group is not listed or it has no row of that kind.
		throw new AssertionError("no row of kind " + kind);
	}

	/** The action rows of the task as its list shows them: kind (1 start, 3 end), description, flag. */
	static List<String[]> rows(int taskId) {
		// The task's what_id selects its stack of action items.
		int whatId = Integer.parseInt(db().getStringColumn("tasks", taskId, "what_id"));
		List<String[]> rows = new ArrayList<>();
		// Cursor fields used: 0 kind, 5 description, 7 flag, 2 item id. Only start (1) and end (3)
		// rows are kept, so each array is {kind, description, flag, id} and get(0) is the task's
		// first action.
		try (Cursor c = db().queryStackItems(whatId, taskId)) {
			while (c.moveToNext())
				if (c.getInt(0) == 1 || c.getInt(0) == 3)
					rows.add(new String[]{c.getString(0), c.getString(5), c.getString(7), c.getString(2)});
		}
		return rows;
	}

	/** The flag saved on the task's first action. */
	static ErrorCode flag(int taskId) {
		// The flag column holds an ErrorCode ordinal, e.g. "0" gives the first constant. A task
		// with no action rows makes get(0) throw.
		return ErrorCode.values()[Integer.parseInt(rows(taskId).get(0)[2])];
	}

	/** Whether the root shell stand-in received the line since its log had the given length. */
	static boolean suReceived(long length, String line) throws Exception {
		// the shell runs on after the app wrote to it
		for (int i = 0; i < 200; i++) {
			// Only the text after the first length characters is searched, so earlier commands do
			// not count. The line must be followed by a newline, so a longer command that merely
			// starts with it does not match.
			if (SU_LOG.exists() && new String(Files.readAllBytes(SU_LOG.toPath())).substring((int) length).contains(line + "\n"))
				return true;
			Thread.sleep(10);
		}
		// False after about 2 s (200 × 10 ms) without the line.
		return false;
	}

	/** A device with an SMS service: SmsManager.getDefault() asks it for the subscription. */
	static void smsService() throws Exception {
		// The platform's internal SMS binder interface, loaded by name because it is not public
		// API.
		Class iSms = Class.forName("com.android.internal.telephony.ISms");
		// Answers every call: getPreferredSmsSubscription gives 1 and asBinder a new Binder. Other
		// methods give false, 0 or null according to their return type.
		Object service = Proxy.newProxyInstance(iSms.getClassLoader(), new Class[]{iSms},
				(proxy, method, args) -> method.getName().equals("getPreferredSmsSubscription") ? 1
						: method.getName().equals("asBinder") ? new Binder() : method.getReturnType() == boolean.class ? false : method.getReturnType() == int.class ? 0 : null);
		// Registered under the service name isms, so lookups of that service get the proxy.
		ShadowServiceManager.addBinderService("isms", iSms, (IInterface) service);
	}
}
