/*
 * Does its work as a side effect of query: the matched path picks how much gets armed, and the
 * switch cases fall through, so each path runs its own steps and then those below it. The task
 * database comes from AppContainer, which is filled before providers are created. The armed flag,
 * the geofence probe and the activity recognizer live on this provider instance, so they last only
 * as long as its process.
 */
package il.co.sytemex.minitasker;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

/**
 * Arms what runs in the background when one of its paths is queried; the returned cursor is
 * always null. on_boot/run arms the time and calendar alarms, the geofences of the location
 * conditions and the activity updates; on_boot/check does the same once per process;
 * activity/register arms only the activity updates.
 */
public class BackgroundProvider extends ContentProvider {
    private static final String AUTHORITY = "il.co.sytemex.minitasker.backgroundprovider";
    /**
     * Paths map to codes 1 to 3; any other path gives NO_MATCH, which no case takes, so the query
     * does nothing.
     */
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "on_boot/check", 1);
        MATCHER.addURI(AUTHORITY, "on_boot/run", 2);
        MATCHER.addURI(AUTHORITY, "activity/register", 3);
    }

    /**
     * Set by the first full run, so a later on_boot/check in the same process skips re-arming.
     */
    private boolean armed = false;
    private GeofenceProbe geofenceProbe;
    private ActivityRecognizer activityRecognizer;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        TaskDatabase db = AppContainer.INSTANCE.database;
        switch (MATCHER.match(uri)) {
            case 1:
                if (armed) break;
                // Not armed yet in this process: falls through to a full run.
            case 2:
                armed = true;
                db.scheduleNextTimeAlarm();
                db.scheduleCalendarAlarm();
                java.util.List geofences = db.pendingGeofences();
                if (!geofences.isEmpty()) {
                    // Made once and kept, so later runs add their ids to the same probe.
                    if (geofenceProbe == null) geofenceProbe = new GeofenceProbe(getContext());
                    geofenceProbe.addGeofenceIds(geofences);
                }
                // Falls through to the activity updates.
            case 3:
                if (activityRecognizer == null) activityRecognizer = new ActivityRecognizer(getContext());
                // With no activity condition left, a recognizer that holds a pending intent is
                // stopped and dropped, so the next run builds a fresh one.
                if (db.hasEnabledCondition("activity")) {
                    // Connects the recognizer, which requests the updates once connected.
                    activityRecognizer.startUpdates();
                } else if (activityRecognizer.getPendingIntent() != null) {
                    activityRecognizer.stopUpdates();
                    activityRecognizer = null;
                }
                break;
        }
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
