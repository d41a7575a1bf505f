/*
 * Stores a headset condition as one integer state code in the "state" column. Codes 0 to 2 mean
 * any headset, with a microphone or without one, and codes 3 to 5 are the inverse of each.
 * getSummary and toString map the code to localized strings.
 */
package il.co.sytemex.minitasker.conditions;

import android.content.ContentValues;

import il.co.sytemex.minitasker.ColumnType;
import il.co.sytemex.minitasker.R;
import il.co.sytemex.minitasker.ui.HeadsetConditionEditor;

import java.util.HashMap;

public class HeadsetCondition extends ConditionBase {
    protected int state;

    static {
        fieldTypes = new HashMap<>();
        fieldTypes.put("state", ColumnType.INTEGER);
    }

    @Override
    protected void loadLocalValues(ContentValues values) {
        // The Integer is unboxed, so a missing "state" column throws here.
        state = values.getAsInteger("state");
    }

    public void setState(int state) {
        this.state = state;
        // The code is not range-checked, so a value outside 0 to 5 makes getSummary and toString
        // return an empty string.
        values.put("state", this.state);
    }

    @Override
    public String getTypeName() {
        return "headset";
    }

    @Override
    public String getSummary() {
        // For example, state 4 yields the inverse with-microphone description.
        switch (state) {
            case 0: return context.getString(R.string.condition_headset_description_any);
            case 1: return context.getString(R.string.condition_headset_description_with_mic);
            case 2: return context.getString(R.string.condition_headset_description_no_mic);
            case 3: return context.getString(R.string.condition_headset_description_inverse_any);
            case 4: return context.getString(R.string.condition_headset_description_inverse_with_mic);
            case 5: return context.getString(R.string.condition_headset_description_inverse_no_mic);
            default:
                return "";
        }
    }

    @Override
    public Class getTargetClass() {
        return HeadsetConditionEditor.class;
    }

    @Override
    public void defineFields() {
        // 0 is the "any headset" code; only the field is reset.
        state = 0;
    }

    @Override
    public String getDetails() {
        // Returns a fixed English label rather than a localized resource.
        return "Headset";
    }

    public int getState() {
        return state;
    }

    @Override
    public String toString() {
        // Uses the same code table as getSummary, but with the individual-variant strings.
        switch (state) {
            case 0: return context.getString(R.string.condition_headset_individual_any);
            case 1: return context.getString(R.string.condition_headset_individual_with_mic);
            case 2: return context.getString(R.string.condition_headset_individual_no_mic);
            case 3: return context.getString(R.string.condition_headset_individual_inverse_any);
            case 4: return context.getString(R.string.condition_headset_individual_inverse_with_mic);
            case 5: return context.getString(R.string.condition_headset_individual_inverse_no_mic);
            default:
                return "";
        }
    }
}
