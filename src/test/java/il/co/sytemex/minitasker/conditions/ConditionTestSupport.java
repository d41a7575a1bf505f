/*
 * Static helpers the condition tests share: they reach the application and the TaskDatabase held
 * by AppContainer.INSTANCE, build tasks, and read back what the receivers started and what the
 * database holds. drainStarts and runService both consume the shadow application's queue of
 * started services, so a service either one takes is gone for the other and for later calls.
 */
package il.co.sytemex.minitasker.conditions;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;

import il.co.sytemex.minitasker.AppContainer;
import il.co.sytemex.minitasker.TaskDatabase;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** Shared setup of the condition tests: a task with one start and one end action. */
class ConditionTestSupport {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static TaskDatabase db() {
        return AppContainer.INSTANCE.database;
    }

    /** A task holding one start action and one end action, enabled or not. */
    static int newTask(boolean enabled) {
        TaskDatabase db = db();
        int task = db.createTask();
        ContentValues v = new ContentValues();
        v.put("what_type", "message");
        v.put("start", 1);
        // The start action is saved first; its what row id is then set on both the task row and
        // the end action, tying the pair to the task.
        long start = db.saveConditionItem(0, 0, task, "what", v);
        int whatId = db.getForeignId(start, "what");
        ContentValues t = new ContentValues();
        t.put("what_id", whatId);
        db.saveRow(task, "tasks", t);
        v = new ContentValues();
        v.put("what_type", "message");
        v.put("start", 0);
        v.put("what_id", whatId);
        db.saveConditionItem(0, whatId, task, "what", v);
        // Enabling can start services of its own; draining right after means tests see only the
        // starts their own broadcasts cause.
        if (enabled) db.setTaskEnabled(task, true, false);
        drainStarts();
        return task;
    }

    /** The is_start flags of the LauncherIntentService starts since the last call. */
    static List<Integer> drainStarts() {
        // Idling first delivers pending broadcasts, so the services they start are already queued.
        shadowOf(Looper.getMainLooper()).idle();
        List<Integer> result = new ArrayList<>();
        Intent i;
        while ((i = shadowOf(app()).getNextStartedService()) != null) {
            // Services of other classes are dropped from the queue; a missing is_start extra is
            // recorded as −1.
            if (i.getComponent().getClassName().endsWith("LauncherIntentService"))
                result.add(i.getIntExtra("is_start", -1));
        }
        return result;
    }

    /** Runs the next started service of the given class with its intent, as the system would. */
    static void runService(Class<?> service) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Intent i;
        while ((i = shadowOf(app()).getNextStartedService()) != null) {
            // Services queued before the match are dropped.
            if (i.getComponent().getClassName().equals(service.getName())) break;
        }
        if (i == null) throw new AssertionError("not started: " + service);
        Object s = Robolectric.buildService((Class) service, i).create().get();
        // getDeclaredMethod finds only a method declared in the given class itself, not an
        // inherited one; setAccessible allows calling it when it is protected.
        Method m = service.getDeclaredMethod("onHandleIntent", Intent.class);
        m.setAccessible(true);
        m.invoke(s, i);
    }

    /** The when_v1 rows of a task: the description each condition shows in the list. */
    static List<String> listed(int task) {
        int whenId = Integer.parseInt(db().getStringColumn("tasks", task, "when_id"));
        List<String> result = new ArrayList<>();
        Cursor c = db().queryStackItems(0, whenId);
        while (c.moveToNext()) if (c.getInt(0) == 5) result.add(c.getString(5));
        c.close();
        return result;
    }

    /** The when_v1 row id of the task's only condition. */
    static long conditionOf(int task) {
        // The task's when_id links it to its when_v1 rows; only the first row is read, so with
        // several conditions the result is whichever row the query returns first.
        Cursor c = db().getReadableDatabase().rawQuery("SELECT w.rowid FROM tasks_v1 AS t, when_v1 AS w WHERE t.when_id = w.when_id AND t.task_id = ?", new String[]{"" + task});
        c.moveToFirst();
        long id = c.getLong(0);
        c.close();
        return id;
    }

    static int logLines() {
        // The count of rows the log query returns.
        Cursor c = db().queryLog();
        int n = c.getCount();
        c.close();
        return n;
    }
}
