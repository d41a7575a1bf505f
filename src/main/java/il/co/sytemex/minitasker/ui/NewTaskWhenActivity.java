/*
 * Shows a grouped list of trigger types for a task and routes a tap to its editor. The groups are
 * location, time and other conditions. The positions in onChildItemClick must follow the order of
 * the arrays returned by getGroupNamesRes and getChildNamesRes. Most taps open an editor activity
 * or a dialog. Dock, HDMI, boot and battery need no settings, so they are saved at once and
 * enabled, and the screen completes with the new id.
 */
package il.co.sytemex.minitasker.ui;

import il.co.sytemex.minitasker.R;
import il.co.sytemex.minitasker.conditions.BatteryCondition;
import il.co.sytemex.minitasker.conditions.BootCondition;
import il.co.sytemex.minitasker.conditions.ConditionBase;
import il.co.sytemex.minitasker.conditions.DockCondition;
import il.co.sytemex.minitasker.conditions.HdmiCondition;

public class NewTaskWhenActivity extends GroupedListActivity {
	/**
	 * Always returns true, so every child tap counts as handled, including positions that have no
	 * case.
	 */
	@Override
    protected boolean onChildItemClick(int groupPosition, int childPosition) {
        switch (groupPosition) {
            // Location child items
            case 0:
                switch (childPosition) {
                    case 0:
                        openActivity(NewTaskWhenLocationActivity.class, false);
                        break;
                    default:
                        break;
                }
                break;

            // Time child items
            case 1:
                switch (childPosition) {
                    case 0:
                        openActivity(NewTaskWhenTimeAndDateActivity.class, false);
                        break;
                    case 1:
                        openActivity(NewTaskWhenTimeCalendarActivity.class, false);
                        break;
                    case 2:
                        openActivity(NewTaskWhenShortcut.class, false);
                        break;
                    default:
                        break;
                }
                break;

            // Other condition child items
            case 2:
                switch (childPosition) {
                    case 0:
                        // Dialog editors are shown over this screen, each under its own fragment
                        // tag.
                        new ActivityConditionEditor().show(getFragmentManager(), "MiniTasker");
                        break;
                    // Charger connected/disconnected
                    case 1:
                        new ChargerConditionEditor().show(getFragmentManager(), "Charger");
                        break;
                    // Headset connected/disconnected condition
                    case 2:
                        new HeadsetConditionEditor().show(getFragmentManager(), "Headset");
                        break;
                    case 3:
                        openActivity(NewTaskWhenWifi.class, false);
                        break;
                    case 4: // Dock event condition
                        // These conditions have no options. setId(entityId) runs before save so
                        // the condition carries the id this screen was opened with, and taskId
                        // links it to the task. The id after save is copied back into entityId
                        // before complete(false).
                        ConditionBase condition = new DockCondition();
                        condition.setContext(this);
                        condition.setId(entityId);
                        condition.setTaskId(taskId);
                        condition.save();
                        condition.saveEnabled(true);
                        entityId = condition.getId();
                        complete(false);

                        break;
                    case 5: // HDMI connection event condition
                        condition = new HdmiCondition();
                        condition.setContext(this);
                        condition.setId(entityId);
                        condition.setTaskId(taskId);
                        condition.save();
                        condition.saveEnabled(true);
                        entityId = condition.getId();
                        complete(false);
                        break;
                    case 6: // Phone boot event condition
                        // Boot uses its own typed variable but follows the same save, enable and
                        // complete steps as the other direct cases.
                        BootCondition bootCondition = new BootCondition();
                        bootCondition.setContext(this);
                        bootCondition.setId(entityId);
                        bootCondition.setTaskId(taskId);
                        bootCondition.save();
                        bootCondition.saveEnabled(true);
                        entityId = bootCondition.getId();
                        complete(false);
                        break;
                    case 7: // Battery event condition
                        condition = new BatteryCondition();
                        condition.setContext(this);
                        condition.setId(entityId);
                        condition.setTaskId(taskId);
                        condition.save();
                        condition.saveEnabled(true);
                        entityId = condition.getId();
                        complete(false);
                        break;
                    case 8: // Bluetooth device condition
                        openActivity(NewTaskWhenBluetooth.class, false);
                        break;
                    default:
                        break;
                }
                break;
            default: // Should not reach here
                break;

        }
        return true;
    }

	@Override
	protected int getChildNamesRes(int pos) {
		// Positions outside 0 to 2 fall back to the first group's titles instead of failing.
		// getChildDescRes falls back the same way, so the two arrays for a group stay paired.
		switch (pos){
		case 0: return R.array.when_child_1_titles;
		case 1: return R.array.when_child_2_titles;
		case 2: return R.array.when_child_3_titles;
		}
		return R.array.when_child_1_titles;
	}

	@Override
	protected int getChildDescRes(int pos) {
		switch (pos){
		case 0: return R.array.when_child_1_descriptions;
		case 1: return R.array.when_child_2_descriptions;
		case 2: return R.array.when_child_3_descriptions;
		}
		return R.array.when_child_1_descriptions;
	}

	@Override
	protected int getGroupNamesRes() {
		return R.array.when_group_titles;
	}

    @Override
    int getTitleResource() {
        return R.string.when_title;
    }
}
