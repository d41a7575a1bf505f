package il.co.sytemex.minitasker.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import il.co.sytemex.minitasker.R;
import il.co.sytemex.minitasker.conditions.ConditionBase;
import il.co.sytemex.minitasker.conditions.TimeCondition;

/**
 * Time-range condition. Times are minutes after midnight, with -1 for unset. Days are kept as bits
 * in dayMask.
 */
public class NewTaskWhenTimeAndDateActivity extends ConditionActivity implements AdapterView.OnItemClickListener {

    private ListView slotList;
    private TimeSlotAdapter slotAdapter;

    int startTime = -1;
    int endTime = -1;
    int dayMask = 0;


    @Override
    protected void saveCondition(ConditionBase condition)
    {
        ((TimeCondition)condition).setTimes(startTime, endTime, dayMask);
    }


    /**
     * Updates the displayed start and end time when setting the time for a task.
     *
     * @param tag The tag the time is set to, either "start" or "end".
     * @param time The time in hour and minutes represented as minutes.
     */
    void applyTimeSelection(String tag, int time) {
        // Convert the minutes time to hours and minutes, which makes it display properly
        int hour = time / 60;
        // Example: 570 minutes gives hour 9 and minute 30.
        int minute = time % 60;

        if (tag.equals("start")) {
            startTime = time;

            String startString = String.format(getString(R.string.time_set_start_value), hour, minute);
            slotAdapter.setLabel(1, startString);
        } else if (tag.equals("end")) {
            endTime = time;
            // An end time of -1 shows the no-selection text instead of a time.
            String endString = (endTime == -1) ?
                    getString(R.string.time_set_end_no_selection) :
                    String.format(getString(R.string.time_set_end_value), hour, minute);

            slotAdapter.setLabel(2, endString);
        }

        slotAdapter.notifyDataSetChanged();
        slotList.refreshDrawableState();
        updateSaveItem();
    }


    /**
     * @see il.co.sytemex.minitasker.ui.ConditionActivity#createCondition()
     */
    @Override
    ConditionBase createCondition() {
        return new TimeCondition();
    }

    /**
     * @see il.co.sytemex.minitasker.ui.ConditionActivity#getLayoutResource()
     */
    @Override
    int getLayoutResource() {
        return R.layout.list_activity;
    }

    /**
     * @see il.co.sytemex.minitasker.ui.ConditionActivity#getTitleResource()
     */
    @Override
    int getTitleResource() {
        return R.string.time_range_condition;
    }

    /**
     * @see il.co.sytemex.minitasker.ui.ConditionActivity#canSave()
     */
    @Override
    boolean canSave() {
        // Only a start time is required. The end time may stay -1.
        return (startTime != -1);
    }

    /**
     * @see il.co.sytemex.minitasker.ui.ConditionActivity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TimeCondition condition = (TimeCondition)getCondition();

        startTime = condition.getStartTime();
        endTime = condition.getEndTime();
        dayMask = condition.getDayMask();

        slotList = (ListView) findViewById(R.id.list);
        View loading = findViewById(R.id.pbrLoading);

        slotAdapter = new TimeSlotListAdapter(this, this);
        slotList.setAdapter(slotAdapter);
        slotList.setOnItemClickListener(this);

        // Show the loaded list
        loading.setVisibility(View.GONE);
        slotList.setVisibility(View.VISIBLE);
        // Day ticks reach the day mask through the adapter as item clicks.
        slotAdapter.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {

        switch (position) {
            case 1: {
                new TimePickerDialogFragment().show(getFragmentManager(), "start");
                break;
            }

            case 2: {
                new TimePickerDialogFragment().show(getFragmentManager(), "end");
                break;
            }

            default: {
                // Day rows start at position 4, one bit per day
                int dayBit = 1 << (position - 4);
                boolean checked = (id == 1);

                // If the bit already matches the row state, the method returns early and
                // updateSaveItem is skipped.
                if (checked && ((dayMask & dayBit) != 0) || ((!checked) && ((dayMask & dayBit) == 0)))
                        return;

                if (id == 0)
                    dayBit *= -1;

                dayMask += dayBit;
                Log.w("MiniTasker", "check box handled here pos: " + position + " checked: " + id + " b:" + dayBit);
                break;
            }
        }
        updateSaveItem();
    }
}
