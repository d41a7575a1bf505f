/*
 * Checks the rules the condition triggers keep, by sending tasks the broadcasts and alarms the
 * system would send and reading the resulting LauncherIntentService starts through drainStarts. It
 * covers a task needing all of its conditions, time conditions with and without an end time,
 * one-shot tasks against weekday masks, calendar availability, rescheduling after a late calendar
 * alarm, and inverse conditions. STARTED, ENDED and the helpers saved, alarms and wifi come from
 * ConditionTriggerTest.
 */
package il.co.sytemex.minitasker.conditions;

import static il.co.sytemex.minitasker.conditions.ConditionTestSupport.*;
import static il.co.sytemex.minitasker.conditions.ConditionTriggerTest.ENDED;
import static il.co.sytemex.minitasker.conditions.ConditionTriggerTest.STARTED;
import static il.co.sytemex.minitasker.conditions.ConditionTriggerTest.alarms;
import static il.co.sytemex.minitasker.conditions.ConditionTriggerTest.saved;
import static il.co.sytemex.minitasker.conditions.ConditionTriggerTest.wifi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.NetworkInfo;
import android.provider.CalendarContract;

import il.co.sytemex.minitasker.receivers.PhoneReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

/** The rules the condition triggers rest on. */
@RunWith(RobolectricTestRunner.class)
public class ConditionRulesTest {
    /**
     * Today's weekday bit: DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so Sunday is 1,
     * Monday 2 and Saturday 64, and 127 holds all seven days.
     */
    private static final int TODAY = 1 << (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1);

    /** The alarm PhoneReceiver gets for a time condition's start or end minute. */
    private void timeAlarm(boolean start, int minute) {
        // An explicit broadcast straight to PhoneReceiver, carrying the extras a scheduled time
        // alarm carries; minute counts from midnight.
        app().sendBroadcast(new Intent(app(), PhoneReceiver.class).putExtra("type", "time")
                .putExtra("is_start", start).putExtra("event_time", minute));
    }

    /**
     * As the tests below use it, end −1 means no end time and days 0 means a one-shot task.
     */
    private int timeTask(int start, int end, int days) {
        int task = newTask(true);
        TimeCondition c = saved(new TimeCondition(), task);
        c.setTimes(start, end, days);
        c.save();
        return task;
    }

    @Test
    public void taskStartsOnlyWhenAllItsConditionsHold() {
        int task = newTask(true);
        // Dock alone meets only one of the two conditions, so nothing starts.
        saved(new DockCondition(), task).save();
        saved(new HdmiCondition(), task).save();
        app().sendBroadcast(new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_DESK));
        assertEquals(Collections.emptyList(), drainStarts());
        app().sendBroadcast(new Intent("android.intent.action.HDMI_PLUGGED").putExtra("state", true));
        // HDMI completes the pair, so the task starts.
        assertEquals(STARTED, drainStarts());
        // One condition stopping to hold ends the task.
        app().sendBroadcast(new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_UNDOCKED));
        assertEquals(ENDED, drainStarts());
    }

    @Test
    public void startWithoutEndTimeIsAPulseEveryDay() {
        Calendar now = Calendar.getInstance();
        // Minutes past midnight, e.g. 14:05 gives 845, so the alarm falls in the current minute.
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        timeTask(minute, -1, 127);
        timeAlarm(true, minute);
        // With no end time, the start and end actions run together as one pulse.
        assertEquals(Arrays.asList(0, 0, 1, 1), drainStarts());
        // The alarm came within its own minute: the next one is tomorrow's.
        ShadowAlarmManager.ScheduledAlarm next = alarms().peekNextScheduledAlarm();
        assertEquals(minute, shadowOf(next.operation).getSavedIntent().getIntExtra("event_time", -1));
        // More than 23 hours ahead, so it is tomorrow's alarm.
        assertTrue(next.triggerAtTime > now.getTimeInMillis() + 23 * 3600000L);
        // Firing that alarm must give the same pulse again.
        alarms().fireAlarm(next);
        assertEquals(Arrays.asList(0, 0, 1, 1), drainStarts());
    }

    @Test
    public void oneShotTimeTaskIsDisabledAfterItsEndOrPulse() {
        // 10:00 to 11:00 with no weekday bits, a one-shot task.
        int task = timeTask(600, 660, 0);
        timeAlarm(true, 600);
        assertEquals(STARTED, drainStarts());
        timeAlarm(false, 660);
        assertEquals(ENDED, drainStarts());
        // The end disables the task, so the later start alarm does nothing.
        assertEquals("0", db().getStringColumn("tasks", task, "enabled"));
        timeAlarm(true, 600);
        assertEquals(Collections.emptyList(), drainStarts());
        // Without an end time the pulse still runs the start actions once.
        task = timeTask(700, -1, 0);
        timeAlarm(true, 700);
        assertEquals(Arrays.asList(0, 0, 1, 1), drainStarts());
        assertEquals("0", db().getStringColumn("tasks", task, "enabled"));
    }

    @Test
    public void weekdayMaskLimitsTheDays() {
        // Every day but today, so today's alarm is ignored.
        timeTask(600, 660, 127 & ~TODAY);
        timeAlarm(true, 600);
        assertEquals(Collections.emptyList(), drainStarts());
        timeTask(600, 660, TODAY);
        timeAlarm(true, 600);
        assertEquals(STARTED, drainStarts());
    }

    private void calendarTask(CalendarAvailability availability) {
        // Empty title, location and description patterns, so only availability filters the events.
        CalendarCondition c = saved(new CalendarCondition(), newTask(true));
        c.setIdentifier(1);
        c.setTitle("");
        c.setLocation("");
        c.setDescriptionPattern("");
        c.setAvailability(availability);
        c.save();
    }

    @Test
    public void calendarAvailabilityFiltersEvents() {
        // The event begins one minute ahead and is marked free.
        long begin = System.currentTimeMillis() + 60000;
        FakeCalendarProvider.install().event(10, 1, "Lunch", CalendarContract.Events.AVAILABILITY_FREE, begin, begin + 60000);
        calendarTask(CalendarAvailability.UNAVAILABLE);
        // A condition wanting unavailable events finds no match and schedules nothing.
        assertNull(alarms().peekNextScheduledAlarm());
        calendarTask(CalendarAvailability.AVAILABLE);
        assertNotNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void aLateCalendarAlarmDoesNotHideLaterEvents() {
        long now = System.currentTimeMillis(), day = 86400000L;
        // An event that ended three days ago.
        FakeCalendarProvider calendar = FakeCalendarProvider.install().event(10, 1, "Old", 0, now - 3 * day, now - 3 * day + 60000);
        calendarTask(CalendarAvailability.ANY);
        // The old event's end alarm arrives days late, with nothing after it in the next two days.
        app().sendBroadcast(new Intent(app(), PhoneReceiver.class).putExtra("type", "calendar")
                .putExtra("event_time", now - 3 * day + 60000).putExtra("event_ids", "10"));
        drainStarts();
        calendar.event(11, 1, "New", 0, now + 60000, now + 120000);
        // Boot makes the conditions schedule again; the next alarm must be the new event's start,
        // not lost behind the late alarm.
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        drainStarts();
        assertEquals(now + 60000, alarms().peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void inverseConditionHoldsWhileNotMet() {
        WifiCondition c = saved(new WifiCondition(), newTask(true));
        c.setSsid("Office");
        // Inverse on SSID "Office": it holds on any other network and stops holding on Office.
        c.setInverse(true);
        c.save();
        app().sendBroadcast(wifi(NetworkInfo.State.CONNECTED, "Home"));
        assertEquals(STARTED, drainStarts());
        app().sendBroadcast(wifi(NetworkInfo.State.CONNECTED, "Office"));
        assertEquals(ENDED, drainStarts());
    }
}
