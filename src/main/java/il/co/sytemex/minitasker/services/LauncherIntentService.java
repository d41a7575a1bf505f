/*
 * Executes one action row on a worker thread and then cleans up after it. The row is loaded by its
 * primary id and run with a START_WITH_END or END phase taken from is_start, followed by the
 * outcome toast and the flag handling. Whatever happened, the row's start type is stored and the
 * database's pendingStarts counter drops by one under the database lock.
 */
package il.co.sytemex.minitasker.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import il.co.sytemex.minitasker.AppContainer;
import il.co.sytemex.minitasker.R;
import il.co.sytemex.minitasker.TaskDatabase;
import il.co.sytemex.minitasker.TriggerPhase;
import il.co.sytemex.minitasker.actions.ActionBase;
import il.co.sytemex.minitasker.ui.MainActivity;

import java.util.ArrayList;

/**
 * Runs one action of a task (extras task_id, primary = its what_v1 rowid, is_start 1/0), started
 * by TaskDatabase.startTaskServices for every enabled action of the task. Only the actions whose
 * start flag matches is_start run. Afterwards the outcome text an action left under KEY_SHOW_TOAST is
 * shown, and a flag it saved expands its task and posts notification 2 (unless the nag was
 * dismissed) and refreshes the main list.
 */
public class LauncherIntentService extends IntentService {

    public LauncherIntentService() {
        super("LauncherIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        TaskDatabase db = AppContainer.INSTANCE.database;
        long primary = intent.getLongExtra("primary", 0);
        // is_start defaults to 1, so an intent without it runs as a start.
        boolean start = intent.getIntExtra("is_start", 1) == 1;
        TriggerPhase phase = start ? TriggerPhase.START_WITH_END : TriggerPhase.END;

        // Null for an unknown type; such an action is skipped.
        ActionBase action = ActionBase.loadAction(this, primary);
        if (action != null && action.isStart() == start) {
            action.execute(phase);
            showToast();
            // Any flag value other than the string 0, including null, triggers the flag handling.
            if (!"0".equals(db.getStringColumn("what", primary, "flag"))) {
                // The notification is posted only when refreshExpandedFlags reports more than zero
                // rows.
                if (db.refreshExpandedFlags() > 0) {
                    Notification.Builder builder = new Notification.Builder(this)
                            .setSmallIcon(android.R.drawable.stat_notify_error)
                            .setContentTitle(getString(R.string.flag_activity_title))
                            .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0))
                            .setAutoCancel(true);
                    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(2, builder.build());
                }
                db.refreshMainActivity();
            }
        }

        // The row keeps the phase of its task, so the restore stack is kept while it runs.
        ArrayList items = new ArrayList();
        items.add(primary);
        db.setWhatStartType(items, phase);
        synchronized (db) {
            // Decremented even when the action was skipped, so every handled intent lowers the
            // count exactly once.
            db.pendingStarts--;
        }
    }

    /**
     * Shows and removes the text SmsAction stores under KEY_SHOW_TOAST.
     */
    private void showToast() {
        // The activity recognition service uses the same preferences file, and it also holds the
        // toast text.
        SharedPreferences prefs = getSharedPreferences("il.co.sytemex.minitasker.activityrecognition.SHARED_PREFERENCES", MODE_PRIVATE);
        final String text = prefs.getString("KEY_SHOW_TOAST", null);
        if (text == null)
            return;
        // The text is removed before it is shown, so it appears only once.
        prefs.edit().remove("KEY_SHOW_TOAST").commit();
        // The toast is posted to the main thread because this worker thread has no Looper, which
        // Toast needs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(LauncherIntentService.this, text, Toast.LENGTH_LONG).show();
            }
        });
    }
}
