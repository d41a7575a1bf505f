/*
 * Builds state tasks through Jobs.statesTask with one of ON, OFF or TOGGLE, then runs each with
 * Jobs.run(task, true) for the task's start and Jobs.run(task, false) for its end, checking the
 * device state after each run. Every test first puts the state into a known value, so the end run
 * can be seen returning it to that value rather than just leaving it alone. Radios and settings
 * are read back through Robolectric shadows and the settings provider. GPS and airplane mode are
 * checked instead through the commands recorded in Jobs.SU_LOG.
 */
package il.co.sytemex.minitasker.actions;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.Spinner;

import il.co.sytemex.minitasker.ErrorCode;
import il.co.sytemex.minitasker.R;
import il.co.sytemex.minitasker.ui.NewTaskBatterySensorsActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** On/off/toggle actions made in StatesDialog, run when their task starts and ends (the hotspot in ActionErrorsTest). */
@RunWith(RobolectricTestRunner.class)
public class StatesJobsTest {
	/**
	 * The mode passed to Jobs.statesTask; the wifi test checks that the editor's spinner shows OFF
	 * at position 1, so these values are spinner positions.
	 */
	static final int ON = 0, OFF = 1, TOGGLE = 2;
	/**
	 * Used by every test to reach system services, string resources and the content resolver.
	 */
	final Context app = Jobs.app();

	@Test
	public void wifiOffThenRestored() throws Exception {
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// Wifi starts enabled, so both the switch-off at start and the switch-on at end are
		// visible.
		wifi.setWifiEnabled(true);
		int task = Jobs.statesTask(0, 0, "wifi", OFF);
		List<String[]> rows = Jobs.rows(task);
		// The start action and its matching end action come back as two rows: column 0 holds the
		// row kind, column 1 the label the list shows, and the end row's label reads as a restore.
		assertEquals("1", rows.get(0)[0]);
		assertEquals(app.getString(R.string.action_wifi_individual_off), rows.get(0)[1]);
		assertEquals("3", rows.get(1)[0]);
		assertEquals(app.getString(R.string.action_wifi_individual_restore), rows.get(1)[1]);

		// reopened for editing as the main screen does it: the editor and tag the action names
		ActionBase action = ActionBase.loadAction(app, Long.parseLong(rows.get(0)[3]));
		// These are the same extras the main screen passes, task_id and entity_id, so the activity
		// loads the saved action.
		Intent edit = new Intent(app, NewTaskBatterySensorsActivity.class).putExtra("task_id", task)
				.putExtra("entity_id", action.getId());
		Activity host = Robolectric.buildActivity(NewTaskBatterySensorsActivity.class, edit).setup().get();
		((DialogFragment) action.getTargetClass().newInstance()).show(host.getFragmentManager(), action.getDetails());
		// The dialog shown under the action's details tag must reopen on the saved mode.
		assertEquals(OFF, ((Spinner) Jobs.dialog(host, "wifi").findViewById(R.id.spinner)).getSelectedItemPosition());

		// The start run switches wifi off; the end run must turn it back on, because it was on
		// before the start.
		Jobs.run(task, true);
		assertFalse(wifi.isWifiEnabled());
		Jobs.run(task, false);
		assertTrue(wifi.isWifiEnabled());
	}

	@Test
	public void bluetoothToggledThenRestored() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// TOGGLE flips the current state, so with Bluetooth on, the start turns it off and the end
		// turns it back on.
		shadowOf(adapter).setEnabled(true);
		int task = Jobs.statesTask(1, 1, "bluetooth", TOGGLE);
		Jobs.run(task, true);
		assertFalse(adapter.isEnabled());
		Jobs.run(task, false);
		assertTrue(adapter.isEnabled());
	}

	/** GPS and airplane mode: switched through the root shell, and back off when the task ends. */
	@Test
	public void gpsAndAirplaneModeOnThroughRootShellThenRestored() throws Exception {
		LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
		// Only commands written past this offset are counted, so commands left by earlier runs
		// cannot satisfy the checks below.
		long log = Jobs.SU_LOG.length();
		int gps = Jobs.statesTask(1, 0, "gps", ON);
		// Before any run, the task's flag is still ErrorCode.UNKNOWN.
		assertEquals(ErrorCode.UNKNOWN, Jobs.flag(gps));
		Jobs.run(gps, true);
		int airplane = Jobs.statesTask(0, 3, "airplane", ON);
		Jobs.run(airplane, true);
		// Neither the shadow location provider nor the setting changes here; the root shell only
		// receives the commands.
		assertTrue(Jobs.suReceived(log, "settings put secure location_providers_allowed +gps"));
		assertTrue(Jobs.suReceived(log, "settings put global airplane_mode_on 1"));
		assertTrue(Jobs.suReceived(log, "am broadcast -a android.intent.action.AIRPLANE_MODE --ez state true"));

		// what the shell did on a device
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
		// Because GPS and airplane mode now read as on, the end runs send the commands that switch
		// them back off.
		Jobs.run(gps, false);
		Jobs.run(airplane, false);
		assertTrue(Jobs.suReceived(log, "settings put secure location_providers_allowed -gps"));
		assertTrue(Jobs.suReceived(log, "settings put global airplane_mode_on 0"));
	}

	@Test
	public void mobileDataOnThenRestored() throws Exception {
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// Data starts off, so both the ON action and its restore are visible.
		shadowOf(telephony).setDataEnabled(false);
		int task = Jobs.statesTask(0, 2, "mobile", ON);
		Jobs.run(task, true);
		assertTrue(telephony.isDataEnabled());
		// Running the data action leaves the flag at ErrorCode.UNKNOWN.
		assertEquals(ErrorCode.UNKNOWN, Jobs.flag(task));
		Jobs.run(task, false);
		assertFalse(telephony.isDataEnabled());
	}

	@Test
	public void nfcOnThenRestored() throws Exception {
		// The package manager must report the NFC feature before NfcAdapter.getDefaultAdapter is
		// asked for an adapter.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		NfcAdapter nfc = NfcAdapter.getDefaultAdapter(app);
		shadowOf(nfc).setEnabled(false);
		int task = Jobs.statesTask(1, 2, "nfc", ON);
		Jobs.run(task, true);
		assertTrue(nfc.isEnabled());
		Jobs.run(task, false);
		assertFalse(nfc.isEnabled());
	}

	@Test
	public void orientationLockedThenRestored() throws Exception {
		// Rotation starts at 1; ON writes 0 to this setting, so ON here locks the orientation, and
		// the end writes 1 back.
		Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
		int task = Jobs.statesTask(1, 3, "orientation", ON);
		Jobs.run(task, true);
		assertEquals(0, Settings.System.getInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION));
		Jobs.run(task, false);
		assertEquals(1, Settings.System.getInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION));
	}

	@Test
	public void autoSyncOnThenRestored() throws Exception {
		ContentResolver.setMasterSyncAutomatically(false);
		int task = Jobs.statesTask(0, 1, "sync", ON);
		Jobs.run(task, true);
		assertTrue(ContentResolver.getMasterSyncAutomatically());
		Jobs.run(task, false);
		assertFalse(ContentResolver.getMasterSyncAutomatically());
	}

	@Test
	public void scanningAlwaysAvailableOnThenRestored() throws Exception {
		// The setting is written by its key name; starting at 0 shows the ON action writing 1 and
		// the end writing 0 back.
		Settings.Global.putInt(app.getContentResolver(), "wifi_scan_always_enabled", 0);
		int task = Jobs.statesTask(1, 4, "scanning", ON);
		Jobs.run(task, true);
		assertEquals(1, Settings.Global.getInt(app.getContentResolver(), "wifi_scan_always_enabled"));
		Jobs.run(task, false);
		assertEquals(0, Settings.Global.getInt(app.getContentResolver(), "wifi_scan_always_enabled"));
	}
}
