/*
 * Describes an HDMI condition with no parameters of its own: no typed columns, no editor class,
 * and fixed localized summary and display strings.
 */
package il.co.sytemex.minitasker.conditions;

import android.content.ContentValues;

import il.co.sytemex.minitasker.R;

import java.util.HashMap;

public class HdmiCondition extends ConditionBase {
    static {
        // The static initializer replaces fieldTypes with an empty map, so no extra columns are
        // typed here.
        fieldTypes = new HashMap<>();
    }

    @Override
    protected void loadLocalValues(ContentValues values) {

    }

    @Override
    public String getTypeName() {
        return "hdmi";
    }

    @Override
    public String getSummary() {
        return context.getString(R.string.condition_hdmi_description);
    }

    @Override
    public Class getTargetClass() {
        // A null target class means this condition has no editor screen to open.
        return null;
    }

    @Override
    public void defineFields() {

    }

    @Override
    public String toString() {
        return context.getString(R.string.condition_hdmi_individual);
    }
}
