/*
 * Drives the multi-select action mode of the main task list, where selecting any row selects its
 * whole group. Selection state lives in the task database, and each change goes through the task
 * adapter. updateTitle then reads the selected count back to retitle the mode or end it. The menu
 * acts on the selected tasks, and when the mode ends the callback deselects everything and
 * registers a fresh instance of itself on the list.
 */
package il.co.sytemex.minitasker.ui;

import android.content.Intent;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;

import il.co.sytemex.minitasker.R;
import il.co.sytemex.minitasker.TaskDatabase;

final class MultiChoiceActionCallback implements ActionMode.Callback, AbsListView.MultiChoiceModeListener,
        ExpandableListView.OnGroupClickListener
{
    final MainActivity activity;
    final TaskDatabase taskStore;

    public MultiChoiceActionCallback(MainActivity activity)
    {
        this.activity = activity;
        this.taskStore = activity.taskStore;
    }

    /**
     * With zero tasks selected the mode is finished instead of retitled, so unselecting the last
     * group closes it; with no mode open, nothing happens.
     */
    private void updateTitle()
    {
        int count = taskStore.countSelected();

        if (activity.actionMode != null)
        {
            if (count == 0)
                activity.actionMode.finish();
            else
                activity.actionMode.setTitle(Integer.toString(count));
        }
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item)
    {
        Intent i;

        switch (item.getItemId())
        {
            case R.id.action_sharetask:
                activity.shareTasks(taskStore.getSelectedTaskIds());
                // falls through to select all

            case R.id.action_select_all:
                taskStore.selectAllTasks();

                if (activity.taskAdapter != null)
                    activity.taskAdapter.notifyDataSetChanged();

                // Select all keeps the mode open, with the new count; only the share that fell
                // through ends it.
                if (item.getItemId() == R.id.action_select_all)
                {
                    updateTitle();
                    return true;
                }

                break;

            case R.id.action_deletetask:
                // Selected tasks go to the undo path, then the loader reloads the list.
                taskStore.undoSelectedTasks();
                activity.reloadLoader();
                break;

            case R.id.action_copy_link:
                // The next SyncLoader run reads and clears this flag and does the copy; the mode
                // stays open meanwhile.
                activity.copyLinkRequested = true;
                activity.reloadLoader();

                return true;

            case R.id.action_settings:
                i = new Intent(activity,  SettingsSavableActivity.class);
                activity.startActivity(i);

                return true;
        }

        // Share (after its select all), delete and any unknown item all end the mode here.
        mode.finish();

        return true;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu)
    {
        activity.actionModeStarted = true;
        activity.actionMode = mode;

        MenuInflater inflater = activity.getMenuInflater();
        inflater.inflate(R.menu.mainactionedit, menu);

        // If nothing is selected yet, updateTitle finishes the mode straight away.
        updateTitle();

        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode)
    {
        activity.actionModeStarted = false;
        // A new callback replaces this one before the next mode starts.
        activity.selectionCallback = new MultiChoiceActionCallback(activity);
        activity.listView.setMultiChoiceModeListener(activity.selectionCallback);

        taskStore.deselectAll();

        if (activity.taskAdapter != null)
            activity.taskAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onGroupClick(ExpandableListView exp, View v, int position, long id)
    {
        boolean result = true;

        // While the mode is on, a group tap toggles that group's selection and is consumed.
        // Otherwise the method returns false, which lets the list expand or collapse as usual.
        if (activity.actionModeStarted && activity.taskAdapter != null)
        {
            boolean selected = !activity.taskAdapter.isGroupSelected(position);

            activity.taskAdapter.setGroupSelected(position, selected);

            updateTitle();
        }
        else
            result = false;

        return result;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu)
    {
        // False tells the framework that the menu was not changed.
        return false;
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked)
    {
        if (activity.taskAdapter != null)
        {
            // The flat row position is turned into a group index, so checking a child row selects
            // its whole group.
            long packedPos = activity.listView.getExpandableListPosition(position);
            int groupPos = ExpandableListView.getPackedPositionGroup(packedPos);

            activity.taskAdapter.setGroupSelected(groupPos, checked);

            updateTitle();
        }
    }
}
