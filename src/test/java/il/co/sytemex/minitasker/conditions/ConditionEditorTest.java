/*
 * Drives each condition editor as the user does: the picker is opened for the task made in setUp,
 * a row is clicked, and the screen or dialog it brings up is filled in and saved. After saving,
 * column checks that the task's list shows the condition's description and reads the stored value
 * from that condition type's when_ table. Reopening the editor with the condition's row id as
 * entity_id then checks that the value is loaded back. column and conditionOf both read the task's
 * first condition, so each test keeps one condition per task and makes a new task before adding
 * another.
 */
package il.co.sytemex.minitasker.conditions;

import static il.co.sytemex.minitasker.conditions.ConditionTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import il.co.sytemex.minitasker.AppInfo;
import il.co.sytemex.minitasker.R;
import il.co.sytemex.minitasker.ui.NewTaskWhenActivity;
import il.co.sytemex.minitasker.ui.NewTaskWhenBluetooth;
import il.co.sytemex.minitasker.ui.NewTaskWhenLocationActivity;
import il.co.sytemex.minitasker.ui.NewTaskWhenShortcut;
import il.co.sytemex.minitasker.ui.NewTaskWhenTimeAndDateActivity;
import il.co.sytemex.minitasker.ui.NewTaskWhenTimeCalendarActivity;
import il.co.sytemex.minitasker.ui.NewTaskWhenWifi;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Each condition is created in its editor (or saved straight from the picker), shown in the task's
 * list and reopened with its values.
 */
@RunWith(RobolectricTestRunner.class)
public class ConditionEditorTest {
    /**
     * A fresh enabled task for each test, holding the start and end actions from newTask.
     */
    private int task;

    @Before
    public void setUp() {
        task = newTask(true);
    }

    /**
     * entityId 0 opens the editor for a new condition; a when row id opens it on that saved
     * condition.
     */
    private <T extends Activity> T open(Class<T> editor, long entityId) {
        Intent intent = new Intent(app(), editor).putExtra("task_id", task).putExtra("entity_id", entityId);
        return Robolectric.buildActivity(editor, intent).setup().get();
    }

    /**
     * Saving goes through the menu item, and the editor must finish itself once it has stored the
     * row.
     */
    private void save(Activity editor) {
        shadowOf(editor).clickMenuItem(R.id.action_saveitem);
        assertTrue(editor.isFinishing());
    }

    /** The row of the task's condition, after checking the list shows it. */
    private String column(String table, String column) {
        // conditionOf reads the task's first when row, so this assumes the task has exactly one
        // condition.
        long id = conditionOf(task);
        assertEquals(db().getStringColumn("when", id, "description"), listed(task).get(0));
        // The when row's when_item is the row id in the type's own table, e.g. table "time" is
        // read from "when_time".
        return db().getStringColumn("when_" + table, Long.parseLong(db().getStringColumn("when", id, "when_item")), column);
    }

    /** Clicks the picker's row of the given child, as the user does. */
    private void clickRow(NewTaskWhenActivity picker, int group, int child) {
        ExpandableListView list = picker.findViewById(R.id.lstMain);
        // performItemClick takes a flat list position, so the packed group/child position is
        // converted first.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
    }

    /** The editor screen the picker's row opens, started with the intent it was given. */
    private <T extends Activity> T picked(int group, int child, Class<T> editor) {
        NewTaskWhenActivity picker = open(NewTaskWhenActivity.class, 0);
        clickRow(picker, group, child);
        // The row starts the editor rather than showing it in place, so the started intent is
        // taken and checked to name the expected class.
        Intent next = shadowOf(picker).getNextStartedActivity();
        assertEquals(editor.getName(), next.getComponent().getClassName());
        // Building the editor from that intent keeps the task_id and any other extras the picker
        // put in.
        return Robolectric.buildActivity(editor, next).setup().get();
    }

    /** The picker's dialog editor of the given child, shown over a picker holding entityId. */
    private AlertDialog dialog(int child, String tag, long entityId) {
        NewTaskWhenActivity picker = open(NewTaskWhenActivity.class, 0);
        // Set before the click so the dialog opens on that condition; 0 gives an empty dialog.
        picker.entityId = entityId;
        clickRow(picker, 2, child);
        // The dialog fragment is shown through a pending transaction, so the main looper is run
        // before it is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ((DialogFragment) picker.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the save started by OK finish before the test reads the database.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void timeEditorSavesTimesAndWeekdays() {
        // Group 1, child 0 is the time editor.
        NewTaskWhenTimeAndDateActivity editor = picked(1, 0, NewTaskWhenTimeAndDateActivity.class);
        // Row 1 of the editor's list opens the start time picker, shown under the "start" tag.
        editor.onItemClick(null, null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog picker = (TimePickerDialog) ((DialogFragment) editor.getFragmentManager().findFragmentByTag("start")).getDialog();
        // 8:30 is stored as minutes of the day: 8 × 60 + 30 = 510, the starttime checked below.
        picker.updateTime(8, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ListView list = editor.findViewById(R.id.list);
        // Ticking Monday (row 5) reaches the day mask through the adapter.
        ((CheckBox) list.getAdapter().getView(5, null, list)).setChecked(true);
        save(editor);
        assertEquals("510", column("time", "starttime"));
        // Monday alone gives repeat 2, that is 1 << (Calendar.MONDAY − 1), the same
        // one-bit-per-weekday mask ConditionRulesTest builds TODAY with.
        assertEquals("2", column("time", "repeat"));

        // Reopening on the saved row must rebuild the list from the stored values.
        ListAdapter reopened = ((ListView) open(NewTaskWhenTimeAndDateActivity.class, conditionOf(task)).findViewById(R.id.list)).getAdapter();
        // The first editor's list only serves as the parent view; the rows come from the reopened
        // adapter.
        assertTrue(((CheckBox) reopened.getView(5, null, list)).isChecked());
        assertEquals(editor.getString(R.string.time_set_start_value, 8, 30), ((TextView) reopened.getView(1, null, list)).getText().toString());
    }

    @Test
    public void calendarEditorSavesPatternsAndAvailability() {
        // The calendar provider is installed before the picker starts the editor, which reads it
        // when opening.
        FakeCalendarProvider.install();
        NewTaskWhenTimeCalendarActivity editor = picked(1, 1, NewTaskWhenTimeCalendarActivity.class);
        ((EditText) editor.findViewById(R.id.txtTitleWildcard)).setText("Standup*");
        ((Spinner) editor.findViewById(R.id.spnrAvailability)).setSelection(CalendarAvailability.UNAVAILABLE.ordinal());
        save(editor);
        assertEquals("Standup*", column("calendar", "title"));
        assertEquals("1", column("calendar", "identifier"));

        editor = open(NewTaskWhenTimeCalendarActivity.class, conditionOf(task));
        assertEquals("Standup*", ((EditText) editor.findViewById(R.id.txtTitleWildcard)).getText().toString());
        // The spinner positions follow CalendarAvailability's order, so the ordinal is both what
        // was selected and what is expected back.
        assertEquals(CalendarAvailability.UNAVAILABLE.ordinal(), ((Spinner) editor.findViewById(R.id.spnrAvailability)).getSelectedItemPosition());
    }

    @Test
    public void locationEditorSavesCircle() {
        // The geocode setting points at the loopback address, so any lookup made while saving
        // stays on this machine.
        db().saveSetting("GEOCODE_URL", "http://127.0.0.1:9/geocode");
        NewTaskWhenLocationActivity editor = picked(0, 0, NewTaskWhenLocationActivity.class);
        // a tap on the map
        ((SupportMapFragment) editor.getSupportFragmentManager().findFragmentById(R.id.map)).getMap().clickListener.onMapClick(new LatLng(32.08, 34.78));
        save(editor);
        // lat is stored as text, so it is parsed and compared within 0.0001.
        assertEquals(32.08, Double.parseDouble(column("location", "lat")), 0.0001);

        editor = open(NewTaskWhenLocationActivity.class, conditionOf(task));
        SupportMapFragment map = (SupportMapFragment) editor.getSupportFragmentManager().findFragmentById(R.id.map);
        // Reopening draws the saved area as a circle whose centre is the tapped point.
        assertEquals(34.78, map.getMap().circles.get(0).getCenter().longitude, 0.0001);
    }

    @Test
    public void activityEditorSavesActivities() {
        // Group 2, child 0 shows the activity dialog under the "MiniTasker" tag.
        AlertDialog dialog = dialog(0, "MiniTasker", 0);
        ((CheckBox) dialog.findViewById(R.id.standing)).setChecked(true);
        ((CheckBox) dialog.findViewById(R.id.driving)).setChecked(true);
        ok(dialog);
        // Both ticked boxes end up in one stored activity value.
        assertEquals("9", column("activity", "activity"));

        // Reopening on the saved row must tick the boxes again.
        dialog = dialog(0, "MiniTasker", conditionOf(task));
        assertTrue(((CheckBox) dialog.findViewById(R.id.driving)).isChecked());
    }

    @Test
    public void chargerEditorSavesState() {
        // Group 2, child 1 shows the charger dialog.
        AlertDialog dialog = dialog(1, "Charger", 0);
        ((Spinner) dialog.findViewById(R.id.spinner)).setSelection(3);
        ((Switch) dialog.findViewById(R.id.swiInverse)).setChecked(false);
        ok(dialog);
        // Wireless (position 3) inverted.
        assertEquals("8", column("charger", "state"));

        dialog = dialog(1, "Charger", conditionOf(task));
        // The stored state must map back to the same spinner position.
        assertEquals(3, ((Spinner) dialog.findViewById(R.id.spinner)).getSelectedItemPosition());
    }

    @Test
    public void headsetEditorSavesState() {
        // Group 2, child 2 shows the headset dialog; position 1 is stored as "1".
        AlertDialog dialog = dialog(2, "Headset", 0);
        ((Spinner) dialog.findViewById(R.id.spinner)).setSelection(1);
        ok(dialog);
        assertEquals("1", column("headset", "state"));

        dialog = dialog(2, "Headset", conditionOf(task));
        assertEquals(1, ((Spinner) dialog.findViewById(R.id.spinner)).getSelectedItemPosition());
    }

    @Test
    public void pickerSavesConditionsWithoutEditor() {
        // These four conditions have no editor: their rows, children 4 to 7 of group 2 in this
        // order, save the condition and close the picker at once.
        String[] types = {"dock", "hdmi", "boot", "battery"};
        for (int i = 0; i < types.length; i++) {
            // A new task each round, because column and conditionOf read the task's first
            // condition.
            task = newTask(true);
            NewTaskWhenActivity picker = open(NewTaskWhenActivity.class, 0);
            clickRow(picker, 2, 4 + i);
            assertTrue(picker.isFinishing());
            assertEquals("1", column(types[i], "enabled"));
            // Each condition's when row names its type, the same text as the table suffix.
            assertEquals(types[i], db().getStringColumn("when", conditionOf(task), "when_type"));
        }
    }

    /** One of two paired devices picked; only its connection starts the task. */
    @Test
    public void bluetoothEditorSavesAnyOrPickedDevice() throws Exception {
        // Group 2, child 8 is the Bluetooth editor; saved with no device picked, mac stays empty.
        NewTaskWhenBluetooth editor = picked(2, 8, NewTaskWhenBluetooth.class);
        save(editor);
        assertEquals("", column("bluetooth", "mac"));

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice car = adapter.getRemoteDevice("00:11:22:33:44:55"), speaker = adapter.getRemoteDevice("66:77:88:99:AA:BB");
        shadowOf(car).setName("Car kit");
        shadowOf(speaker).setName("Speaker");
        // The two bonded devices sit in a HashSet, whose iteration order is not fixed.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(car, speaker)));
        // With the first task disabled, the checks below see starts only from the task that picks
        // a device.
        db().setTaskEnabled(task, false, false); // the "any" task
        task = newTask(true);
        editor = picked(2, 8, NewTaskWhenBluetooth.class);
        ListView list = devices(editor);
        // One row more than the two bonded devices.
        assertEquals(3, list.getCount());
        // The device rows follow the set's order, so the car's row is found by its "friendly" name
        // rather than assumed.
        int carRow = "Car kit".equals(((Map) list.getItemAtPosition(1)).get("friendly")) ? 1 : 2;
        list.performItemClick(null, carRow, carRow);
        save(editor);
        assertEquals("00:11:22:33:44:55", column("bluetooth", "mac"));
        assertEquals("Car kit", column("bluetooth", "name"));
        // Reopening must check the same row again.
        assertEquals(carRow, devices(open(NewTaskWhenBluetooth.class, conditionOf(task))).getCheckedItemPosition());

        // A connection from the device that wasn't picked must start nothing.
        app().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, speaker));
        assertEquals(Arrays.asList(), drainStarts());
        app().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, car));
        assertEquals(Arrays.asList(1, 1), drainStarts());
    }

    /** The editor's device list once its loader delivered it. */
    private ListView devices(NewTaskWhenBluetooth editor) throws Exception {
        ListView list = editor.findViewById(R.id.lstBluetooth);
        // The list gets its adapter only once the loader's result reaches the main thread, so the
        // looper is run every 10 ms for at most 300 rounds, about three seconds; after that the
        // list is returned as it stands.
        for (int i = 0; i < 300 && list.getAdapter() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return list;
    }

    @Test
    public void wifiEditorSavesNetwork() {
        // Group 2, child 3 is the wifi editor.
        NewTaskWhenWifi editor = picked(2, 3, NewTaskWhenWifi.class);
        ((EditText) editor.findViewById(R.id.txtSsid)).setText("Home");
        save(editor);
        assertEquals("Home", column("wifi", "ssid"));

        editor = open(NewTaskWhenWifi.class, conditionOf(task));
        assertEquals("Home", ((EditText) editor.findViewById(R.id.txtSsid)).getText().toString());
    }

    @Test
    public void shortcutEditorSavesTitleAndApp() throws Exception {
        // Group 1, child 2 is the shortcut editor.
        NewTaskWhenShortcut editor = picked(1, 2, NewTaskWhenShortcut.class);
        // The form's buttons are reached by position: child 1 opens the app chooser and child 2
        // creates the shortcut.
        ViewGroup form = (ViewGroup) editor.findViewById(R.id.txtTitle).getParent();
        form.getChildAt(1).performClick(); // pick an app
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog apps = (AlertDialog) ((DialogFragment) editor.getFragmentManager().findFragmentByTag("SHORTCUT")).getDialog();
        // The chooser's list is the first child of the dialog's custom view.
        ListView list = (ListView) ((ViewGroup) apps.findViewById(android.R.id.custom)).getChildAt(0);
        // The app list also arrives from a loader, so it is polled the same way as devices.
        for (int i = 0; i < 300 && list.getAdapter() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The first app is remembered so its label and package can be compared with what gets
        // stored.
        AppInfo entry = (AppInfo) list.getAdapter().getItem(0);
        list.performItemClick(null, 0, 0);
        // Create stores the condition itself, so save is not used here.
        form.getChildAt(2).performClick(); // create
        assertEquals(entry.getLabel(), column("shortcut", "title"));
        assertEquals(entry.getPackageName(), column("shortcut", "appname"));
        // the launcher is asked for the shortcut
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        // The last broadcast sent carries the app's label as the shortcut's name.
        assertEquals(entry.getLabel(), sent.get(sent.size() - 1).getStringExtra(Intent.EXTRA_SHORTCUT_NAME));

        editor = open(NewTaskWhenShortcut.class, conditionOf(task));
        assertEquals(entry.getLabel(), ((EditText) editor.findViewById(R.id.txtTitle)).getText().toString());
    }
}
