/*
 * Robolectric tests that save each kind of condition for a task, then deliver what Android would
 * deliver: a fired alarm, a broadcast, a geofence or activity-recognition result, or a launcher
 * shortcut. Each test makes a task with newTask, binds a condition with saved, and calls save so
 * the condition registers its trigger. It then drives that trigger and compares drainStarts with
 * STARTED or ENDED. drainStarts is read after every stimulus, so each assertion sees only what was
 * queued since the previous read, and the steps must stay in this order. app, db, runService and
 * logLines come from ConditionTestSupport.
 */
package il.co.sytemex.minitasker.conditions;

import static il.co.sytemex.minitasker.conditions.ConditionTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.LocationClient;

import il.co.sytemex.minitasker.ActivityType;
import il.co.sytemex.minitasker.ErrorCode;
import il.co.sytemex.minitasker.R;
import il.co.sytemex.minitasker.services.ActivityRecognitionIntentService;
import il.co.sytemex.minitasker.services.ReceiveTransitionsIntentService;
import il.co.sytemex.minitasker.ui.FlagDialogFragment;
import il.co.sytemex.minitasker.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** Each condition's trigger, started as Android starts it, runs the task's start and end actions. */
@RunWith(RobolectricTestRunner.class)
public class ConditionTriggerTest {
    /**
     * Expected drainStarts result after a start stimulus, with ENDED the one after an end
     * stimulus. The boot test expects ENDED followed by STARTED, so each stimulus adds two
     * entries.
     */
    static final List<Integer> STARTED = Arrays.asList(1, 1);
    static final List<Integer> ENDED = Arrays.asList(0, 0);

    /**
     * Gives a new condition the application context and its task id before save is called. It
     * returns the same object with its concrete type, so the caller can go on with type-specific
     * setters.
     */
    static <T extends ConditionBase> T saved(T condition, int task) {
        condition.setContext(app());
        condition.setTaskId(task);
        return condition;
    }

    private void broadcast(Intent intent) {
        app().sendBroadcast(intent);
    }

    /** Sends the broadcasts and checks the actions each one started. */
    private void check(Intent on, Intent off) {
        // Taken before either broadcast, so the last check counts only the lines these two
        // broadcasts added: one for the start and one for the end.
        int lines = logLines();
        broadcast(on);
        assertEquals(STARTED, drainStarts());
        broadcast(off);
        assertEquals(ENDED, drainStarts());
        assertEquals(lines + 2, logLines());
    }

    /**
     * The shadow lists scheduled alarms, so a test can read the PendingIntent behind one and fire
     * it at once instead of waiting for its time.
     */
    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void timeAlarmStartsAndEndsTask() {
        int task = newTask(true);
        Calendar now = Calendar.getInstance();
        // Minutes since midnight, on the same 0 to 1439 scale that setTimes and the event_time
        // extra use. At 23:58 this is 1438.
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        TimeCondition c = saved(new TimeCondition(), task);
        // The start is two minutes ahead and the end three, both taken modulo 1440 so that a run
        // near midnight stays in range. At minute 1438 they become 0 and 1.
        c.setTimes((minute + 2) % 1440, (minute + 3) % 1440, 127);
        c.save();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // The alarm's saved intent carries the start minute. It is checked here and then reused as
        // the base of the end broadcast below.
        Intent scheduled = shadowOf(alarm.operation).getSavedIntent();
        assertEquals((minute + 2) % 1440, scheduled.getIntExtra("event_time", -1));
        // Firing sends the PendingIntent now, whatever its trigger time.
        alarms().fireAlarm(alarm);
        assertEquals(STARTED, drainStarts());
        // The end alarm, as the scheduler sends it once its minute comes.
        broadcast(new Intent(scheduled).putExtra("is_start", false).putExtra("event_time", (minute + 3) % 1440));
        assertEquals(ENDED, drainStarts());
    }

    @Test
    public void calendarAlarmStartsAndEndsTask() {
        // The instance begins a minute from now and lasts a minute, so both alarm times lie in the
        // future and differ from each other.
        long begin = System.currentTimeMillis() + 60000;
        FakeCalendarProvider.install().event(10, 1, "Meeting", 1, begin, begin + 60000);
        int task = newTask(true);
        CalendarCondition c = saved(new CalendarCondition(), task);
        c.setIdentifier(1);
        c.setTitle("Meet*");
        c.setLocation("");
        c.setDescriptionPattern("");
        c.setAvailability(CalendarAvailability.ANY);
        c.save();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // The first alarm must fall exactly on the instance's begin, as read from the provider's
        // instances table.
        assertEquals(begin, alarm.triggerAtTime);
        alarms().fireAlarm(alarm);
        assertEquals(STARTED, drainStarts());
        // Firing the start makes the condition schedule its next alarm, which must fall on the
        // instance's end.
        alarm = alarms().peekNextScheduledAlarm();
        assertEquals(begin + 60000, alarm.triggerAtTime);
        alarms().fireAlarm(alarm);
        assertEquals(ENDED, drainStarts());
    }

    @Test
    public void geofenceTransitionsStartAndEndTask() throws Exception {
        int task = newTask(true);
        LocationCondition c = saved(new LocationCondition(), task);
        c.setLatitude(32.08);
        c.setLongitude(34.78);
        c.setRadius(100);
        c.save();
        // Discards whatever save queued, so the assertion after the transition sees only what that
        // transition started.
        drainStarts();
        // The geofence is registered under the id stored in the condition's when_item column. The
        // transitions below must use that id to reach this condition.
        String id = db().getStringColumn("when", c.getId(), "when_item");
        LocationClient.sendTransition(1, id);
        // The transition arrives as work for ReceiveTransitionsIntentService, and nothing runs the
        // task until runService runs it.
        runService(ReceiveTransitionsIntentService.class);
        assertEquals(STARTED, drainStarts());
        // After the entering transition, the condition's running column reads 1.
        assertEquals("1", db().getStringColumn("when", c.getId(), "running"));
        LocationClient.sendTransition(2, id);
        runService(ReceiveTransitionsIntentService.class);
        assertEquals(ENDED, drainStarts());
    }

    /** The location condition's problems: with no location provider on, the condition is flagged and its dialog tells so; ACTIVE_PROBE_ENABLED asks one fix. */
    @Test
    public void locationProblemFlaggedAndActiveProbeAsksOneFix() {
        LocationManager location = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // With both GPS and network providers off, the save below meets the no-provider case.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        LocationCondition c = saved(new LocationCondition(), newTask(true));
        c.setRadius(100);
        c.save();
        drainStarts();
        // In this case the flag column holds the ordinal of ErrorCode.ALL_GOOD.
        assertEquals("" + ErrorCode.ALL_GOOD.ordinal(), db().getStringColumn("when", c.getId(), "flag"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The tag gives the table, the row id and the code, in the same shape the main screen
        // uses, so the dialog shows the text for that code.
        new FlagDialogFragment().show(main.getFragmentManager(), "when " + c.getId() + " " + ErrorCode.ALL_GOOD);
        drainStarts();
        String told = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertEquals(app().getString(R.string.flag_all_good), told);
        assertTrue(told, told.contains("location provider"));

        // With the active probe on and a provider enabled, saving again clears the flag to "0" and
        // asks the network provider for one location.
        db().saveSetting("ACTIVE_PROBE_ENABLED", "1");
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        c.save();
        drainStarts();
        assertEquals("0", db().getStringColumn("when", c.getId(), "flag"));
        assertEquals(1, shadowOf(location).getLocationRequests(LocationManager.NETWORK_PROVIDER).size());
        // the geofences' result ended that connection, so the next one asks again
        c.save();
        drainStarts();
        assertEquals(2, shadowOf(location).getLocationRequests(LocationManager.NETWORK_PROVIDER).size());
    }

    /** Only the same activity detected for the delay starts or ends the task; a change within it does nothing. */
    @Test
    public void detectedActivityStartsAndEndsTask() throws Exception {
        int task = newTask(true);
        // A one-second delay, which the timings below are measured against.
        db().saveSetting("KEY_ACTIVITY_DELAY", "1");
        ActivityCondition c = saved(new ActivityCondition(), task);
        c.setActivities(Arrays.asList(ActivityType.STILL));
        c.save();
        drainStarts();
        // still, again within the second, in a vehicle, still for less than a second since, then for a second;
        // then in a vehicle for a second
        ActivityType[] detected = {ActivityType.STILL, ActivityType.STILL, ActivityType.IN_VEHICLE, ActivityType.STILL,
                ActivityType.STILL, ActivityType.IN_VEHICLE, ActivityType.IN_VEHICLE};
        // Milliseconds slept before each detection. At k=4 STILL has lasted 1100 ms since k=3,
        // over the one-second delay, so the task starts. At k=6 IN_VEHICLE has lasted 1100 ms
        // since k=5, so the task ends. At k=1 only 300 ms have passed. At k=3 the IN_VEHICLE at
        // k=2 broke the run. Neither starts anything.
        long[] after = {0, 300, 0, 800, 1100, 0, 1100};
        for (int k = 0; k < detected.length; k++) {
            Thread.sleep(after[k]);
            ActivityRecognitionClient.sendActivity(detected[k].ordinal());
            runService(ActivityRecognitionIntentService.class);
            // Every other step must queue nothing, so it is compared with an empty list.
            assertEquals(k == 4 ? STARTED : k == 6 ? ENDED : Arrays.asList(), drainStarts());
        }
        // disabling the task stops the updates
        db().setTaskEnabled(task, false, false);
        drainStarts();
        ActivityRecognitionClient.sendActivity(ActivityType.STILL.ordinal());
        // Runs anything queued on the main looper, so a delivery still pending would show up as a
        // started service.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void chargerBroadcastsStartAndEndTask() {
        ChargerCondition c = saved(new ChargerCondition(), newTask(true));
        c.setState(2);
        c.save();
        // Sticky, so ACTION_BATTERY_CHANGED still reports the AC plug to whoever reads it after
        // this call, including when POWER_CONNECTED arrives.
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        check(new Intent(Intent.ACTION_POWER_CONNECTED), new Intent(Intent.ACTION_POWER_DISCONNECTED));
    }

    @Test
    public void headsetBroadcastsStartAndEndTask() {
        HeadsetCondition c = saved(new HeadsetCondition(), newTask(true));
        c.setState(1);
        c.save();
        // Android hands the plug only to a receiver registered at run time: the app's, not the manifest's
        assertTrue(app().getPackageManager().queryBroadcastReceivers(new Intent(Intent.ACTION_HEADSET_PLUG), 0).isEmpty());
        // The plug-in carries state 1 and a microphone, and the unplug carries state 0.
        check(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1),
                new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
    }

    @Test
    public void dockBroadcastsStartAndEndTask() {
        saved(new DockCondition(), newTask(true)).save();
        // A car dock starts the task, and EXTRA_DOCK_STATE_UNDOCKED ends it.
        check(new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_CAR),
                new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_UNDOCKED));
    }

    @Test
    public void hdmiBroadcastsStartAndEndTask() {
        saved(new HdmiCondition(), newTask(true)).save();
        // The HDMI action is given by its string, with a boolean state extra: true starts the task
        // and false ends it.
        check(new Intent("android.intent.action.HDMI_PLUGGED").putExtra("state", true),
                new Intent("android.intent.action.HDMI_PLUGGED").putExtra("state", false));
    }

    @Test
    public void batteryBroadcastsStartAndEndTask() {
        saved(new BatteryCondition(), newTask(true)).save();
        // BATTERY_LOW starts the task and BATTERY_OKAY ends it.
        check(new Intent(Intent.ACTION_BATTERY_LOW), new Intent(Intent.ACTION_BATTERY_OKAY));
    }

    @Test
    public void bootPulsesTask() {
        saved(new BootCondition(), newTask(true)).save();
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // A pulse: the task ends, then starts.
        assertEquals(Arrays.asList(0, 0, 1, 1), drainStarts());
    }

    @Test
    public void bluetoothBroadcastsStartAndEndTask() {
        BluetoothCondition c = saved(new BluetoothCondition(), newTask(true));
        c.setMac("00:11:22:33:44:55");
        c.save();
        // The device has the same MAC the condition was saved with, so both ACL broadcasts name
        // the watched device.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        check(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device),
                new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    /**
     * Builds a Wi-Fi network-state broadcast. For CONNECTED it first sets the WifiManager's
     * connection info to the given SSID, because the intent carries only the NetworkInfo. Any
     * other state leaves the earlier connection info untouched and ignores ssid.
     */
    static Intent wifi(NetworkInfo.State state, String ssid) {
        if (state == NetworkInfo.State.CONNECTED) {
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setSSID(ssid);
            shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        }
        NetworkInfo network = ShadowNetworkInfo.newInstance(state == NetworkInfo.State.CONNECTED ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, state);
        return new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, network);
    }

    @Test
    public void wifiBroadcastsStartAndEndTask() {
        WifiCondition c = saved(new WifiCondition(), newTask(true));
        c.setSsid("Home");
        c.save();
        check(wifi(NetworkInfo.State.CONNECTED, "Home"), wifi(NetworkInfo.State.DISCONNECTED, ""));
    }

    @Test
    public void shortcutStartsTask() {
        int task = newTask(true);
        ShortcutCondition c = saved(new ShortcutCondition(), task);
        c.setTitle("Go");
        c.save();
        // The install request is the last broadcast that save sent.
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        Intent install = sent.get(sent.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
        assertEquals("Go", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent shortcut = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertNotNull(shortcut);
        // Creating MainActivity with the shortcut's intent is how a launcher tap reaches the app,
        // and it must start the task.
        Robolectric.buildActivity(MainActivity.class, shortcut).create();
        assertEquals(STARTED, drainStarts());
    }

    @Test
    public void incomingCallStartsAndEndsTask() {
        PhoneCondition c = saved(new PhoneCondition(), newTask(true));
        // A trailing-star pattern, which the incoming number below must match.
        c.setNumber("054*");
        c.save();
        check(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                        .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "054-1234567"),
                new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        // The last caller is stored without its dash: "054-1234567" becomes "0541234567".
        assertEquals("0541234567", db().getSetting("il.co.sytemex.minitasker.KEY_PREVIOUS_NUMBER", ""));
    }
}
