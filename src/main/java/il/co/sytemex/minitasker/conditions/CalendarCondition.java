/*
 * Describes a calendar-event condition. It matches events from a named calendar whose title,
 * location and description fit patterns in which a leading or trailing '*' is a wildcard, plus a
 * required availability. Setters normalize the patterns, turning empty into "*" and collapsing
 * runs of '*', and write them to the pending values under the columns typed in the static block.
 * save persists through ConditionBase and then schedules the calendar alarm. buildDescription
 * turns the patterns into localized phrases; toString includes the "any" phrases, while getSummary
 * leaves them out.
 */
package il.co.sytemex.minitasker.conditions;

import android.content.ContentValues;

import il.co.sytemex.minitasker.ColumnType;
import il.co.sytemex.minitasker.R;
import il.co.sytemex.minitasker.ui.NewTaskWhenTimeCalendarActivity;

import java.util.HashMap;

public class CalendarCondition extends ConditionBase {
    private CalendarAvailability availability;
    private long identifier;
    private String location;
    private String title;
    private String descriptionPattern;
    private String calendarName;

    static {
        fieldTypes = new HashMap<>();
        fieldTypes.put("identifier", ColumnType.INTEGER);
        fieldTypes.put("location", ColumnType.TEXT);
        fieldTypes.put("title", ColumnType.TEXT);
        fieldTypes.put("desc", ColumnType.TEXT);
        fieldTypes.put("cal_name", ColumnType.TEXT);
        fieldTypes.put("available", ColumnType.ENUM);
    }

    /**
     * The loop repeats because one replace pass can leave "**" behind; for example, "a***b"
     * becomes "a**b" and then "a*b".
     */
    private String collapseWildcards(String input) {
        while (input.contains("**"))
            input = input.replace("**", "*");
        return input;
    }

    @Override
    protected void loadLocalValues(ContentValues values) {
        // The getAsLong and getAsInteger results are unboxed, so a missing column throws here.
        identifier = values.getAsLong("identifier");
        location = values.getAsString("location");
        title = values.getAsString("title");
        descriptionPattern = values.getAsString("desc");
        calendarName = values.getAsString("cal_name");
        // Availability is stored as an enum ordinal, so an ordinal outside the enum's range throws
        // ArrayIndexOutOfBoundsException.
        availability = CalendarAvailability.values()[values.getAsInteger("available")];
    }

    public void setAvailability(CalendarAvailability availability) {
        this.availability = availability;
        // Because the ordinal is persisted, reordering the CalendarAvailability constants changes
        // the meaning of rows already saved.
        values.put("available", this.availability.ordinal());
    }

    public void setCalendarName(String calendarName) {
        // A null name is ignored, which keeps the previous calendar name in both the field and the
        // values.
        if (calendarName != null) {
            this.calendarName = calendarName;
            values.put("cal_name", this.calendarName);
        }
    }

    @Override
    public boolean save() {
        boolean resGood = super.save();
        // The alarm is rescheduled after the row is written, whatever resGood is.
        database.scheduleCalendarAlarm();
        return resGood;
    }

    public void setIdentifier(long identifier) {
        this.identifier = identifier;
        values.put("identifier", this.identifier);
    }

    public void setLocation(String location) {
        // An empty location becomes "*", meaning any location; a null location throws on isEmpty.
        if (location.isEmpty())
            location = "*";
        else
            location = collapseWildcards(location);

        this.location = location;
        values.put("location", this.location);
    }

    public String buildDescription(boolean inEditor) {
        // Holds at most four phrases, added in the order title, location, description,
        // availability.
        String[] descs = new String[4];
        int ct = 0;

        boolean pre, post;

        if (title != null && !title.isEmpty()) {
            // pre and post record a leading and a trailing '*', and they choose among the
            // contains, prefix, suffix and exact phrases below.
            pre = title.charAt(0) == '*';
            post = title.charAt(title.length() - 1) == '*';

            // A bare "*" in summary mode adds no phrase: the --ct here cancels the ++ct after the
            // chain. In editor mode it adds the "any" phrase.
            if (title.equals("*")) {
                if (inEditor)
                    descs[ct] = context.getString(R.string.condition_calendar_description_title_any);
                else
                    --ct;
            } else if (post && pre) {
                // Examples: "*meet*" gives contains "meet", "meet*" gives prefix "meet", "*meet"
                // gives suffix "meet", and "meet" gives an exact match.
                String searchTerm = title.substring(1, title.length() - 1);
                descs[ct] = context.getString(R.string.condition_calendar_description_title_contains, searchTerm);
            } else if (post) {
                String searchTerm = title.substring(0, title.length() - 1);
                descs[ct] = context.getString(R.string.condition_calendar_description_title_prefix, searchTerm);
            } else if (pre) {
                String searchTerm = title.substring(1);
                descs[ct] = context.getString(R.string.condition_calendar_description_title_suffix, searchTerm);
            } else {
                descs[ct] = context.getString(R.string.condition_calendar_description_title_matching, title);
            }
            ++ct;
        }

        if (location != null && !location.isEmpty()) {
            pre = location.charAt(0) == '*';
            post = location.charAt(location.length() - 1) == '*';
            // Location uses the same wildcard scheme as title, including the --ct cancel for a
            // bare "*" outside the editor.
            if (location.equals("*")) {
                if (inEditor)
                    descs[ct] = context.getString(R.string.condition_calendar_description_location_any);
                else
                    --ct;
            } else if (post && pre) {
                String searchTerm = location.substring(1, location.length() - 1);
                descs[ct] = context.getString(R.string.condition_calendar_description_location_contains, searchTerm);
            } else if (post) {
                String searchTerm = location.substring(0, location.length() - 1);
                descs[ct] = context.getString(R.string.condition_calendar_description_location_prefix, searchTerm);
            } else if (pre) {
                String searchTerm = location.substring(1);
                descs[ct] = context.getString(R.string.condition_calendar_description_location_suffix, searchTerm);
            } else {
                descs[ct] = context.getString(R.string.condition_calendar_description_location_matching, location);
            }
            ++ct;
        }

        if (descriptionPattern != null && !descriptionPattern.isEmpty()) {
            pre = descriptionPattern.charAt(0) == '*';
            post = descriptionPattern.charAt(descriptionPattern.length() - 1) == '*';
            // The description pattern follows the same wildcard scheme as title and location.
            if (descriptionPattern.equals("*")) {
                if (inEditor)
                    descs[ct] = context.getString(R.string.condition_calendar_description_description_any);
                else
                    --ct;
            } else if (post && pre) {
                String searchTerm = descriptionPattern.substring(1, descriptionPattern.length() - 1);
                descs[ct] = context.getString(R.string.condition_calendar_description_description_contains, searchTerm);
            } else if (post) {
                String searchTerm = descriptionPattern.substring(0, descriptionPattern.length() - 1);
                descs[ct] = context.getString(R.string.condition_calendar_description_description_prefix, searchTerm);
            } else if (pre) {
                String searchTerm = descriptionPattern.substring(1);
                descs[ct] = context.getString(R.string.condition_calendar_description_description_suffix, searchTerm);
            } else {
                descs[ct] = context.getString(R.string.condition_calendar_description_description_matching, descriptionPattern);
            }
            ++ct;
        }

        // ANY adds a phrase only in editor mode, while AVAILABLE and UNAVAILABLE always add one; a
        // null availability adds nothing.
        if (availability == CalendarAvailability.ANY && inEditor) {
            descs[ct++] = context.getString(R.string.condition_calendar_availability_any);
        } else if (availability == CalendarAvailability.AVAILABLE) {
            descs[ct++] = context.getString(R.string.condition_calendar_availability_available);
        } else if (availability == CalendarAvailability.UNAVAILABLE) {
            descs[ct++] = context.getString(R.string.condition_calendar_availability_busy);
        }

        // When nothing was added, for example when every pattern is "*" and availability is ANY in
        // summary mode, the matches-anything phrase names only the calendar.
        if (ct == 0) {
            return context.getString(R.string.condition_calendar_description_matches_anything, calendarName);
        }

        String result;
        // ct is between 1 and 4 here, and it picks the container string with that many arguments.
        switch (ct) {
            case 1:
                result = context.getString(R.string.condition_calendar_description_container_1, descs[0]);
                break;
            case 2:
                result = context.getString(R.string.condition_calendar_description_container_2, descs[0], descs[1]);
                break;
            case 3:
                result = context.getString(R.string.condition_calendar_description_container_3, descs[0], descs[1], descs[2]);
                break;
            case 4:
                result = context.getString(R.string.condition_calendar_description_container_4, descs[0], descs[1], descs[2], descs[3]);
                break;
            default:
                return "";
        }
        // The combined phrase is wrapped once more together with the calendar name.
        return context.getString(R.string.condition_calendar_description_container, calendarName, result);
    }

    public void setTitle(String title) {
        // An empty title becomes "*", meaning any title; a null title throws on isEmpty.
        if (title.isEmpty())
            title = "*";
        else
            title = collapseWildcards(title);

        this.title = title;
        values.put("title", this.title);
    }

    @Override
    public String getTypeName() {
        return "calendar";
    }

    public void setDescriptionPattern(String descriptionPattern) {
        // An empty description pattern becomes "*"; a null one throws on isEmpty.
        if (descriptionPattern.isEmpty())
            descriptionPattern = "*";
        else
            descriptionPattern = collapseWildcards(descriptionPattern);

        this.descriptionPattern = descriptionPattern;
        values.put("desc", this.descriptionPattern);
    }

    @Override
    public String getSummary() {
        return buildDescription(false);
    }

    @Override
    public Class getTargetClass() {
        return NewTaskWhenTimeCalendarActivity.class;
    }

    @Override
    public void defineFields() {
        // The defaults match any event: every pattern is "*" and availability is ANY. Only the
        // fields are set, and the pending values are not written.
        identifier = 0;
        availability = CalendarAvailability.ANY;
        location = "*";
        title = "*";
        descriptionPattern = "*";
        calendarName = "";
    }

    public CalendarAvailability getAvailability() {
        return availability;
    }

    public long getIdentifier() {
        return identifier;
    }

    public String getLocation() {
        return location;
    }

    public String getTitle() {
        return title;
    }

    public String getDescriptionPattern() {
        return descriptionPattern;
    }

    @Override
    public String toString() {
        return buildDescription(true);
    }
}
