/*
 * Each non-restore run hands the stored address to a navigation app as a google.navigation URI;
 * restores do nothing.
 */
package il.co.sytemex.minitasker.actions;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import il.co.sytemex.minitasker.ColumnType;
import il.co.sytemex.minitasker.R;
import il.co.sytemex.minitasker.TriggerPhase;
import il.co.sytemex.minitasker.ui.NavigationActionDialog;

import java.util.HashMap;

/**
 * Starts turn-by-turn navigation to the stored address.
 */
public class NavigationAction extends ActionBase {

    private String address;

    static {
        fieldTypes = new HashMap<String, ColumnType>();
        fieldTypes.put("address", ColumnType.TEXT);
    }

    @Override
    protected void loadLocalValues(ContentValues localValues) {
        address = localValues.getAsString("address");
    }

    @Override
    public void execute(TriggerPhase phase) {
        if (isRestore())
            return;
        // Uri.encode escapes the address for the query, e.g. "north gate" becomes "north%20gate".
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + Uri.encode(address)));
        // Required to start an activity from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void setAddress(String value) {
        address = value;
        values.put("address", value);
    }

    public String getAddress() {
        return address;
    }

    @Override
    public String getTypeName() {
        return "navigation";
    }

    @Override
    public String getSummary() {
        return context.getString(R.string.action_navigation_description, address);
    }

    @Override
    public Class getTargetClass() {
        return NavigationActionDialog.class;
    }

    @Override
    public void defineFields() {
        // Empty until the editor sets an address.
        address = "";
    }

    @Override
    public String toString() {
        return context.getString(R.string.action_navigation_individual, address);
    }
}
