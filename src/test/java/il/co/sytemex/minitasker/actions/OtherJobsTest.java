package il.co.sytemex.minitasker.actions;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import il.co.sytemex.minitasker.AppInfo;
import il.co.sytemex.minitasker.R;
import il.co.sytemex.minitasker.ui.NewTaskActivity;
import il.co.sytemex.minitasker.ui.NewTaskAppsMusicActivity;
import il.co.sytemex.minitasker.ui.NewTaskCallBlockActivity;
import il.co.sytemex.minitasker.ui.NewTaskPhoneSmsActivity;
import il.co.sytemex.minitasker.ui.NewTaskSmsForwardActivity;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** A11-A20: the actions with their own editors, run when their task starts (and ends). */
@RunWith(RobolectricTestRunner.class)
public class OtherJobsTest {
	static final String PKG = "com.example.player";
	final Context app = Jobs.app();
	final ContentResolver resolver = app.getContentResolver();

	@Test
	public void brightnessLevelThenRestored() throws Exception {
		Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
		Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 50);
		NewTaskActivity menu = Jobs.newTask(true);
		Jobs.pick(menu, 2, 1);
		AlertDialog dialog = Jobs.dialog(menu, "MiniTasker");
		Jobs.find(dialog.getWindow().getDecorView(), CheckBox.class).setChecked(false);
		Jobs.find(dialog.getWindow().getDecorView(), SeekBar.class).setProgress(200);
		Jobs.ok(dialog);
		assertTrue(menu.isFinishing());

		Jobs.run(menu.taskId, true);
		assertEquals(200, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS));
		Jobs.run(menu.taskId, false);
		assertEquals(50, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS));
	}

	@Test
	public void mediaVolumeThenRestored() throws Exception {
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		NewTaskActivity menu = Jobs.newTask(true);
		Jobs.pick(menu, 1, 0);
		AlertDialog dialog = Jobs.dialog(menu, "MiniTasker");
		((CheckBox) dialog.findViewById(R.id.chkMedia)).setChecked(true);
		((SeekBar) dialog.findViewById(R.id.skbMedia)).setProgress(255);
		Jobs.ok(dialog);

		Jobs.run(menu.taskId, true);
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		Jobs.run(menu.taskId, false);
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	/** A ringtone muted in the editor silences the ringer rather than ringing at the old level. */
	@Test
	public void mutedRingtoneSilences() throws Exception {
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		NewTaskActivity menu = Jobs.newTask(true);
		Jobs.pick(menu, 1, 0);
		AlertDialog dialog = Jobs.dialog(menu, "MiniTasker");
		dialog.findViewById(R.id.imgRingtoneNotification).performClick();
		Jobs.ok(dialog);

		Jobs.run(menu.taskId, true);
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
	}

	@Test
	public void smsSent() throws Exception {
		Jobs.smsService();
		NewTaskActivity menu = Jobs.newTask(true);
		Jobs.pick(menu, 1, 4);
		NewTaskPhoneSmsActivity editor = Jobs.next(NewTaskPhoneSmsActivity.class);
		((EditText) editor.findViewById(R.id.txtTarget)).setText("555");
		((EditText) editor.findViewById(R.id.txtMessage)).setText("on my way");
		editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_saveitem));
		assertTrue(editor.isFinishing());
		assertEquals(app.getString(R.string.action_sms_individual, "555", "on my way"), Jobs.rows(editor.taskId).get(0)[1]);
		// reopened for editing as the main screen does it
		Intent edit = new Intent(app, NewTaskPhoneSmsActivity.class).putExtra("task_id", editor.taskId)
				.putExtra("entity_id", Long.parseLong(Jobs.rows(editor.taskId).get(0)[3]));
		Activity reopened = Robolectric.buildActivity(NewTaskPhoneSmsActivity.class, edit).setup().get();
		assertEquals("on my way", ((EditText) reopened.findViewById(R.id.txtMessage)).getText().toString());

		Jobs.run(editor.taskId, true);
		assertEquals("555", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getDestinationAddress());
		assertEquals("on my way", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getParts().get(0));
	}

	/** Installs an app with a launcher screen, as the picker lists it. */
	void installApp() throws Exception {
		PackageInfo info = new PackageInfo();
		info.packageName = PKG;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = PKG;
		info.applicationInfo.nonLocalizedLabel = "Player";
		info.applicationInfo.sourceDir = File.createTempFile("player", ".apk").getPath();
		shadowOf(app.getPackageManager()).installPackage(info);
		ComponentName main = new ComponentName(PKG, PKG + ".Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
	}

	/** Picks the installed app in the app picker shown under the tag. */
	static void pickApp(Activity host, String tag) throws Exception {
		ListView list = Jobs.find(Jobs.dialog(host, tag).getWindow().getDecorView(), ListView.class);
		for (int i = 0; i < 300 && list.getAdapter() == null; i++) {
			Thread.sleep(10);
			Jobs.idle();
		}
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (PKG.equals(((AppInfo) list.getAdapter().getItem(i)).getPackageName()))
				list.performItemClick(null, i, i);
		Jobs.idle();
	}

	@Test
	public void appLaunched() throws Exception {
		installApp();
		NewTaskActivity menu = Jobs.newTask(true);
		Jobs.pick(menu, 0, 1);
		pickApp(menu, "LAUNCH");
		assertEquals(app.getString(R.string.action_launch_individual, "Player"), Jobs.rows(menu.taskId).get(0)[1]);

		Jobs.run(menu.taskId, true);
		assertEquals(PKG, shadowOf(Jobs.app()).getNextStartedActivity().getComponent().getPackageName());
	}

	@Test
	public void appTerminatedAsRoot() throws Exception {
		installApp();
		long log = Jobs.SU_LOG.length();
		NewTaskActivity menu = Jobs.newTask(true);
		Jobs.pick(menu, 2, 2);
		pickApp(menu, "TERMINATE");
		assertEquals(app.getString(R.string.action_terminate_individual_root, "Player"), Jobs.rows(menu.taskId).get(0)[1]);

		Jobs.run(menu.taskId, true);
		assertTrue(Jobs.suReceived(log, "am force-stop " + PKG));
		assertEquals(PKG, shadowOf((android.app.ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).getBackgroundPackage());
	}

	@Test
	public void musicPlayedThenPaused() throws Exception {
		NewTaskActivity menu = Jobs.newTask(true);
		Jobs.pick(menu, 0, 0);
		NewTaskAppsMusicActivity editor = Jobs.next(NewTaskAppsMusicActivity.class);
		Jobs.pick(editor, 0, 0);
		assertTrue(editor.isFinishing());

		Jobs.run(editor.taskId, true);
		List<Intent> sent = shadowOf(Jobs.app()).getBroadcastIntents();
		assertEquals("play", sent.get(sent.size() - 1).getStringExtra("command"));
		Jobs.run(editor.taskId, false);
		assertEquals("pause", sent.get(sent.size() - 1).getStringExtra("command"));
	}

	@Test
	public void messageShown() throws Exception {
		NewTaskActivity menu = Jobs.newTask(true);
		Jobs.pick(menu, 1, 3);
		AlertDialog dialog = Jobs.dialog(menu, "MiniTasker");
		((EditText) dialog.findViewById(R.id.txtNotification)).setText("Take the keys");
		Jobs.ok(dialog);

		Jobs.run(menu.taskId, true);
		List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals("Take the keys", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void navigationStarted() throws Exception {
		NewTaskActivity menu = Jobs.newTask(true);
		Jobs.pick(menu, 0, 2);
		AlertDialog dialog = Jobs.dialog(menu, "MiniTasker");
		((EditText) dialog.findViewById(R.id.txtAddress)).setText("1 Main St");
		Jobs.ok(dialog);

		Jobs.run(menu.taskId, true);
		Intent started = shadowOf(Jobs.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("google.navigation:q=1%20Main%20St", started.getDataString());
	}

	@Test
	public void callsBlockedThenRingerBack() throws Exception {
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		NewTaskActivity menu = Jobs.newTask(true);
		Jobs.pick(menu, 1, 1);
		NewTaskCallBlockActivity editor = Jobs.next(NewTaskCallBlockActivity.class);
		((EditText) editor.findViewById(R.id.txtPhoneWildcard)).setText("050*");
		editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_saveitem));
		assertTrue(editor.isFinishing());
		long when = Jobs.db().getConditionRowId(editor.taskId, "when");
		assertEquals("050*", Jobs.db().getStringColumn("when_phone", Jobs.db().getItemId(when, "when"), "phone"));

		Jobs.run(editor.taskId, true);
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
		Jobs.run(editor.taskId, false);
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
	}

	@Test
	public void callsForwarded() throws Exception {
		NewTaskActivity menu = Jobs.newTask(true);
		Jobs.pick(menu, 1, 2);
		NewTaskSmsForwardActivity editor = Jobs.next(NewTaskSmsForwardActivity.class);
		((EditText) editor.findViewById(R.id.txtTarget)).setText("0501234567");
		editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_saveitem));
		assertTrue(editor.isFinishing());

		Jobs.run(editor.taskId, true);
		Intent started = shadowOf(Jobs.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, started.getAction());
		assertEquals("**21*0501234567#", Uri.decode(started.getData().getSchemeSpecificPart()));
	}
}
