/*
 * Holds one location condition row: a circle center, radius, shown address and inverse flag, read
 * from and written back through the ContentValues the base class keeps. Each setter updates both
 * the field and its column, so a later save writes what the editing screen changed. Saving writes
 * the row first, then clears the row's running state and queries the background provider's
 * on_boot/run path, so the geofence is built from the stored values. The summary and toString turn
 * the fields into text for the task list.
 */
package il.co.sytemex.minitasker.conditions;

import android.content.ContentValues;
import android.net.Uri;

import il.co.sytemex.minitasker.ColumnType;
import il.co.sytemex.minitasker.R;
import il.co.sytemex.minitasker.ui.NewTaskWhenLocationActivity;

import java.util.HashMap;

/**
 * Condition on being inside a circle on the map (or outside it, when the inverse option is
 * checked). The circle is watched as a geofence whose request ID is this row's id.
 */
public class LocationCondition extends ConditionBase {
    private double latitude;
    private double longitude;
    private double radius;
    private String address;
    private boolean inverse;

    static {
        // Maps each stored column name to its ColumnType; inverse is kept as an integer 0 or 1.
        fieldTypes = new HashMap<>();
        fieldTypes.put("lat", ColumnType.REAL);
        fieldTypes.put("lng", ColumnType.REAL);
        fieldTypes.put("rad", ColumnType.REAL);
        fieldTypes.put("inverse", ColumnType.BOOLEAN);
        fieldTypes.put("description", ColumnType.TEXT);
    }

    @Override
    protected void loadLocalValues(ContentValues values) {
        latitude = values.getAsDouble("lat");
        longitude = values.getAsDouble("lng");
        radius = values.getAsDouble("rad");
        // Only a stored 1 reads as true; 0 or any other number is false.
        inverse = values.getAsInteger("inverse") == 1;
        address = values.getAsString("description");
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
        values.put("lat", latitude);
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
        values.put("lng", longitude);
    }

    public void setRadius(double radius) {
        this.radius = radius;
        values.put("rad", radius);
    }

    public void setAddress(String address) {
        this.address = address;
        values.put("description", address);
    }

    public void setInverse(boolean inverse) {
        this.inverse = inverse;
        values.put("inverse", inverse ? 1 : 0);
    }

    @Override
    public boolean save() {
        // The row is written before the geofence refresh, so the provider reads the new circle
        // under this row id.
        boolean result = super.save();
        // The background provider adds the geofences of the new or changed circle; a changed
        // circle is added again under the same request ID.
        database.setRunning("0", new String[]{"" + rowId});
        context.getContentResolver().query(Uri.parse("content://il.co.sytemex.minitasker.backgroundprovider/on_boot/run"), null, null, null, null);
        return result;
    }

    @Override
    public String getTypeName() {
        return "location";
    }

    @Override
    public String getSummary() {
        // Without an address the coordinates are shown.
        String place = (address == null || address.isEmpty()) ? String.format("%.5f, %.5f", latitude, longitude) : address;
        // The radius is cut to whole units for the text, so 150.7 shows as 150.
        return context.getString(inverse ? R.string.condition_location_description_inverse : R.string.condition_location_description, place, (int) radius);
    }

    @Override
    public Class getTargetClass() {
        return NewTaskWhenLocationActivity.class;
    }

    @Override
    public void defineFields() {
        // All zero with an empty address, so a new condition summarizes as 0.00000, 0.00000 until
        // a point is picked.
        latitude = 0;
        longitude = 0;
        radius = 0;
        address = "";
        inverse = false;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getRadius() {
        return radius;
    }

    public String getAddress() {
        return address;
    }

    public boolean isInverse() {
        return inverse;
    }

    @Override
    public String toString() {
        return context.getString(R.string.condition_location_individual, getSummary());
    }
}
