/*
 * Turns scheduled alarms and system broadcasts into condition state changes. Alarms are told apart
 * by the type extra and device events by the intent action; each branch builds a where clause over
 * the condition table alias z and passes it to updateConditionState with a TriggerPhase. setStates
 * ends the rows that no longer hold before starting the matching ones. The time and calendar
 * branches re-arm their own alarms before returning.
 */
package il.co.sytemex.minitasker.receivers;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;

import il.co.sytemex.minitasker.AppContainer;
import il.co.sytemex.minitasker.TaskDatabase;
import il.co.sytemex.minitasker.TriggerPhase;
import il.co.sytemex.minitasker.actions.SmsAction;

import java.util.Calendar;

/**
 * Hands the alarms TaskDatabase schedules (extra "type": time, calendar, sms) and the device
 * broadcasts the conditions wait for to TaskDatabase.updateConditionState.
 */
public class PhoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        TaskDatabase db = AppContainer.INSTANCE.database;
        String type = intent.getStringExtra("type");
        String action = intent.getAction();

        if ("time".equals(type)) {
            // event_time is minutes after midnight; only conditions for today's weekday, or
            // one-shot ones (repeat 0), are met.
            String time = "" + intent.getIntExtra("event_time", -1);
            // Calendar.DAY_OF_WEEK counts from 1 for Sunday, so Tuesday (3) gives 1 << 2 = 4, the
            // Tuesday bit of the repeat mask.
            String day = "" + (1 << (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1));
            // is_start defaults to true, so an alarm without the extra is handled as a start.
            if (intent.getBooleanExtra("is_start", true)) {
                // A start without an end time is a pulse.
                db.updateConditionState("time", "z.starttime = ? AND (z.repeat & ? OR z.repeat = 0) AND z.endtime = -1", new String[]{time, day}, TriggerPhase.START_ONLY);
                db.updateConditionState("time", "z.starttime = ? AND (z.repeat & ? OR z.repeat = 0) AND z.endtime != -1", new String[]{time, day}, TriggerPhase.START_WITH_END);
            } else {
                db.updateConditionState("time", "z.endtime = ? AND (z.repeat & ? OR z.repeat = 0)", new String[]{time, day}, TriggerPhase.END);
            }
            // Re-armed after every time alarm, so the next minute in the schedule gets its own
            // alarm.
            db.scheduleNextTimeAlarm();
        } else if ("calendar".equals(type)) {
            long eventTime = intent.getLongExtra("event_time", 0);
            db.checkCalendarConditions(intent.getStringExtra("event_ids"), eventTime);
            // The next search starts after this instant; later ones start from now, so a stale
            // instant can't hide the events after it.
            db.saveSetting("LAST_CALENDAR_TIME", "" + eventTime);
            db.scheduleCalendarAlarm();
            db.saveSetting("LAST_CALENDAR_TIME", "");
        } else if ("sms".equals(type)) {
            SmsAction.sendSms(context, intent.getStringExtra("target"), intent.getStringExtra("message"), intent.getLongExtra("queue_id", 0));
        } else if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
            // Charger codes: 1 USB, 2 AC, 4 wireless, 0 any; 5 to 8 are the inverse ones.
            Intent battery = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            // The sticky battery intent is read with a null receiver, which registers nothing and
            // returns the last battery status.
            int plugged = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            // BatteryManager's AC and USB values become the app's codes 2 and 1, and other values
            // such as wireless 4 pass through. For AC the codes passed are 0, 2, 6, 0 and 8: 7,
            // which is paired with AC, is replaced by a second 0.
            int code = plugged == BatteryManager.BATTERY_PLUGGED_AC ? 2 : plugged == BatteryManager.BATTERY_PLUGGED_USB ? 1 : plugged;
            // Besides "any" and this kind, the inverse codes of the other kinds hold.
            setStates(db, "charger", 0, code, code == 1 ? 0 : 6, code == 2 ? 0 : 7, code == 4 ? 0 : 8);
        } else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
            // Unplugging starts code 3 and all inverse codes 5 to 8, and ends every other row,
            // including code 0.
            setStates(db, "charger", 3, 5, 6, 7, 8);
        } else if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
            // Headset codes: 0 any, 1 with mic, 2 without; 3 to 5 are the inverse ones.
            if (intent.getIntExtra("state", 0) == 0)
                setStates(db, "headset", 3, 4, 5);
            else if (intent.getIntExtra("microphone", 0) == 1)
                setStates(db, "headset", 0, 1, 5);
            else
                setStates(db, "headset", 0, 2, 4);
        } else if (Intent.ACTION_DOCK_EVENT.equals(action)) {
            // Any dock state other than undocked counts as docked; a missing extra counts as
            // undocked.
            setMet(db, "dock", "1", new String[0], intent.getIntExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_UNDOCKED) != Intent.EXTRA_DOCK_STATE_UNDOCKED);
        } else if ("android.intent.action.HDMI_PLUGGED".equals(action)) {
            setMet(db, "hdmi", "1", new String[0], intent.getBooleanExtra("state", false));
        } else if (Intent.ACTION_BATTERY_LOW.equals(action) || Intent.ACTION_BATTERY_OKAY.equals(action)) {
            setMet(db, "battery", "1", new String[0], Intent.ACTION_BATTERY_LOW.equals(action));
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            // Geofences do not survive a reboot, so all of them are added again.
            db.resetLocationState();
            db.updateConditionState("boot", "1", new String[0], TriggerPhase.START_ONLY);
            context.getContentResolver().query(Uri.parse("content://il.co.sytemex.minitasker.backgroundprovider/on_boot/run"), null, null, null, null);
        } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action) || BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            // An empty address stands for any device.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Rows with an empty mac or this device's address match; a connect starts them and a
            // disconnect ends them.
            String mac = device.getAddress();
            setMet(db, "bluetooth", "z.mac IN (?, ?)", new String[]{"", mac}, BluetoothDevice.ACTION_ACL_CONNECTED.equals(action));
        } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (info.isConnected()) {
                WifiInfo wifiInfo = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
                // getSSID returns the name in double quotes when it is valid UTF-8, so the quotes
                // are stripped before the LIKE test.
                String ssid = wifiInfo.getSSID().replace("\"", "");
                // A row holds when the LIKE result differs from its inverse flag: network Home
                // against pattern Home% gives 1, so a normal row starts and an inverse row ends.
                setMet(db, "wifi", "(? LIKE z.ssid) = z.inverse", new String[]{ssid}, false);
                setMet(db, "wifi", "(? LIKE z.ssid) != z.inverse", new String[]{ssid}, true);
            } else if (info.getState() == NetworkInfo.State.DISCONNECTED) {
                // When disconnected, inverse rows start and normal rows end; other states such as
                // connecting change nothing.
                setMet(db, "wifi", "z.inverse = 1", new String[0], true);
                setMet(db, "wifi", "z.inverse = 0", new String[0], false);
            }
        } else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
            String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
                String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                // A missing number becomes the empty string, which is how a hidden caller is
                // detected below.
                number = number == null ? "" : PhoneNumberUtils.stripSeparators(number);
                // The caller is kept for the SMS actions' %%PHONE%% and "*69".
                db.saveSetting("il.co.sytemex.minitasker.KEY_PREVIOUS_NUMBER", number);
                boolean hidden = number.isEmpty();
                boolean unknown = !hidden && !isContact(context, number);
                // A number pattern may hold "*" for any digits.
                String match = "((z.phone != ? AND ? LIKE REPLACE(z.phone, ?, ?)) OR (z.private = 1 AND ?) OR (z.unrecognized = 1 AND ?))";
                // Arguments in order: the empty pattern to exclude, the caller, * to be replaced
                // by %, then the hidden and unknown flags as 1 or 0. Caller 0521234567 against
                // pattern 052* tests LIKE 052%, so a normal row starts and a whitelist row ends.
                String[] args = new String[]{"", number, "*", "%", hidden ? "1" : "0", unknown ? "1" : "0"};
                setMet(db, "phone", match + " = z.inverse", args, false);
                setMet(db, "phone", match + " != z.inverse", args, true);
            } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
                // When the call ends, every phone row ends, whatever its pattern.
                setMet(db, "phone", "1", new String[0], false);
            }
        }
    }

    /**
     * Starts the conditions whose state code is one of the given ones and ends the others.
     */
    private void setStates(TaskDatabase db, String table, int... codes) {
        // For codes 0, 2 and 6 the list becomes ?, ?, ? with args 0, 2 and 6, and the same args
        // serve both queries.
        StringBuilder in = new StringBuilder();
        String[] args = new String[codes.length];
        for (int i = 0; i < codes.length; i++) {
            in.append(i == 0 ? "?" : ", ?");
            args[i] = "" + codes[i];
        }
        setMet(db, table, "z.state NOT IN (" + in + ")", args, false);
        setMet(db, table, "z.state IN (" + in + ")", args, true);
    }

    private void setMet(TaskDatabase db, String table, String where, String[] args, boolean met) {
        db.updateConditionState(table, where, args, met ? TriggerPhase.START_WITH_END : TriggerPhase.END);
    }

    private boolean isContact(Context context, String number) {
        Cursor c = null;
        try {
            // A number counts as a contact when the PhoneLookup filter returns at least one row;
            // the cursor is closed even if the query throws.
            c = context.getContentResolver().query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
                    new String[]{ContactsContract.PhoneLookup._ID}, null, null, null);
            return c != null && c.moveToFirst();
        } finally {
            if (c != null) c.close();
        }
    }
}
