/*
 * Answers calendar queries for tests from an in-memory SQLite database registered under the
 * calendar authority. onCreate builds the calendars, events and instances tables and one visible
 * calendar with id 1. event then adds an event and its single instance in one step. query sends
 * each request to the table named by the URI's first path segment, adding a time-span filter for
 * instances. Writes do nothing.
 */
package il.co.sytemex.minitasker.conditions;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The calendar provider: its tables in memory, queried with the selections the app builds. */
public class FakeCalendarProvider extends ContentProvider {
    private SQLiteDatabase db;

    /**
     * Registers the provider under the calendar authority, so the app's resolver queries reach it.
     * Call it before saving a condition that reads the calendar.
     */
    static FakeCalendarProvider install() {
        return Robolectric.setupContentProvider(FakeCalendarProvider.class, "com.android.calendar");
    }

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database that lasts as long as this provider.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calendars (_id INTEGER, calendar_displayName TEXT, visible INTEGER)");
        db.execSQL("CREATE TABLE events (_id INTEGER, calendar_id INTEGER, title TEXT, description TEXT, eventLocation TEXT, availability INTEGER, dtstart INTEGER, dtend INTEGER)");
        db.execSQL("CREATE TABLE instances (event_id INTEGER, calendar_id INTEGER, begin INTEGER, end INTEGER, allDay INTEGER, selfAttendeeStatus INTEGER, eventStatus INTEGER)");
        db.execSQL("INSERT INTO calendars VALUES (1, 'Work', 1)");
        return true;
    }

    /** One event of the calendar with one instance. */
    FakeCalendarProvider event(long id, long calendar, String title, int availability, long begin, long end) {
        // Description and location are stored empty. The instance copies the event's begin and
        // end, with zero for allDay, selfAttendeeStatus and eventStatus.
        db.execSQL("INSERT INTO events VALUES (?, ?, ?, '', '', ?, ?, ?)", new Object[]{id, calendar, title, availability, begin, end});
        db.execSQL("INSERT INTO instances VALUES (?, ?, ?, ?, 0, 0, 0)", new Object[]{id, calendar, begin, end});
        return this;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // The first path segment is the table, so a path starting with events reads the events
        // table.
        String table = uri.getPathSegments().get(0);
        if (table.equals("instances")) {
            // instances/when/<from>/<to>: the instances overlapping that span.
            String span = "begin <= ? AND end >= ?";
            // The span goes after the caller's own selection, so its two arguments are appended
            // last. Segment 3, the end of the span, pairs with begin <= ?, and segment 2, the
            // start, pairs with end >= ?. For instances/when/1000/2000 this keeps instances with
            // begin <= 2000 and end >= 1000.
            selection = selection == null ? span : "(" + selection + ") AND " + span;
            List<String> all = new ArrayList<>(args == null ? Collections.<String>emptyList() : Arrays.asList(args));
            all.add(uri.getPathSegments().get(3));
            all.add(uri.getPathSegments().get(2));
            args = all.toArray(new String[0]);
        }
        // A null projection returns every column.
        return db.query(table, projection, selection, args, null, null, sortOrder);
    }

    /**
     * Inserts return null and deletes and updates report zero rows, so the provider's data changes
     * only through event.
     */
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
