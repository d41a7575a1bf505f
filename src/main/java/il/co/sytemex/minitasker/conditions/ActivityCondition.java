/*
 * Stores a motion-activity condition as one integer bitmask in the "activity" column and mirrors
 * it into four boolean flags. loadLocalValues decodes the stored bits into the flags, and
 * setActivities rebuilds both the flags and the stored value from a list of ActivityType values.
 * save persists through ConditionBase, then queries the background provider's activity/register
 * URI. getSummary and toString render the set flags as a localized phrase chosen by how many flags
 * are on.
 */
package il.co.sytemex.minitasker.conditions;

import android.content.ContentValues;
import android.net.Uri;
import android.util.Log;

import il.co.sytemex.minitasker.ActivityType;
import il.co.sytemex.minitasker.ColumnType;
import il.co.sytemex.minitasker.R;
import il.co.sytemex.minitasker.ui.ActivityConditionEditor;

import java.util.HashMap;
import java.util.List;

public class ActivityCondition extends ConditionBase {
    public boolean inVehicle;
    public boolean onBicycle;
    public boolean onFoot;
    public boolean still;

    static {
        fieldTypes = new HashMap<>();
        // The static initializer replaces fieldTypes with a map holding only the "activity"
        // column, typed ColumnType.SET.
        fieldTypes.put("activity", ColumnType.SET);
    }

    @Override
    protected void loadLocalValues(ContentValues values) {
        // getAsInteger returns an Integer, and unboxing it into an int throws if the column is
        // missing or null.
        int activityValue = values.getAsInteger("activity");
        // Bit layout is 1 vehicle, 2 bicycle, 4 foot and 8 still; for example, a stored 10 (8 + 2)
        // turns on only onBicycle and still.
        inVehicle = (activityValue & 1) != 0;
        onBicycle = (activityValue & 2) != 0;
        onFoot = (activityValue & 4) != 0;
        still = (activityValue & 8) != 0;
    }

    public void setActivities(List<ActivityType> activities) {
        // The flags are cleared first so that the list fully replaces the previous selection
        // rather than adding to it.
        inVehicle = false;
        onBicycle = false;
        onFoot = false;
        still = false;

        int activityValues = 0;
        for (ActivityType activity : activities) {
            switch (activity) {
                case IN_VEHICLE:
                    inVehicle = true;
                    break;
                case ON_BICYCLE:
                    onBicycle = true;
                    break;
                case ON_FOOT:
                    onFoot = true;
                    break;
                case STILL:
                    still = true;
                    break;
            }
            // Each activity's getBitmask is added rather than OR-ed, so a list holding the same
            // activity twice adds its mask twice.
            activityValues += activity.getBitmask();
        }

        // Only the pending values are updated here; nothing is written until save.
        values.put("activity", activityValues);
    }

    @Override
    public boolean save() {
        boolean result = super.save();
        // The query's return value is ignored; the call is made only so the provider sees this URI
        // after the row is stored.
        context.getContentResolver().query(Uri.parse("content://il.co.sytemex.minitasker.backgroundprovider/activity/register"), null, null, null, null);
        return result;
    }

    @Override
    public String getTypeName() {
        return "activity";
    }

    @Override
    public String getSummary() {
        int ct = 0;
        // Holds at most four phrases, one per flag, filled in the fixed order vehicle, bicycle,
        // foot, still.
        String[] descriptions = new String[4];
        if (inVehicle) descriptions[ct++] = context.getString(R.string.condition_activity_element_vehicle);
        if (onBicycle) descriptions[ct++] = context.getString(R.string.condition_activity_element_bicycle);
        if (onFoot) descriptions[ct++] = context.getString(R.string.condition_activity_element_foot);
        if (still) descriptions[ct++] = context.getString(R.string.condition_activity_element_still);

        // ct picks the container string with the matching argument count; for example, onFoot and
        // still give ct 2 and container_2 with the foot phrase first. With no flag set, ct is 0
        // and the default branch logs an error and returns an empty string.
        switch (ct) {
            case 1: return context.getString(R.string.condition_activity_container_1, descriptions[0]);
            case 2: return context.getString(R.string.condition_activity_container_2, descriptions[0], descriptions[1]);
            case 3: return context.getString(R.string.condition_activity_container_3, descriptions[0], descriptions[1], descriptions[2]);
            case 4: return context.getString(R.string.condition_activity_container_4, descriptions[0], descriptions[1], descriptions[2], descriptions[3]);
            default:
                Log.e("cond.im", "ActivityCondition getDescription bad value");
                return "";
        }
    }

    @Override
    public Class getTargetClass() {
        return ActivityConditionEditor.class;
    }

    @Override
    public void defineFields() {
        // Only the in-memory flags are reset; the pending values are left as they are.
        inVehicle = false;
        onBicycle = false;
        onFoot = false;
        still = false;
    }

    @Override
    public String toString() {
        return context.getString(R.string.condition_activity_individual_container, getSummary());
    }
}
