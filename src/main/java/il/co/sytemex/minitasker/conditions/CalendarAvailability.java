/*
 * Defines the three availability choices a calendar condition can require: any, available or
 * unavailable.
 */
package il.co.sytemex.minitasker.conditions;

/**
 * Availability a calendar event must show. The ordinal is stored in when_calendar_v1.available and
 * follows the order of the calender_availability array.
 */
public enum CalendarAvailability {
    ANY, AVAILABLE, UNAVAILABLE
}
