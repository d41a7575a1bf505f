/*
 * Prefills the time-slot rows from an activity's stored start time, end time and day mask. Times
 * are minutes since midnight with -1 meaning unset, and bit i of the mask checks day row 4 + i.
 */
package il.co.sytemex.minitasker.ui;

import android.content.Context;

import il.co.sytemex.minitasker.R;

class TimeSlotListAdapter extends TimeSlotAdapter {
	final NewTaskWhenTimeAndDateActivity activity;

	TimeSlotListAdapter(NewTaskWhenTimeAndDateActivity activity, Context context) {
		super(context);
		this.activity = activity;

        if (activity.endTime != -1) {
            int hour = activity.endTime / 60;
            int minute = activity.endTime % 60;
            // Worked example: endTime 1050 gives hour 17 and minute 30 for the end label.
            setLabel(2, activity.getString(R.string.time_set_end_value, hour, minute));
            setChecked(2, activity.endTime != -1);
        } else {
            setChecked(2, false);
        }

        if (activity.startTime != -1) {
            int hour = activity.startTime / 60;
            int minute = activity.startTime % 60;
            setLabel(1, activity.getString(R.string.time_set_start_value, hour, minute));
        }

        for (int i = 0; i < 7; i++) {
            // E.g. dayMask 3 sets bits 0 and 1, checking rows 4 and 5 (Sunday and Monday).
            boolean checked = (((1 << i) & activity.dayMask) != 0);
            setChecked(4 + i, checked);
        }
	}
}
