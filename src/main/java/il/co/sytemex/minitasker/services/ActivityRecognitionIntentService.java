/*
 * Turns activity recognition results into activity condition states once an activity has held long
 * enough. The last type seen and the time it was first seen are kept in shared preferences across
 * intents, and each intent is compared against them before the database is touched.
 */
package il.co.sytemex.minitasker.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.location.ActivityRecognitionClient;

import il.co.sytemex.minitasker.ActivityType;
import il.co.sytemex.minitasker.AppContainer;
import il.co.sytemex.minitasker.TaskDatabase;
import il.co.sytemex.minitasker.TriggerPhase;

/**
 * Receives the detected activities (ActivityRecognizer's PendingIntent). Once the same activity
 * was detected for the KEY_ACTIVITY_DELAY seconds, the activity conditions holding it are met and
 * the others end.
 */
public class ActivityRecognitionIntentService extends IntentService {
    public ActivityRecognitionIntentService() {
        super("ActivityRecognitionIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        int type = ActivityRecognitionClient.activityType(intent);
        // UNKNOWN and TILTING say nothing about the motion state.
        if (type < ActivityType.IN_VEHICLE.ordinal() || type > ActivityType.STILL.ordinal()) return;

        TaskDatabase db = AppContainer.INSTANCE.database;
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("il.co.sytemex.minitasker.activityrecognition.SHARED_PREFERENCES",
                Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        long since = prefs.getLong("KEY_PREVIOUS_ACTIVITY_TIME", now);
        // A new type restarts the streak, so with a nonzero delay the first result for a new
        // activity never fires.
        if (prefs.getInt("KEY_PREVIOUS_ACTIVITY_TYPE", -1) != type) {
            since = now;
            prefs.edit().putInt("KEY_PREVIOUS_ACTIVITY_TYPE", type).putLong("KEY_PREVIOUS_ACTIVITY_TIME", now).commit();
        }
        // The leading 0 makes an empty setting parse as 0; the default 30 parses as 30 and means
        // 30000 ms.
        if (now - since < Long.valueOf("0" + db.getSetting("KEY_ACTIVITY_DELAY", "30")) * 1000) return;

        String[] args = new String[]{"" + ActivityType.values()[type].getBitmask()};
        // Rows whose activity mask lacks this type's bit end before the matching rows start.
        db.updateConditionState("activity", "(z.activity & ?) = 0", args, TriggerPhase.END);
        db.updateConditionState("activity", "(z.activity & ?) != 0", args, TriggerPhase.START_WITH_END);
    }
}
