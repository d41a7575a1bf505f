/*
 * Stores a charger condition as one integer state code in the "state" column. getSummary and
 * toString map that code to localized strings: 0, 1, 2 and 4 select any, USB, AC and wireless, and
 * 3 and 5 to 8 select the inverse forms. Codes 3 and 5 both yield the inverse-any string.
 */
package il.co.sytemex.minitasker.conditions;

import android.content.ContentValues;

import il.co.sytemex.minitasker.ColumnType;
import il.co.sytemex.minitasker.R;
import il.co.sytemex.minitasker.ui.ChargerConditionEditor;

import java.util.HashMap;

public class ChargerCondition extends ConditionBase {
    private int state;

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
        // The code is not range-checked, so a value outside 0 to 8 makes getSummary and toString
        // return an empty string.
        values.put("state", this.state);
    }

    @Override
    public String getTypeName() {
        return "charger";
    }

    @Override
    public String getSummary() {
        // For example, state 6 yields the inverse-USB description and state 4 yields the wireless
        // one.
        switch (state) {
            case 0: return context.getString(R.string.condition_charger_description_any);
            case 1: return context.getString(R.string.condition_charger_description_usb);
            case 2: return context.getString(R.string.condition_charger_description_ac);
            case 3: return context.getString(R.string.condition_charger_description_inverse_any);
            case 4: return context.getString(R.string.condition_charger_description_wireless);
            case 5: return context.getString(R.string.condition_charger_description_inverse_any);
            case 6: return context.getString(R.string.condition_charger_description_inverse_usb);
            case 7: return context.getString(R.string.condition_charger_description_inverse_ac);
            case 8: return context.getString(R.string.condition_charger_description_inverse_wireless);
            default:
                return "";
        }
    }

    @Override
    public Class getTargetClass() {
        return ChargerConditionEditor.class;
    }

    @Override
    public void defineFields() {
        // 0 is the "any charger" code; only the field is reset, and the values are not written.
        state = 0;
    }

    @Override
    public String getDetails() {
        // Returns a fixed English label rather than a localized resource.
        return "Charger";
    }

    public int getState() {
        return state;
    }

    @Override
    public String toString() {
        // Uses the same code table as getSummary, but with the individual-variant strings.
        switch (state) {
            case 0: return context.getString(R.string.condition_charger_individual_any);
            case 1: return context.getString(R.string.condition_charger_individual_usb);
            case 2: return context.getString(R.string.condition_charger_individual_ac);
            case 3: return context.getString(R.string.condition_charger_individual_inverse_any);
            case 4: return context.getString(R.string.condition_charger_individual_wireless);
            case 5: return context.getString(R.string.condition_charger_individual_inverse_any);
            case 6: return context.getString(R.string.condition_charger_individual_inverse_usb);
            case 7: return context.getString(R.string.condition_charger_individual_inverse_ac);
            case 8: return context.getString(R.string.condition_charger_individual_inverse_wireless);
            default:
                return "";
        }
    }
}
