/*
 * Builds tasks through the real pick menus and editors in Jobs, then makes each action fail on
 * purpose: missing hardware, a refused root shell, a removed app, a denied SMS send, a deleted
 * song. Each test checks the ErrorCode stored on the task's first action row. Most tests save the
 * task first, then change the environment, then run the start phase with Jobs.run, so the failure
 * is met at run time. The GPS case is flagged as soon as its editor is confirmed, with no run.
 * Jobs.flag turns the stored ordinal back into an ErrorCode.
 */
package il.co.sytemex.minitasker.actions;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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

import il.co.sytemex.minitasker.ErrorCode;
import il.co.sytemex.minitasker.R;
import il.co.sytemex.minitasker.ui.FlagDialogFragment;
import il.co.sytemex.minitasker.ui.NewTaskActivity;
import il.co.sytemex.minitasker.ui.NewTaskAppsMusicActivity;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The failures the actions check: the flag saved on the action, and its explanation. */
@RunWith(RobolectricTestRunner.class)
public class ActionErrorsTest {
	/**
	 * Robolectric's application, the same one Jobs uses, so resources and shadows are shared
	 * between the test and the helpers.
	 */
	final Context app = Jobs.app();

	/** The flag dialog's text, shown as the main screen shows it for the task's first action. */
	String explained(int taskId) {
		Activity host = Jobs.newTask();
		// The tag carries the fourth field of the first row (the action item's id) and the flag as
		// text, e.g. "what 7 " followed by the flag. It is the only input the fragment gets here,
		// so the explanation depends on this format.
		String tag = "what " + Jobs.rows(taskId).get(0)[3] + " " + Jobs.flag(taskId);
		new FlagDialogFragment().show(host.getFragmentManager(), tag);
		// Jobs.dialog commits the pending show transaction and idles before looking the fragment
		// up, so the dialog exists when its message is read.
		return shadowOf(Jobs.dialog(host, tag)).getMessage().toString();
	}

	/** The hotspot: this Android has no hidden hotspot switch any more; the flag tells so. */
	@Test
	public void hotspotFlagsMissingSwitch() throws Exception {
		// Group 0, child 4 of the connectivity & sensors screen, set to on; the flag is read only
		// after the start phase has run.
		int task = Jobs.statesTask(0, 4, "wifiap", StatesJobsTest.ON);
		Jobs.run(task, true);
		assertEquals(ErrorCode.WIFI_AP_REFLECTION_FAILED, Jobs.flag(task));
		assertEquals(app.getString(R.string.flag_wifi_ap_reflection_failed), explained(task));
	}

	/** A device without the hardware. */
	@Test
	public void missingDevicesAreFlagged() throws Exception {
		// Set before the tasks are built and run, so the Bluetooth action finds no adapter.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		int bluetooth = Jobs.statesTask(1, 1, "bluetooth", StatesJobsTest.ON);
		int nfc = Jobs.statesTask(1, 2, "nfc", StatesJobsTest.ON);
		Jobs.run(bluetooth, true);
		Jobs.run(nfc, true);
		assertEquals(ErrorCode.BLUETOOTH_ADAPTER_MISSING, Jobs.flag(bluetooth));
		assertEquals(ErrorCode.NFC_MISSING, Jobs.flag(nfc));
	}

	/** GPS, airplane mode and a root-mode terminate once su refuses root. */
	@Test
	public void refusedRootIsFlagged() throws Exception {
		// picked while su grants root, so it terminates in root mode
		NewTaskActivity terminate = Jobs.appTask(2, 2, "TERMINATE");
		// A file named after the su log with .deny appended. While it exists, every root step
		// below is expected to fail, and the finally block removes it so later tests get root
		// again.
		File deny = new File(Jobs.SU_LOG.getPath() + ".deny");
		deny.createNewFile();
		try {
			int gps = Jobs.statesTask(1, 0, "gps", StatesJobsTest.ON);
			// No run before this check: the GPS flag is already stored when the editor's OK saves
			// the action.
			assertEquals(ErrorCode.GPS_ROOT_FAILED, Jobs.flag(gps));
			int airplane = Jobs.statesTask(0, 3, "airplane", StatesJobsTest.ON);
			Jobs.run(airplane, true);
			assertEquals(ErrorCode.AIRPLANE_ROOT_FAILED, Jobs.flag(airplane));
			// The terminate task was saved before the deny file existed, so its action is the root
			// kind and only its run meets the refusal.
			Jobs.run(terminate.taskId, true);
			assertEquals(ErrorCode.TERMINATE_FAILED_NO_ROOT, Jobs.flag(terminate.taskId));
		} finally {
			deny.delete();
		}
	}

	@Test
	public void removedAppIsFlagged() throws Exception {
		NewTaskActivity menu = Jobs.appTask(0, 1, "LAUNCH");
		// The package is removed after the pick saved it, so at run time the launch has nothing to
		// start.
		shadowOf(app.getPackageManager()).removePackage(Jobs.PKG);
		Jobs.run(menu.taskId, true);
		assertEquals(ErrorCode.LAUNCH_FAILED_MISC, Jobs.flag(menu.taskId));
	}

	/** The SMS service of an app without the right to send texts. */
	static class DeniedSms extends ShadowSmsManager {
		@Override
		protected void sendMultipartTextMessage(String to, String from, ArrayList<String> parts, ArrayList<PendingIntent> sent, ArrayList<PendingIntent> delivered) {
			// Every multipart send throws a SecurityException, the way a missing SEND_SMS
			// permission reaches the caller.
			throw new SecurityException("Sending SMS message: uid 10123 does not have android.permission.SEND_SMS.");
		}
	}

	/** A refused SMS: the text is flagged and told as not sent. */
	@Test
	public void refusedSmsIsFlagged() throws Exception {
		// smsTask registers an SMS service first, so SmsManager.getDefault() works for both the
		// editor and the send.
		int task = Jobs.smsTask("555", "on my way");
		// getDefault() is one instance for the whole run, so its stand-in is swapped for this case only
		Object shadow = ReflectionHelpers.getField(SmsManager.getDefault(), "__robo_data__");
		ReflectionHelpers.setField(SmsManager.getDefault(), "__robo_data__", new DeniedSms());
		try {
			Jobs.run(task, true);
		} finally {
			// Put back in finally, so a failing run does not leave later tests with sends that
			// always throw.
			ReflectionHelpers.setField(SmsManager.getDefault(), "__robo_data__", shadow);
		}
		// Checked after the restore. The toast starts with a fixed phrase followed by the
		// recipient.
		assertEquals(ErrorCode.SMS_SEND_FAILED, Jobs.flag(task));
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Could not send the SMS to"));
	}

	/** The media store row of a picked song. */
	public static class Songs extends ContentProvider {
		/**
		 * The file the row points at; creating or deleting it decides whether the action finds the
		 * song.
		 */
		static final File SONG = new File(System.getProperty("java.io.tmpdir"), "song.mp3");
		@Override public boolean onCreate() { return true; }
		/**
		 * Ignores the URI, projection and selection, so every query gets the same single row with
		 * id 42. Any media URI the editor or action resolves therefore lands on SONG.
		 */
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE});
			c.addRow(new Object[]{42L, SONG.getPath(), "Song"});
			return c;
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/** A picked song plays while its file is there and is flagged once it is gone. */
	@Test
	public void pickedSongPlayedThenFlaggedWhenGone() throws Exception {
		Robolectric.setupContentProvider(Songs.class, MediaStore.AUTHORITY);
		Songs.SONG.createNewFile();
		NewTaskAppsMusicActivity editor = Jobs.editor(0, 0, NewTaskAppsMusicActivity.class);
		Jobs.pick(editor, 1, 1);
		// The editor starts the song picker for a result. Answering it with the media URI of row
		// 42 saves the action and closes the editor.
		Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
		shadowOf(editor).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/audio/media/42")));
		assertTrue(editor.isFinishing());
		Jobs.run(editor.taskId, true);
		// While the file exists, the start phase opens an activity whose data is the song's URI.
		assertEquals("content://media/external/audio/media/42", shadowOf(Jobs.app()).getNextStartedActivity().getDataString());

		// Deleting the file makes the next run store the missing-file flag instead of playing.
		Songs.SONG.delete();
		Jobs.run(editor.taskId, true);
		assertEquals(ErrorCode.MEDIA_MUSIC_FILE_DOES_NOT_EXISTS, Jobs.flag(editor.taskId));
	}
}
