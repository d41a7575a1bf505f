/*
 * Creates one task per action through Jobs and runs its start phase. Where the action restores
 * state, it runs the end phase too. Each test then checks the device-side effect through
 * Robolectric shadows: settings values, stream volumes and ringer mode, sent SMS parameters and
 * alarms, started activities, broadcasts, notifications and root shell commands. Several tests
 * reopen a saved action the way the main screen does, save it again, and check the database rows.
 * Values set before the editor opens, such as brightness 50 or music volume 3, are what the end
 * phase must bring back.
 */
package il.co.sytemex.minitasker.actions;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import il.co.sytemex.minitasker.R;
import il.co.sytemex.minitasker.ui.NewTaskActivity;
import il.co.sytemex.minitasker.ui.NewTaskAppsMusicActivity;
import il.co.sytemex.minitasker.ui.NewTaskCallBlockActivity;
import il.co.sytemex.minitasker.ui.NewTaskPhoneSmsActivity;
import il.co.sytemex.minitasker.ui.NewTaskSmsForwardActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/** The actions with their own editors, run when their task starts (and ends). */
@RunWith(RobolectricTestRunner.class)
public class OtherJobsTest {
	final Context app = Jobs.app();
	/**
	 * The resolver the brightness test reads and writes system settings through.
	 */
	final ContentResolver resolver = app.getContentResolver();

	@Test
	public void brightnessLevelThenRestored() throws Exception {
		// Manual mode and level 50 are stored first, so the end phase has a known value to put
		// back.
		Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
		Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 50);
		NewTaskActivity menu = Jobs.newTask();
		Jobs.pick(menu, 2, 1);
		AlertDialog dialog = Jobs.dialog(menu, "MiniTasker");
		// The dialog's first checkbox is cleared and its first seek bar set to 200, the level the
		// start phase must apply.
		Jobs.find(dialog.getWindow().getDecorView(), CheckBox.class).setChecked(false);
		Jobs.find(dialog.getWindow().getDecorView(), SeekBar.class).setProgress(200);
		Jobs.ok(dialog);
		assertTrue(menu.isFinishing());

		Jobs.run(menu.taskId, true);
		// Start applies 200; end puts back the 50 stored before the editor opened.
		assertEquals(200, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS));
		Jobs.run(menu.taskId, false);
		assertEquals(50, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS));
	}

	/** Volumes; a ringtone muted in the editor silences the ringer rather than ringing at the old level. */
	@Test
	public void volumesSetThenRestored() throws Exception {
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// Known starting levels (music 3, normal ringer, ring 5) that the end phase must restore.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		NewTaskActivity menu = Jobs.newTask();
		Jobs.pick(menu, 1, 0);
		AlertDialog dialog = Jobs.dialog(menu, "MiniTasker");
		((CheckBox) dialog.findViewById(R.id.chkMedia)).setChecked(true);
		((SeekBar) dialog.findViewById(R.id.skbMedia)).setProgress(255);
		// Tapping the ringtone icon mutes the ringtone in the editor; the start phase turns that
		// into silent mode.
		dialog.findViewById(R.id.imgRingtoneNotification).performClick();
		Jobs.ok(dialog);

		Jobs.run(menu.taskId, true);
		// Progress 255 on the media bar ends at the music stream's maximum, whatever that maximum
		// is.
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
		Jobs.run(menu.taskId, false);
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
	}

	/** An SMS, and a part that failed to go is sent again from the alarm the failure sets. */
	@Test
	public void smsSentAndResent() throws Exception {
		// The saved description quotes the number 555 because no contact name is stored yet.
		int task = Jobs.smsTask("555", "on my way");
		assertEquals(app.getString(R.string.action_sms_individual, "555", "on my way"), Jobs.rows(task).get(0)[1]);
		// the contact picked for it, reopened for editing as the main screen does it and saved again
		Jobs.db().getWritableDatabase().execSQL("UPDATE what_sms_v1 SET target_name = 'Dana'");
		// task_id and entity_id are the extras the editor is opened with; entity_id is the fourth
		// row field, the action item's id.
		Intent edit = new Intent(app, NewTaskPhoneSmsActivity.class).putExtra("task_id", task)
				.putExtra("entity_id", Long.parseLong(Jobs.rows(task).get(0)[3]));
		Activity reopened = Robolectric.buildActivity(NewTaskPhoneSmsActivity.class, edit).setup().get();
		// The reopened editor shows the saved text, so it loaded the existing item.
		assertEquals("on my way", ((EditText) reopened.findViewById(R.id.txtMessage)).getText().toString());
		Jobs.save(reopened);
		// After saving again, the description uses the stored contact name in place of the number.
		assertEquals(app.getString(R.string.action_sms_individual, "Dana", "on my way"), Jobs.rows(task).get(0)[1]);

		Jobs.run(task, true);
		SmsManager sms = SmsManager.getDefault();
		// The last multipart send went to 555 with the text as its first part.
		assertEquals("555", shadowOf(sms).getLastSentMultipartTextMessageParams().getDestinationAddress());
		assertEquals("on my way", shadowOf(sms).getLastSentMultipartTextMessageParams().getParts().get(0));
		// The toast names the recipient and ends with the number in parentheses.
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Sending an SMS to") && ShadowToast.getTextOfLatestToast().endsWith("(555)"));

		// the radio reports the part as not sent
		PendingIntent sent = shadowOf(sms).getLastSentMultipartTextMessageParams().getSentIntents().get(0);
		// Cleared first, so the final check can pass only if the text is sent again.
		shadowOf(sms).clearLastSentMultipartTextMessageParams();
		// RESULT_CANCELED is the failure report the sent-intent receiver gets.
		sent.send(app, Activity.RESULT_CANCELED, null);
		Jobs.idle();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// The failure schedules an alarm whose intent has type "sms"; firing it sends the stored
		// text again.
		assertEquals("sms", shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getStringExtra("type"));
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		Jobs.idle();
		assertEquals("on my way", shadowOf(sms).getLastSentMultipartTextMessageParams().getParts().get(0));
	}

	/** An SMS to "*69": it goes to the last caller, %%PHONE%% in its text replaced by his number. */
	@Test
	public void smsToLastCaller() throws Exception {
		int task = Jobs.smsTask("*69", "You called from %%PHONE%%");
		// A ringing broadcast from 054-1234567 records the last caller before the task runs.
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
				.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "054-1234567"));
		Jobs.idle();
		Jobs.run(task, true);
		SmsManager sms = SmsManager.getDefault();
		// The dash is dropped: 054-1234567 becomes 0541234567, both as the destination and in
		// place of %%PHONE%%.
		assertEquals("0541234567", shadowOf(sms).getLastSentMultipartTextMessageParams().getDestinationAddress());
		assertEquals("You called from 0541234567", shadowOf(sms).getLastSentMultipartTextMessageParams().getParts().get(0));
	}

	@Test
	public void appLaunched() throws Exception {
		NewTaskActivity menu = Jobs.appTask(0, 1, "LAUNCH");
		// The description names the app by its label, Player, as appTask set it.
		assertEquals(app.getString(R.string.action_launch_individual, "Player"), Jobs.rows(menu.taskId).get(0)[1]);

		Jobs.run(menu.taskId, true);
		// The start phase starts an activity of PKG.
		assertEquals(Jobs.PKG, shadowOf(Jobs.app()).getNextStartedActivity().getComponent().getPackageName());
	}

	@Test
	public void appTerminatedAsRoot() throws Exception {
		// The log's current length, so suReceived looks only at commands this run writes.
		long log = Jobs.SU_LOG.length();
		NewTaskActivity menu = Jobs.appTask(2, 2, "TERMINATE");
		// Root was available when the action was picked, so the root form of the description is
		// stored.
		assertEquals(app.getString(R.string.action_terminate_individual_root, "Player"), Jobs.rows(menu.taskId).get(0)[1]);

		Jobs.run(menu.taskId, true);
		// The shell receives am force-stop for PKG. ActivityManager is also asked to kill PKG's
		// background processes, which its shadow records as the background package.
		assertTrue(Jobs.suReceived(log, "am force-stop " + Jobs.PKG));
		assertEquals(Jobs.PKG, shadowOf((android.app.ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).getBackgroundPackage());
	}

	@Test
	public void musicPlayedThenPaused() throws Exception {
		NewTaskAppsMusicActivity editor = Jobs.editor(0, 0, NewTaskAppsMusicActivity.class);
		// a song picker that answers with a document URI, no media-store item: nothing is saved, the screen stays
		Jobs.pick(editor, 1, 1);
		shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://com.android.providers.media.documents/document/audio%3A42")));
		assertFalse(editor.isFinishing());
		// Picking group 0, child 0 instead saves the action and closes the editor. Its start phase
		// broadcasts play and its end phase pause.
		Jobs.pick(editor, 0, 0);
		assertTrue(editor.isFinishing());

		Jobs.run(editor.taskId, true);
		List<Intent> sent = shadowOf(Jobs.app()).getBroadcastIntents();
		// The last broadcast carries command "play"; after the end phase, the last one carries
		// "pause".
		assertEquals("play", sent.get(sent.size() - 1).getStringExtra("command"));
		Jobs.run(editor.taskId, false);
		assertEquals("pause", sent.get(sent.size() - 1).getStringExtra("command"));
	}

	@Test
	public void messageShown() throws Exception {
		// Group 1, child 3 of the action menu takes a notification text; running the task posts a
		// notification with that text.
		Jobs.run(Jobs.textTask(1, 3, R.id.txtNotification, "Take the keys").taskId, true);
		List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals("Take the keys", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void navigationStarted() throws Exception {
		Jobs.run(Jobs.textTask(0, 2, R.id.txtAddress, "1 Main St").taskId, true);
		Intent started = shadowOf(Jobs.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		// Spaces in the address are percent-encoded in the URI: 1 Main St becomes 1%20Main%20St.
		assertEquals("google.navigation:q=1%20Main%20St", started.getDataString());
	}

	@Test
	public void callsBlockedThenRingerBack() throws Exception {
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// Normal ringer first, so silent after start and normal after end are both real changes.
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		NewTaskCallBlockActivity editor = Jobs.editor(1, 1, NewTaskCallBlockActivity.class);
		((EditText) editor.findViewById(R.id.txtPhoneWildcard)).setText("050*");
		Jobs.save(editor);
		// The call-block condition's phone row, from which the saved pattern 050* is read back.
		long when = Jobs.db().getPhoneRowId(editor.taskId, "when");
		assertEquals("050*", Jobs.db().getStringColumn("when_phone", Jobs.db().getItemId(when, "when"), "phone"));

		Jobs.run(editor.taskId, true);
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
		Jobs.run(editor.taskId, false);
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());

		// a whitelist of two numbers, reopened from the row of one, which is removed: its calls are blocked
		Jobs.db().setTaskEnabled(editor.taskId, false, false);
		NewTaskCallBlockActivity list = Jobs.editor(1, 1, NewTaskCallBlockActivity.class);
		// The inverse switch makes the list a whitelist of numbers to let through.
		list.findViewById(R.id.swiInverse).performClick();
		for (String number : new String[]{"0501111111", "0502222222"}) {
			((EditText) list.findViewById(R.id.txtPhoneWildcard)).setText(number);
			// Each typed number is added to the list before saving.
			list.onClickAdd(null);
		}
		Jobs.save(list);
		// Enabled so its condition is active when the call comes in.
		Jobs.db().setTaskEnabled(list.taskId, true, false);
		// Reopened from its condition row (kind 5), so entityId is the id of one of the two
		// numbers.
		NewTaskCallBlockActivity reopened = Jobs.fromRow(list.taskId, 5, NewTaskCallBlockActivity.class);
		ListView numbers = reopened.findViewById(R.id.lstWhitelist);
		assertEquals(2, numbers.getCount());
		// That number sits at position 0 or 1, depending on the list order.
		int own = numbers.getItemIdAtPosition(0) == reopened.entityId ? 0 : 1;
		assertEquals(reopened.entityId, numbers.getItemIdAtPosition(own));
		String removed = ((Cursor) numbers.getItemAtPosition(own)).getString(1);
		// The long click selects the entry and remove deletes it, so the saved whitelist keeps
		// only the other number.
		numbers.getOnItemLongClickListener().onItemLongClick(numbers, new View(app), own, reopened.entityId);
		reopened.onClickRemove(null);
		Jobs.save(reopened);
		// A call from the removed number is no longer let through. The broadcast queues the
		// service start that runStarted runs, and the ringer goes silent.
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
				.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, removed));
		Jobs.idle();
		Jobs.runStarted();
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
	}

	/** Call forwarding; reopened from its action row (the two tables' ids differ), it edits the task's one condition. */
	@Test
	public void callsForwarded() throws Exception {
		// A notification task made first takes an action id, so the forwarding task's action and
		// condition ids are not equal.
		Jobs.textTask(1, 3, R.id.txtNotification, "first");
		NewTaskSmsForwardActivity editor = Jobs.editor(1, 2, NewTaskSmsForwardActivity.class);
		((EditText) editor.findViewById(R.id.txtTarget)).setText("0501234567");
		Jobs.save(editor);

		Jobs.run(editor.taskId, true);
		Intent started = shadowOf(Jobs.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, started.getAction());
		// The start phase dials **21* followed by the number and #. The scheme-specific part is
		// decoded because # is percent-encoded in the URI.
		assertEquals("**21*0501234567#", Uri.decode(started.getData().getSchemeSpecificPart()));

		// Reopened from the action row (kind 1), yet the editor must still edit this task's
		// condition.
		NewTaskSmsForwardActivity reopened = Jobs.fromRow(editor.taskId, 1, NewTaskSmsForwardActivity.class);
		((EditText) reopened.findViewById(R.id.txtPhoneWildcard)).setText("054*");
		Jobs.save(reopened);
		// Joins the task, condition and phone tables for this task. Exactly one phone row holding
		// 054* shows that the save replaced the pattern rather than adding a second condition.
		Cursor phones = Jobs.db().getReadableDatabase().rawQuery("SELECT z.phone FROM tasks_v1 t, when_v1 w, when_phone_v1 z WHERE t.when_id = w.when_id AND w.when_item = z.when_id AND t.task_id = ?", new String[]{"" + editor.taskId});
		assertEquals(1, phones.getCount());
		phones.moveToFirst();
		assertEquals("054*", phones.getString(0));
		phones.close();
	}
}
