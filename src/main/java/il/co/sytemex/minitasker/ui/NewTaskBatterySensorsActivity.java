/*
 * Picks a connectivity or sensor state and opens StatesDialog for it. Each child maps to a fixed
 * state keyword, which is passed as the dialog's fragment tag.
 */
package il.co.sytemex.minitasker.ui;

import il.co.sytemex.minitasker.R;

public class NewTaskBatterySensorsActivity extends GroupedListActivity {
    @Override
    protected int getChildNamesRes(final int groupPosition) {
        // Group 1 uses the connectivity_2 arrays; every other group uses connectivity_1.
        switch (groupPosition) {
            case 1:  return R.array.new_task_connectivity_2_titles;
            default: return R.array.new_task_connectivity_1_titles;
        }
    }

    @Override
    protected int getChildDescRes(final int groupPosition) {
        switch (groupPosition) {
            case 1:  return R.array.new_task_connectivity_2_descriptions;
            default: return R.array.new_task_connectivity_1_descriptions;
        }
    }

    @Override
    protected boolean onChildItemClick(final int groupPosition, final int childPosition) {
        String state = null;

        // Group 0 covers network and hotspot states, and group 1 covers sensors and radios. The
        // chosen keyword reaches the dialog only as its fragment tag.
        switch (groupPosition) {
            case 0:
                switch (childPosition) {
                    case 0: state = "wifi"  ; break;
                    case 1: state = "sync"  ; break;
                    case 2: state = "mobile"; break;
                    case 3: state = "airplane"; break;
                    case 4: state = "wifiap"; break;
                    case 5: state = "usbap" ; break;
                }
                break;
            case 1:
                switch (childPosition) {
                    case 0: state = "gps"        ; break;
                    case 1: state = "bluetooth"  ; break;
                    case 2: state = "nfc"        ; break;
                    case 3: state = "orientation"; break;
                    case 4: state = "scanning"   ; break;
                }
                break;
        }

        // An unmatched position leaves state null, so the dialog is shown with an empty tag.
        if (state == null)
            state = "";

        new StatesDialog().show(getFragmentManager(), state);
        return true;
    }

    @Override
    protected int getGroupNamesRes() {
        return R.array.new_task_connectivity_groups;
    }

    @Override
    int getTitleResource() {
        return R.string.new_task_connectivity_and_sensors;
    }
}
