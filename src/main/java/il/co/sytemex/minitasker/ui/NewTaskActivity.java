/*
 * Top-level menu for adding an action to a task, with three groups of choices. Each click first
 * makes sure a task row exists, then opens a sub-activity or shows a dialog for that kind of
 * action.
 */
package il.co.sytemex.minitasker.ui;

import il.co.sytemex.minitasker.AppContainer;
import il.co.sytemex.minitasker.R;

public class NewTaskActivity extends GroupedListActivity {
    @Override
    protected int getChildNamesRes(final int groupPosition) {
        // Group 0 maps to the child_3 arrays and group 2 to child_1, so group order runs opposite
        // to the resource names. Any other group yields resource id 0.
        switch (groupPosition) {
            case 0: return R.array.new_task_child_3_titles;
            case 1: return R.array.new_task_child_2_titles;
            case 2: return R.array.new_task_child_1_titles;
        }
        return 0;
    }

    @Override
    protected int getChildDescRes(final int groupPosition) {
        switch (groupPosition) {
            case 0: return R.array.new_task_child_3_descriptions;
            case 1: return R.array.new_task_child_2_descriptions;
            case 2: return R.array.new_task_child_1_descriptions;
        }
        return 0;
    }

    @Override
    protected boolean onChildItemClick(final int groupPosition, final int childPosition) {
        // A task row is created on the first pick, so every sub-screen and dialog opened below
        // sees a non-zero taskId.
        if (taskId == 0)
            taskId = AppContainer.INSTANCE.database.createTask();

        switch (groupPosition) {
            case 0:
                switch (childPosition) {
                    case 0: openActivity(NewTaskAppsMusicActivity   .class,false); break;
                    // The same app picker is shown with tag LAUNCH here and TERMINATE in group 2.
                    // The tag is the only difference between the two uses.
                    case 1: new AppPickerDialogFragment().show(getFragmentManager(), "LAUNCH"); break;
                    case 2: new NavigationActionDialog().show(getFragmentManager(), "MiniTasker"); break;
                }
                break;
            case 1:
                switch (childPosition) {
                    case 0: new VolumeControlDialog().show(getFragmentManager(), "MiniTasker"); break;
                    case 1: openActivity(NewTaskCallBlockActivity  .class,false); break;
                    case 2: openActivity(NewTaskSmsForwardActivity .class,false); break;
                    case 3: new MessageActionDialog().show(getFragmentManager(), "MiniTasker"); break;
                    case 4: openActivity(NewTaskPhoneSmsActivity   .class,false); break;
                }
                break;
            case 2:
                switch (childPosition) {
                    case 0: openActivity(NewTaskBatterySensorsActivity.class,false); break;
                    case 1: new BatteryHelpDialog().show(getFragmentManager(), "MiniTasker"); break;
                    case 2: new AppPickerDialogFragment().show(getFragmentManager(), "TERMINATE"); break;
                }
                break;
        }

        // Reports the click as handled even when the child position matches no case.
        return true;
    }

    @Override
    protected int getGroupNamesRes() {
        return R.array.new_task_group_titles;
    }

    @Override
    int getTitleResource() {
        return isNewTask() ? R.string.new_task_title : R.string.new_task_action_title;
    }
}
