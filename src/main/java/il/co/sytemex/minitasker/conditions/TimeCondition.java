/*
 * Holds one time condition row: a start minute, an optional end minute and a weekday mask, all set
 * together through setTimes. Saving writes the row and then reschedules the next time alarm, which
 * the receiver answers by matching starttime or endtime against the alarm's minute. getSummary
 * formats the minutes as hours and minutes and appends the names of the ticked days.
 */
package il.co.sytemex.minitasker.conditions;

import android.content.ContentValues;

import il.co.sytemex.minitasker.ColumnType;
import il.co.sytemex.minitasker.R;
import il.co.sytemex.minitasker.ui.NewTaskWhenTimeAndDateActivity;

import java.util.HashMap;

/**
 * Condition on the time of day. Times are minutes after midnight, an end time of -1 means none.
 * The "repeat" column holds the weekday bits (bit 0 Sunday to bit 6 Saturday); 0 fires once.
 */
public class TimeCondition extends ConditionBase {
    private int startTime;
    private int endTime;
    private int dayMask;

    static {
        fieldTypes = new HashMap<>();
        fieldTypes.put("starttime", ColumnType.INTEGER);
        fieldTypes.put("endtime", ColumnType.INTEGER);
        fieldTypes.put("repeat", ColumnType.SET);
    }

    @Override
    protected void loadLocalValues(ContentValues values) {
        startTime = values.getAsInteger("starttime");
        endTime = values.getAsInteger("endtime");
        dayMask = values.getAsInteger("repeat");
    }

    /**
     * All three values are set in one call, so the start, end and mask columns come from one edit.
     */
    public void setTimes(int startTime, int endTime, int dayMask) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.dayMask = dayMask;
        values.put("starttime", startTime);
        values.put("endtime", endTime);
        values.put("repeat", dayMask);
    }

    @Override
    public boolean save() {
        boolean resGood = super.save();
        // The time alarm is armed again after the row is written, so it sees the new times.
        database.scheduleNextTimeAlarm();
        return resGood;
    }

    @Override
    public String getTypeName() {
        return "time";
    }

    /**
     * Joins the names of the ticked weekdays, Sunday first.
     */
    private String getDays() {
        int[] names = {R.string.time_repeat_sun, R.string.time_repeat_mon, R.string.time_repeat_tue,
                R.string.time_repeat_wed, R.string.time_repeat_thu, R.string.time_repeat_fri, R.string.time_repeat_sat};
        StringBuilder days = new StringBuilder();
        for (int i = 0; i < 7; i++) {
            // Bit i stands for names[i]; a mask of 34 (bits 1 and 5) yields the Monday and Friday
            // names.
            if ((dayMask & (1 << i)) == 0) continue;
            // A separator goes only between names, so a mask of 0 gives an empty string.
            if (days.length() > 0) days.append(", ");
            days.append(context.getString(names[i]));
        }
        return days.toString();
    }

    @Override
    public String getSummary() {
        // Minutes are split into hour and zero-padded minute: 545 gives 9:05, 1410 gives 23:30.
        String start = String.format("%d:%02d", startTime / 60, startTime % 60);
        if (endTime == -1)
            return context.getString(R.string.condition_time_description_start, start, getDays());
        String end = String.format("%d:%02d", endTime / 60, endTime % 60);
        return context.getString(R.string.condition_time_description, start, end, getDays());
    }

    @Override
    public Class getTargetClass() {
        return NewTaskWhenTimeAndDateActivity.class;
    }

    @Override
    public void defineFields() {
        // Start and end begin at -1, the no-time value, and a 0 mask makes the row one-shot.
        startTime = -1;
        endTime = -1;
        dayMask = 0;
    }

    public int getStartTime() {
        return startTime;
    }

    public int getEndTime() {
        return endTime;
    }

    public int getDayMask() {
        return dayMask;
    }

    @Override
    public String toString() {
        return context.getString(R.string.condition_time_individual, getSummary());
    }
}
