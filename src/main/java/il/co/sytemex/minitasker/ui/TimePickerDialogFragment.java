/*
 * Opens a time picker for the start or end time of a time-and-date task, chosen by the fragment
 * tag "start" or "end". Times are minutes since midnight, with -1 meaning unset. The picker opens
 * at the stored time or at the current time, and onTimeSet reports the choice back to the activity
 * under the same tag.
 */
package il.co.sytemex.minitasker.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import java.util.Calendar;

public class TimePickerDialogFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		NewTaskWhenTimeAndDateActivity clockActivity = (NewTaskWhenTimeAndDateActivity) getActivity();
        assert clockActivity != null;

		// A missing tag is treated as "", which takes the start-time branch below and gets the
		// clearable dialog.
		String tag = getTag() == null ? "" : getTag();

		Calendar calendar = Calendar.getInstance();
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);

		// An "end" tag with no end time falls back to the start time; e.g. startTime 570 opens at
		// 9:30.
		if (tag.equals("end") && clockActivity.endTime != -1) {
				hour = clockActivity.endTime / 60;
				minute = clockActivity.endTime % 60;
		} else {
            if (clockActivity.startTime != -1) {
                hour = clockActivity.startTime / 60;
                minute = clockActivity.startTime % 60;
            }
        }

		if (tag.equals("start")) {
			// Only the start picker is a plain TimePickerDialog; every other tag gets a
			// ClearableTimePickerDialog.
			return new TimePickerDialog(clockActivity, this, hour, minute, DateFormat.is24HourFormat(clockActivity));
		} else {
			return new ClearableTimePickerDialog(clockActivity, this, hour, minute, DateFormat.is24HourFormat(clockActivity));
		}
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		NewTaskWhenTimeAndDateActivity clockActivity = (NewTaskWhenTimeAndDateActivity) getActivity();
		if (clockActivity == null) {
			return;
		}

		String tag = getTag();
		// A call with a null picker view is reported as -1, the unset value; otherwise e.g. 17:45
		// becomes 1065.
		int selectedValue = (view == null) ? -1 : (hourOfDay * 60 + minute);

        if (tag != null) {
            clockActivity.applyTimeSelection(tag, selectedValue);
        }
	}
}
