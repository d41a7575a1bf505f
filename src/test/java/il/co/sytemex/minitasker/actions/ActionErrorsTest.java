package il.co.sytemex.minitasker.actions;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.telephony.SmsManager;
import android.widget.EditText;

import il.co.sytemex.minitasker.ErrorCode;
import il.co.sytemex.minitasker.R;
import il.co.sytemex.minitasker.receivers.PhoneReceiver;
import il.co.sytemex.minitasker.receivers.SmsSentReceiver;
import il.co.sytemex.minitasker.ui.FlagDialogFragment;
import il.co.sytemex.minitasker.ui.NewTaskActivity;
import il.co.sytemex.minitasker.ui.NewTaskAppsMusicActivity;
import il.co.sytemex.minitasker.ui.NewTaskPhoneSmsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/** The failures the actions check: the flag saved on the action, and its explanation. */
@RunWith(RobolectricTestRunner.class)
public class ActionErrorsTest {
	final Context app = Jobs.app();

	/** The flag dialog's text, shown as the main screen shows it for the task's first action. */
	String explained(int taskId) {
		Activity host = Jobs.newTask(true);
		new FlagDialogFragment().show(host.getFragmentManager(), "what " + Jobs.rows(taskId).get(0)[3] + " " + Jobs.flag(taskId));
		return shadowOf(Jobs.dialog(host, "what " + Jobs.rows(taskId).get(0)[3] + " " + Jobs.flag(taskId))).getMessage().toString();
	}

	/** A10: this Android has no hidden hotspot switch any more; the flag tells so. */
	@Test
	public void hotspotFlagsMissingSwitch() throws Exception {
		int task = Jobs.statesTask(0, 4, "wifiap", StatesJobsTest.ON);
		Jobs.run(task, true);
		assertEquals(ErrorCode.WIFI_AP_REFLECTION_FAILED, Jobs.flag(task));
		assertEquals(app.getString(R.string.flag_wifi_ap_reflection_failed), explained(task));
	}

	@Test
	public void noNfcIsFlagged() throws Exception {
		int task = Jobs.statesTask(1, 2, "nfc", StatesJobsTest.ON);
		Jobs.run(task, true);
		assertEquals(ErrorCode.NFC_MISSING, Jobs.flag(task));
	}

	@Test
	public void noBluetoothIsFlagged() throws Exception {
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		int task = Jobs.statesTask(1, 1, "bluetooth", StatesJobsTest.ON);
		Jobs.run(task, true);
		assertEquals(ErrorCode.BLUETOOTH_ADAPTER_MISSING, Jobs.flag(task));
	}

	@Test
	public void removedAppIsFlagged() throws Exception {
		OtherJobsTest jobs = new OtherJobsTest();
		jobs.installApp();
		NewTaskActivity menu = Jobs.newTask(true);
		Jobs.pick(menu, 0, 1);
		OtherJobsTest.pickApp(menu, "LAUNCH");
		shadowOf(app.getPackageManager()).removePackage(OtherJobsTest.PKG);
		Jobs.run(menu.taskId, true);
		assertEquals(ErrorCode.LAUNCH_FAILED_MISC, Jobs.flag(menu.taskId));
	}

	/** The media store row of a picked song whose file is gone. */
	public static class Songs extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE});
			c.addRow(new Object[]{42L, "/sdcard/Music/gone.mp3", "Gone"});
			return c;
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void missingSongIsFlagged() throws Exception {
		Robolectric.setupContentProvider(Songs.class, MediaStore.AUTHORITY);
		NewTaskActivity menu = Jobs.newTask(true);
		Jobs.pick(menu, 0, 0);
		NewTaskAppsMusicActivity editor = Jobs.next(NewTaskAppsMusicActivity.class);
		Jobs.pick(editor, 1, 1);
		Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
		shadowOf(editor).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/audio/media/42")));
		assertTrue(editor.isFinishing());
		Jobs.run(editor.taskId, true);
		assertEquals(ErrorCode.MEDIA_MUSIC_FILE_DOES_NOT_EXISTS, Jobs.flag(editor.taskId));
	}

	/** A part that failed to go is sent again from the alarm the failure sets. */
	@Test
	public void failedSmsIsResent() throws Exception {
		Jobs.smsService();
		NewTaskActivity menu = Jobs.newTask(true);
		Jobs.pick(menu, 1, 4);
		NewTaskPhoneSmsActivity editor = Jobs.next(NewTaskPhoneSmsActivity.class);
		((EditText) editor.findViewById(R.id.txtTarget)).setText("555");
		((EditText) editor.findViewById(R.id.txtMessage)).setText("late");
		editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_saveitem));
		Jobs.run(editor.taskId, true);

		SmsManager sms = SmsManager.getDefault();
		PendingIntent sent = shadowOf(sms).getLastSentMultipartTextMessageParams().getSentIntents().get(0);
		shadowOf(sms).clearLastSentMultipartTextMessageParams();
		new SmsSentReceiver().onReceive(app, shadowOf(sent).getSavedIntent());

		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		Intent resend = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals("sms", resend.getStringExtra("type"));
		new PhoneReceiver().onReceive(app, resend);
		assertEquals("late", shadowOf(sms).getLastSentMultipartTextMessageParams().getParts().get(0));
	}
}
