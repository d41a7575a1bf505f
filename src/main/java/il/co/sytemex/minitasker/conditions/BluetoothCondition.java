/*
 * Holds a Bluetooth device condition identified by a MAC address and an optional display name,
 * stored in the "mac" and "name" columns. Each setter writes both the field and the pending
 * values, and loading reads them back with fallbacks to empty strings. The summary and display
 * text show the name when one is set and the MAC otherwise.
 */
package il.co.sytemex.minitasker.conditions;

import android.content.ContentValues;

import il.co.sytemex.minitasker.ColumnType;
import il.co.sytemex.minitasker.R;
import il.co.sytemex.minitasker.ui.NewTaskWhenBluetooth;

import java.util.HashMap;

public class BluetoothCondition extends ConditionBase {
    private String mac;
    private String deviceName;

    static {
        fieldTypes = new HashMap<>();
        fieldTypes.put("mac", ColumnType.TEXT);
        fieldTypes.put("name", ColumnType.TEXT);
    }

    @Override
    protected void loadLocalValues(ContentValues values) {
        mac = values.getAsString("mac");
        deviceName = values.getAsString("name");
        // A missing MAC makes defineFields reset both fields to "", which drops any name just
        // read; a missing name on its own only becomes "".
        if (mac == null)
            defineFields();
        if (deviceName == null)
            deviceName = "";
    }

    public void setMac(String mac) {
        values.put("mac", mac);
        this.mac = mac;
    }

    public void setDeviceName(String deviceName) {
        values.put("name", deviceName);
        this.deviceName = deviceName;
    }

    @Override
    public String getTypeName() {
        return "bluetooth";
    }

    @Override
    public String getSummary() {
        // deviceName must be non-null here; for example, an empty name with a stored MAC shows the
        // MAC in the summary.
        return context.getString(R.string.condition_bluetooth_description, deviceName.isEmpty() ? mac : deviceName);
    }

    @Override
    public Class getTargetClass() {
        return NewTaskWhenBluetooth.class;
    }

    @Override
    public void defineFields() {
        // Only the fields are reset; the pending values are not touched.
        mac = "";
        deviceName = "";
    }

    public String getMac() {
        return mac;
    }

    public String getDeviceName() {
        return deviceName;
    }

    @Override
    public String toString() {
        return context.getString(R.string.condition_bluetooth_individual, deviceName.isEmpty() ? mac : deviceName);
    }
}
