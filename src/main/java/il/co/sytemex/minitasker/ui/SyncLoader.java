/*
 * The background loader for the main task list, which also runs the work queued on MainActivity
 * before building a new TaskListAdapter. When the display language needs an update, it first
 * rewrites the stored actions, conditions and task descriptions. It then uploads shared tasks,
 * uploads a support report and builds a copy link, each only when the activity's matching field
 * asks for it. Results are shown through toast runnables posted to the UI thread, because doLoad
 * runs off that thread.
 */
package il.co.sytemex.minitasker.ui;

import android.content.AsyncTaskLoader;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import il.co.sytemex.minitasker.TaskListAdapter;
import il.co.sytemex.minitasker.actions.ActionBase;
import il.co.sytemex.minitasker.conditions.ConditionBase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SyncLoader extends AsyncTaskLoader<TaskListAdapter>
{
    final MainActivity activity;

    SyncLoader(MainActivity activity, Context context)
    {
        super(context);

        this.activity = activity;
    }

    public TaskListAdapter doLoad()
    {
        if (activity.taskStore.needsDisplayLanguageUpdate())
        {
            activity.taskStore.cleanupOrphans();

            // Every action, condition and task is saved again so its stored text is rebuilt;
            // action and condition rows whose task id is 0 are only logged.
            for (long id : activity.taskStore.getAllRowIds("what"))
            {
                ActionBase action = ActionBase.loadAction(activity, id);

                if (action != null)
                {
                    if (action.getTaskId() == 0)
                        Log.d("MiniTasker", "upgrade: bad task_id for action " + id);
                    else
                        action.save();
                }
            }

            for (long id : activity.taskStore.getAllRowIds("when"))
            {
                ConditionBase condition = ConditionBase.create(activity, id);

                if (condition != null)
                {
                    if (condition.getTaskId() == 0)
                        Log.d("MiniTasker", "upgrade: bad task_id for condition " + id);
                    else
                        condition.save();
                }
            }

            for (long id : activity.taskStore.getAllRowIds("tasks"))
                activity.taskStore.refreshDescription((int)id);
        }

        if (activity.shareData != null)
        {
            try
            {
                JSONArray taskArray = activity.taskStore.exportTasks(activity.shareData);
                // A null export is uploaded as an empty string.
                String result = taskArray != null ? taskArray.toString() : "";

                String reply = activity.uploadSharedTasks(result);

                // A null reply means the upload gave no answer, which shows the generic share
                // error.
                if (reply == null)
                    activity.runOnUiThread(new ShareErrorToast(this));
                else
                {
                    JSONObject obj = new JSONObject(reply);

                    // The reply must carry "result". "ok" also needs "link", and anything else
                    // needs "error". A missing key throws JSONException, which gets the generic
                    // share error toast.
                    if (obj.getString("result").equals("ok"))
                    {
                        String link = obj.getString("link");

                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_TEXT, link);
                        intent.setType("text/plain");
                        // The share chooser is started straight from the loader, with the link as
                        // plain text.
                        activity.startActivity(intent);
                    }
                    else
                    {
                        String error = obj.getString("error");
                        activity.runOnUiThread(new UploadErrorToast(this, error));
                    }
                }
            }
            catch (JSONException e)
            {
                activity.runOnUiThread(new ShareErrorToast(this));
            }

            // Cleared after a success or a caught JSON error alike, so the next load does not
            // upload again.
            activity.shareData = null;
        }

        // Report arguments are used only when exactly three are queued, and they are passed in
        // order to buildSupportReport.
        if (activity.reportArgs != null && activity.reportArgs.length == 3)
        {
            try
            {
                JSONObject report = activity.taskStore.buildSupportReport(
                        activity.reportArgs[0], activity.reportArgs[1], activity.reportArgs[2]);

                // Cleared as soon as the report is built and before the upload, so a failed upload
                // is not retried on the next load.
                activity.reportArgs = null;

                String result = report != null ? report.toString() : "";
                String reply = activity.uploadBugReport(result);

                if (reply == null)
                    activity.runOnUiThread(new ReportErrorToast(this));
                else
                {
                    JSONObject obj = new JSONObject(reply);

                    // An ok reply shows nothing. Any other result shows the server's error text,
                    // and a missing key falls through to the generic report error.
                    if (!obj.getString("result").equals("ok"))
                    {
                        String error = obj.getString("error");
                        activity.runOnUiThread(new ReportErrorMessageToast(this, error));
                    }
                }
            }
            catch (JSONException e)
            {
                activity.runOnUiThread(new ReportErrorToast(this));
            }
        }

        if (activity.copyLinkRequested)
        {
            // The flag is cleared before the link is built, so one request copies at most once,
            // even when the link is empty.
            activity.copyLinkRequested = false;

            String link = activity.taskStore.buildShareLink();

            // An empty link copies nothing and shows no toast.
            if (!link.isEmpty())
            {
                // The selected count picks the toast's plural form.
                int taskCount = activity.taskStore.countSelected();
                ClipData clip = ClipData.newPlainText("Link for Condi tasks", link);

                activity.runOnUiThread(new CopyLinkToast(this, clip, taskCount));
            }
        }

        return new TaskListAdapter(activity);
    }

    @Override
    public TaskListAdapter loadInBackground()
    {
        return doLoad();
    }

    @Override
    protected void onStartLoading()
    {
        super.onStartLoading();

        // This runs on the main thread when loading starts; only the loading view stays visible
        // until the result is delivered.
        activity.loadingView.setVisibility(View.VISIBLE);
        activity.listView.setVisibility(View.GONE);
        activity.undoView.setVisibility(View.GONE);
    }
}
