package il.co.sytemex.minitasker.services;

import android.app.IntentService;
import android.content.Intent;

import il.co.sytemex.minitasker.AppContainer;
import il.co.sytemex.minitasker.TaskDatabase;
import il.co.sytemex.minitasker.TriggerPhase;
import il.co.sytemex.minitasker.actions.ActionBase;

import java.util.ArrayList;

/**
 * Runs one action of a task (extras task_id, primary = its what_v1 rowid, is_start 1/0), started
 * by TaskDatabase.startTaskServices for every enabled action of the task. Only the actions whose
 * start flag matches is_start run.
 */
public class LauncherIntentService extends IntentService {

    public LauncherIntentService() {
        super("LauncherIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        TaskDatabase db = AppContainer.INSTANCE.database;
        long primary = intent.getLongExtra("primary", 0);
        boolean start = intent.getIntExtra("is_start", 1) == 1;
        TriggerPhase phase = start ? TriggerPhase.START_WITH_END : TriggerPhase.END;

        // Null for an unknown type; such an action is skipped.
        ActionBase action = ActionBase.loadAction(this, primary);
        if (action != null && action.isStart() == start) {
            action.execute(phase);
        }

        // The row keeps the phase of its task, so the restore stack is kept while it runs.
        ArrayList items = new ArrayList();
        items.add(primary);
        db.setWhatStartType(items, phase);
        synchronized (db) {
            db.pendingStarts--;
        }
    }
}
