/*
 * Applies geofence transitions to the location conditions. The transition code and the request ids
 * come out of the intent through LocationClient, and any code other than enter (1) or exit (2) is
 * ignored. The ids are first marked running with the transition code itself. After that, one WHERE
 * clause and one argument array drive two updateConditionState passes. Only the array's last slot,
 * the inverse flag, changes between the passes, so each pass touches only plain or only inverse
 * conditions.
 */
package il.co.sytemex.minitasker.services;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.location.LocationClient;

import il.co.sytemex.minitasker.AppContainer;
import il.co.sytemex.minitasker.TaskDatabase;
import il.co.sytemex.minitasker.TriggerPhase;

import java.util.Arrays;

/**
 * Receives the geofence transitions of the location conditions (GeofenceProbe's PendingIntent).
 * The request IDs are when_location_v1 row ids. Entering meets the plain conditions and ends the
 * inverse ones; leaving does the opposite. when_v1.running becomes 1 inside and 2 outside.
 */
public class ReceiveTransitionsIntentService extends IntentService {
    public ReceiveTransitionsIntentService() {
        super("ReceiveTransitionsIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        int transition = LocationClient.transition(intent);
        String[] ids = LocationClient.requestIds(intent);
        // Only enter (1) and exit (2) change a condition.
        if (transition != 1 && transition != 2) return;

        TaskDatabase db = AppContainer.INSTANCE.database;
        db.setRunning("" + transition, ids);

        String[] placeholders = new String[ids.length];
        Arrays.fill(placeholders, "?");
        // For ids {"4", "7"} this gives "z.when_id IN (?, ?) AND z.inverse = ?", and args becomes
        // {"4", "7", null} until its last slot is set below.
        String where = "z.when_id IN (" + TextUtils.join(", ", placeholders) + ") AND z.inverse = ?";
        String[] args = Arrays.copyOf(ids, ids.length + 1);

        // On enter (1), rows with inverse "1" are ended first and rows with inverse "0" are
        // started after. On exit the two flags swap.
        args[ids.length] = transition == 1 ? "1" : "0";
        db.updateConditionState("location", where, args, TriggerPhase.END);
        args[ids.length] = transition == 1 ? "0" : "1";
        db.updateConditionState("location", where, args, TriggerPhase.START_WITH_END);
    }
}
