/*
 * Edits a calendar-event condition made of text patterns for description, title and location, an
 * availability choice and one of the device's visible calendars. loadCalendars fills two parallel
 * lists of calendar ids and display names from the calendar provider. The calendar spinner shows
 * the names, and its selected position indexes the ids. onCreate restores the stored condition
 * into the fields and spinners, and saveCondition writes them back.
 */
package il.co.sytemex.minitasker.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import il.co.sytemex.minitasker.R;
import il.co.sytemex.minitasker.conditions.CalendarAvailability;
import il.co.sytemex.minitasker.conditions.CalendarCondition;
import il.co.sytemex.minitasker.conditions.ConditionBase;

import java.util.ArrayList;
import java.util.List;

public class NewTaskWhenTimeCalendarActivity extends ConditionActivity {
    private EditText titleField;
    private EditText descriptionField;
    private EditText locationField;
    private Spinner availabilitySpinner;
    private Spinner calendarSpinner;

    /**
     * Kept in the same order and length as calendarNames, so index i of both lists describes one
     * calendar.
     */
    final List calendarIds = new ArrayList();
    final List calendarNames = new ArrayList();

    @Override
    protected void saveCondition(ConditionBase condition)
    {
        CalendarCondition calCondition = (CalendarCondition)condition;

        calCondition.setDescriptionPattern(descriptionField.getText().toString());
        calCondition.setTitle(titleField.getText().toString());
        calCondition.setLocation(locationField.getText().toString());

        int selectedPosition = availabilitySpinner.getSelectedItemPosition();
        // The availability spinner position is used as an enum ordinal, so the
        // calender_availability string array must list entries in CalendarAvailability order. For
        // example, position 2 maps to values()[2].
        calCondition.setAvailability(CalendarAvailability.values()[selectedPosition]);

        selectedPosition = calendarSpinner.getSelectedItemPosition();
        // With no calendars loaded the spinner has no valid position, and the identifier and name
        // on the condition are left unchanged.
        if ((selectedPosition >= 0) && (selectedPosition < calendarIds.size()))
        {
            calCondition.setIdentifier((Long)calendarIds.get(selectedPosition));
            calCondition.setCalendarName((String)calendarNames.get(selectedPosition));
        }
    }

    /**
     * @see il.co.sytemex.minitasker.ui.ConditionActivity#createCondition()
     */
    @Override
    ConditionBase createCondition() {
        return new CalendarCondition();
    }

    /**
     * @see il.co.sytemex.minitasker.ui.ConditionActivity#getLayoutResource()
     */
    @Override
    int getLayoutResource() {
        return R.layout.activity_when_time_calender;
    }

    /**
     * @see il.co.sytemex.minitasker.ui.ConditionActivity#getTitleResource()
     */
    @Override
    int getTitleResource() {
        return R.string.calender_based_tasks;
    }

    /**
     * @see il.co.sytemex.minitasker.ui.ConditionActivity#canSave()
     */
    @Override
    boolean canSave() {
        return ((availabilitySpinner.getSelectedItemPosition() != -1) &&         // An availability type (calendar spinner can be empty)
                (calendarSpinner.getSelectedItemPosition() != -1) &&              // A calendar
                ((calendarSpinner.getSelectedItemPosition() < calendarIds.size())) // in bounds
                );
    }

    protected void loadCalendars() {
        // Both lists are cleared first so that a repeat call does not append duplicates.
        calendarIds.clear();
        calendarNames.clear();
        String[] projection = {
            CalendarContract.Calendars._ID,
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
        };
        // Only visible calendars are read, sorted by ascending id, so the spinner order is the
        // same on each load.
        Cursor userCalendars = getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, projection, "visible = 1", null, "_id ASC");
        if (userCalendars != null) {
            // An empty cursor leaves both lists empty, and the cursor is closed either way.
            if (userCalendars.moveToFirst()) {
                do {
                    long id = userCalendars.getLong(0);
                    String name = userCalendars.getString(1);
                    calendarIds.add(id);
                    calendarNames.add(name);
                } while (userCalendars.moveToNext());
            }
            userCalendars.close();
        }
    }

    /**
     * @see il.co.sytemex.minitasker.ui.ConditionActivity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CalendarCondition condition = (CalendarCondition)getCondition();

        descriptionField = (EditText) findViewById(R.id.txtDescriptionWildcard);
        titleField = (EditText) findViewById(R.id.txtTitleWildcard);
        locationField = (EditText) findViewById(R.id.txtLocationWildcard);

        availabilitySpinner = (Spinner) findViewById(R.id.spnrAvailability);
        calendarSpinner = (Spinner) findViewById(R.id.spnrCalendar);

        String[] availabilityStrs = getResources().getStringArray(R.array.calender_availability);
        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, availabilityStrs);
        adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        availabilitySpinner.setAdapter(adapter);

        loadCalendars();

        // The adapter is built over calendarNames after loadCalendars has filled it.
        adapter = new ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, calendarNames);
        calendarSpinner.setAdapter(adapter);

        descriptionField.setText(condition.getDescriptionPattern());
        titleField.setText(condition.getTitle());
        locationField.setText(condition.getLocation());
        // Restores the availability by ordinal, the reverse of the mapping in saveCondition.
        availabilitySpinner.setSelection(condition.getAvailability().ordinal());

        long calendarId = condition.getIdentifier();

        // The stored id is looked up among the loaded ids. If that calendar is gone or hidden,
        // indexOf gives -1 and the spinner keeps its default selection.
        int position = calendarIds.indexOf(calendarId);
        if (position >= 0)
            calendarSpinner.setSelection(position);

        // Runs after the spinners are populated and selected, which is the state canSave reads.
        updateSaveItem();
    }
}
