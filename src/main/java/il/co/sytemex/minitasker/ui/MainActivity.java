/*
 * Runs the main task-list screen: it loads an expandable list adapter of tasks in the background,
 * shows it, and sends row-button taps to the editor screens, dialogs and the shared task store.
 * Any change to the store goes through reloadLoader, which sets loadPending and starts loader 0.
 * onLoadFinished then hands the new adapter to showAdapter, which applies it only while
 * loadPending is set and then destroys the loader so the next reload builds a fresh one. onPause
 * closes the adapter's cursors and drops it, and onResume reloads it. Bug reports and task shares
 * are stored in fields before a reload, and two helpers POST text as a form and return the reply.
 */
package il.co.sytemex.minitasker.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Intent;
import android.content.Loader;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.ActionMode;
import android.view.DragEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.google.android.gms.common.GooglePlayServicesUtil;

import il.co.sytemex.minitasker.AppContainer;
import il.co.sytemex.minitasker.BugReportDialog;
import il.co.sytemex.minitasker.DbEntity;
import il.co.sytemex.minitasker.ErrorCode;
import il.co.sytemex.minitasker.FeedbackDialog;
import il.co.sytemex.minitasker.R;
import il.co.sytemex.minitasker.TaskDatabase;
import il.co.sytemex.minitasker.TaskListAdapter;
import il.co.sytemex.minitasker.actions.ActionBase;
import il.co.sytemex.minitasker.conditions.ConditionBase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Serves as the loader callback for loader 0, the touch listener of the list and the listener for
 * each task's enable checkbox, so the row views reach it through tags rather than through their
 * own handlers.
 */
public class MainActivity extends BaseActivity implements LoaderManager.LoaderCallbacks, View.OnDragListener, View.OnTouchListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Checked before starting a selection action mode after a reload, so that a second mode is not
     * started on top of a running one.
     */
    boolean actionModeStarted;
    /**
     * Shown only while the task store reports something that can be undone; the commit and
     * rollback buttons on it clear that state.
     */
    View undoView;
    /**
     * Stays null when onCreate finishes early for a shortcut, and reloadLoader does nothing while
     * it is null.
     */
    private LoaderManager loaderManager;

    @Override
    int getLayoutResource() {
        return R.layout.activity_main;
    }

    @Override
    int getTitleResource() {
        return R.string.minitasker_title;
    }
    /**
     * Progress view that is hidden once the first adapter is shown.
     */
    View loadingView;
    protected ExpandableListView listView;
    TaskDatabase taskStore;
    ActionMode actionMode;

    TaskListAdapter taskAdapter;
    /**
     * Set by reloadLoader and cleared by showAdapter, so loader results that arrive when no reload
     * was requested are ignored.
     */
    boolean loadPending = false;

    /**
     * Handles both multi-choice selection and group clicks for the list; created in onCreate and
     * attached again for every new adapter.
     */
    MultiChoiceActionCallback selectionCallback = null;

    /**
     * Holds the task ids last passed to shareTasks, stored just before the reload it triggers.
     */
    String shareData = null;
    /**
     * Holds complaint, email and full report, in that order, as given to sendBugReport.
     */
    String[] reportArgs = null;
    boolean copyLinkRequested = false;

    /**
     * Reads the task id from the Integer tag on the button's parent footer row. The result is 0
     * when the view has no parent or the parent has no tag, and every caller treats 0 as no task.
     */
    private int getFooterTaskId(View v) {
        int taskId;
        if (v.getParent() == null) {
            taskId = 0;
        } else {
            Integer tag = (Integer)((View)v.getParent()).getTag();
            taskId = tag == null ? 0 : tag.intValue();
        }
        return taskId;
    }

    /**
     * Swaps in a freshly loaded adapter and wires the list to it. The old adapter's cursors are
     * closed only when it is a different object, so the cursors of an adapter that is passed in
     * again stay open.
     */
    public void showAdapter(Loader loader, TaskListAdapter adapter) {
        if (loadPending) {
            loadPending = false;
            if (this.taskAdapter != null && this.taskAdapter != adapter) {
                this.taskAdapter.closeCursors();
            }
            this.taskAdapter = adapter;
            listView.setAdapter(this.taskAdapter);
            listView.setChoiceMode(ExpandableListView.CHOICE_MODE_MULTIPLE_MODAL);
            listView.setMultiChoiceModeListener(selectionCallback);
            listView.setOnTouchListener(this);
            listView.setOnGroupClickListener(selectionCallback);
            // Reapplies the expanded state the adapter keeps, because the list's own expansion is
            // lost when setAdapter replaces the adapter.
            expandGroups();
            if (taskStore.countSelected() != 0 && !actionModeStarted) {
                startActionMode(selectionCallback);
            }
            // Example: after onClickRemoveChild marks a task for undo, hasUndoable is true on the
            // next load, so the undo bar appears.
            undoView.setVisibility(taskStore.hasUndoable() ? View.VISIBLE : View.GONE);
            listView.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
            // Destroying loader 0 makes getLoader(0) return null, so the next reloadLoader goes
            // through initLoader and onCreateLoader and gets a new loader.
            loaderManager.destroyLoader(0);
        }
    }

    /**
     * Stores the report fields and requests a reload. Nothing is sent from here.
     */
    public void sendBugReport(String complaint, String email, String fullReport) {
        reportArgs = new String[]{complaint, email, fullReport};
        reloadLoader();
    }

    /**
     * POSTs the android_id and the given task text as a UTF-8 form to the SHARE_URL setting (or
     * its default) and returns the whole reply body. Each line of the reply gets a trailing
     * newline, so a reply of "ok" comes back as "ok\n". Any encoding, protocol or I/O failure
     * returns null.
     */
    public String uploadSharedTasks(String tasks) {
        DefaultHttpClient client = new DefaultHttpClient();
        try {
            String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            HttpPost post = new HttpPost(taskStore.getSetting("SHARE_URL", "https://app.example/minitasker/share.php"));
            List<BasicNameValuePair> list = new ArrayList<>();
            list.add(new BasicNameValuePair("android_id", androidId));
            list.add(new BasicNameValuePair("tasks", tasks));
            post.setEntity(new UrlEncodedFormEntity(list, "UTF-8"));
            HttpParams params = client.getParams();
            // Both the connect and the read timeout are 2000 ms, so a slow server quickly produces
            // a null result.
            HttpConnectionParams.setConnectionTimeout(params, 2000);
            HttpConnectionParams.setSoTimeout(params, 2000);
            InputStream content = client.execute(post).getEntity().getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(content, "UTF-8"), 8);
            StringBuilder builder = new StringBuilder();
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                builder.append(line);
                builder.append("\n");
            }
            content.close();
            return builder.toString();
        } catch (UnsupportedEncodingException e) {
        } catch (ClientProtocolException e) {
        } catch (IOException e) {
        } finally {
            // Runs on success and on failure alike, so the client's connections are released
            // either way.
            client.getConnectionManager().shutdown();
        }
        return null;
    }

    /**
     * Works the same way as uploadSharedTasks, but posts the text in the "report" field to the
     * BUGREPORT_URL setting. It returns the reply with a newline after each line, or null on any
     * failure.
     */
    public String uploadBugReport(String report) {
        DefaultHttpClient client = new DefaultHttpClient();
        try {
            String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            HttpPost post = new HttpPost(taskStore.getSetting("BUGREPORT_URL", "https://app.example/minitasker/bugreport.php"));
            List<BasicNameValuePair> list = new ArrayList<>();
            list.add(new BasicNameValuePair("android_id", androidId));
            list.add(new BasicNameValuePair("report", report));
            post.setEntity(new UrlEncodedFormEntity(list, "UTF-8"));
            HttpParams params = client.getParams();
            HttpConnectionParams.setConnectionTimeout(params, 2000);
            HttpConnectionParams.setSoTimeout(params, 2000);
            InputStream content = client.execute(post).getEntity().getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(content, "UTF-8"), 8);
            StringBuilder builder = new StringBuilder();
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                builder.append(line);
                builder.append("\n");
            }
            content.close();
            return builder.toString();
        } catch (UnsupportedEncodingException e) {
        } catch (ClientProtocolException e) {
        } catch (IOException e) {
        } finally {
            client.getConnectionManager().shutdown();
        }
        return null;
    }

    /**
     * Stores the task ids, for example "17" from a single task footer, and requests a reload.
     */
    public void shareTasks(String tasks) {
        shareData = tasks;
        reloadLoader();
    }

    /**
     * Redraws the current adapter without reloading it from the store, and does nothing when no
     * adapter is shown.
     */
    public void refreshList() {
        if (taskAdapter != null) {
            taskAdapter.notifyDataSetChanged();
            expandGroups();
        }
    }

    void expandGroups() {
        // restore the expanded groups
        if (this.taskAdapter != null) {
            for (int i = 0; i < this.taskAdapter.getGroupCount(); i++) {
                if (this.taskAdapter.isGroupExpanded(i)) {
                    listView.expandGroup(i);
                }
            }
        }
    }

    /**
     * An editor dialog over this screen saved its entity: the list is reloaded.
     */
    @Override
    public void complete(boolean fromDialog) {
        reloadLoader();
    }

    /**
     * Has no effect until onCreate has set loaderManager. A loader left in the reset state is
     * restarted, and in every other case, including no loader at all, initLoader is used. The load
     * is forced in both cases.
     */
    void reloadLoader() {
        if (loaderManager != null) {
            loadPending = true;
            Loader loader = loaderManager.getLoader(0);
            if (loader != null && loader.isReset()) {
                getLoaderManager().restartLoader(0, null, this).forceLoad();
            } else {
                getLoaderManager().initLoader(0, null, this).forceLoad();
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton checkBox, boolean enabled) {
        // The checkbox tag carries the group position. A missing tag maps to -1 and is logged as
        // an error, while -2 is skipped without any log.
        Object obj = checkBox.getTag();
        int groupPosition;
        if (obj == null) {
            groupPosition = -1;
        } else {
            groupPosition = (int)obj;
        }
        if (groupPosition == -2) {
        } else if (groupPosition == -1) {
            Log.e("MiniTasker", "failed setting enabled status on task, invalid groupPosition");
        } else {
            int taskId;
            if (taskAdapter != null) {
                // The group id of the adapter is the task id. A missing adapter gives 0, which is
                // refused below.
                taskId = (int) taskAdapter.getGroupId(groupPosition);
            } else {
                taskId = 0;
            }
            if (taskId == 0) {
                Log.e("MiniTasker", "failed setting enabled status on task, invalid task_id");
            } else {
                // Writes the new enabled state to the store, then only redraws the current adapter
                // instead of reloading the list.
                taskStore.setTaskEnabled(taskId, enabled, true);
                Log.d("MiniTasker", "" + (enabled ? "enabled" : "disabled") + " task " + taskId);
                taskAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The parent row carries the group position under R.id.text1 and a row type as its plain tag.
     * Type 0 opens the task editor with is_start true, type 2 opens it with is_start false, type 4
     * opens NewTaskWhenActivity, and any other type does nothing.
     */
    public void onClickAddChild(View v) {
        View parent;
        if (v.getParent() == null) {
            parent = null;
        } else {
            parent = (View)v.getParent();
        }
        if (parent != null) {
            Integer editGroup = (Integer)parent.getTag(R.id.text1);
            Integer editType = (Integer)parent.getTag();
            if (editType != null && editGroup != null) {
                int taskId;
                if (taskAdapter != null) {
                    taskId = (int) taskAdapter.getGroupId(editGroup);
                } else {
                    taskId = 0;
                }
                // add child
                if (taskId != 0) {
                    Log.d("MiniTasker", "addChild group: " + editGroup + " task_id: " + taskId);
                    Intent intent;
                    switch (editType) {
                        case 0:
                            intent = new Intent(this, NewTaskActivity.class);
                            intent.putExtra("is_start", true);
                            break;
                        case 2:
                            intent = new Intent(this, NewTaskActivity.class);
                            intent.putExtra("is_start", false);
                            break;
                        case 4:
                            intent = new Intent(this, NewTaskWhenActivity.class);
                            break;
                        default:
                            return;
                    }
                    intent.putExtra("task_id", taskId);
                    // An entity_id of 0 together with edit_new true asks the editor for a new
                    // entry on this task instead of loading an existing one.
                    intent.putExtra("entity_id", 0L);
                    intent.putExtra("edit", 0);
                    intent.putExtra("edit_new", true);
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * Opens the task editor with no extras, unlike the add-child path, which passes a task id.
     */
    public void onClickAddGroup(View v) {
        v.getHeight();

        Intent intent = new Intent(this, NewTaskActivity.class);
        startActivity(intent);
    }
    /**
     * Reads group position, child position and row type from the parent row's tags, then resolves
     * them through the adapter into a child id and a task id.
     */
    public void onClickDeleteChild(View v) {
        View parent;
        if (v.getParent() == null) {
            parent = null;
        } else {
            parent = (View)v.getParent();
        }
        if (parent != null) {
            Integer editGroup = (Integer)parent.getTag(R.id.text1);
            Integer editId = (Integer)parent.getTag(R.id.edit_id);
            Integer editType = (Integer)parent.getTag();
            if (editGroup != null && editId != null && editType != null) {
                long condition_id;
                if (taskAdapter != null) {
                    condition_id = taskAdapter.getChildId(editGroup, editId);
                } else {
                    // With no adapter the id stays 0 and nothing is deleted. That also means a
                    // task_id of 0 never reaches the store.
                    condition_id = 0;
                }
                int task_id;
                if (taskAdapter != null) {
                    task_id = (int) taskAdapter.getGroupId(editGroup);
                } else {
                    task_id = 0;
                }
                // delete condition / text
                if (condition_id != 0) {
                    // The group's child cursor is closed before the store changes, and the reload
                    // that follows replaces the adapter.
                    taskAdapter.closeChildCursor(editGroup);
                    // Row type 5 is a "when" condition and every other type is a "what" entry. The
                    // entry is deactivated rather than removed, then the list reloads.
                    taskStore.deactivateCondition(editType == 5 ? "when" : "what", condition_id, task_id);
                    reloadLoader();
                }
            }
        }
    }

    /**
     * Copies the footer's task in the store and reloads. Nothing happens when there is no adapter
     * or the footer carries no task id.
     */
    public void onClickDuplicateChild(View v) {
        if (taskAdapter != null) {
            int task_id = getFooterTaskId(v);
            if (task_id != 0) {
                // duplicate task
                taskStore.copyTask(task_id);
                reloadLoader();
            }
        }
    }

    /**
     * Resolves the tapped row to an entity and opens the screen or dialog that entity names
     * through getTargetClass. The results are written to the screen's entityId and taskId fields,
     * and both must be nonzero.
     */
    public void onClickEditChild(View v) {
        View parent;
        if (v.getParent() == null) {
            parent = null;
        } else {
            parent = (View)v.getParent();
        }
        if (parent != null) {
            Integer editGroup = (Integer)parent.getTag(R.id.text1);
            Integer editId = (Integer)parent.getTag(R.id.edit_id);
            Integer editType = (Integer)parent.getTag();
            if (editGroup != null && editId != null && editType != null) {
                if (taskAdapter != null) {
                    entityId = taskAdapter.getChildId(editGroup, editId);
                } else {
                    entityId = 0L;
                }
                if (taskAdapter != null) {
                    taskId = (int) taskAdapter.getGroupId(editGroup);
                } else {
                    taskId = 0;
                }
                if (entityId != 0L && taskId != 0) {
                    DbEntity entity;
                    switch (editType) {
                        // Types 1 and 3 are action rows, and isStart becomes true only for type 1.
                        case 1: case 3:
                            // check it is a restore action
                            entity = ActionBase.loadAction(this, entityId);
                            // A restore action is not edited. A confirmation dialog is shown
                            // instead and the method stops there.
                            if (entity != null && ((ActionBase) entity).isRestore()) {
                                new ConfirmDialog().show(getFragmentManager(), "");
                                return;
                            }
                            isStart = editType == 1;
                            break;
                        case 5:
                            // Type 5 rows are conditions, built from the entity id.
                            entity = ConditionBase.create(this, entityId);
                            break;
                        default:
                            return;
                    }
                    if (entity == null) {
                        Log.e("MiniTasker", "Bad ActionBaseFactory for entity " + entityId);
                    } else {
                        Class relatedActivity = entity.getTargetClass();
                        Intent intent;
                        if (relatedActivity == null) {
                            Log.e("MiniTasker", "Bad getRelatedActivity for entity " + entityId);
                        } else if (Activity.class.isAssignableFrom(relatedActivity)) {
                            intent = new Intent(this, relatedActivity);
                            intent.putExtra("task_id", taskId);
                            // A condition editor opened from an action row finds the task's condition itself.
                            intent.putExtra("entity_id", editType != 5 && ConditionActivity.class.isAssignableFrom(relatedActivity) ? 0L : entityId);
                            intent.putExtra("edit", 0);
                            intent.putExtra("is_start", isStart);
                            startActivity(intent);
                        } else if (DialogFragment.class.isAssignableFrom(relatedActivity)) {
                            // show dialog
                            try {
                                // editMode and savedName are set before the dialog is shown, which
                                // makes them the screen-level state left for the dialog.
                                editMode = 0;
                                savedName = entity.getTypeName();
                                ((DialogFragment)relatedActivity.newInstance()).show(getFragmentManager(), entity.getDetails());
                            } catch (InstantiationException e) {
                                // A target class that cannot be created by reflection only prints
                                // the stack trace, and no dialog appears.
                                e.printStackTrace();
                            } catch (IllegalAccessException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Opens the flag dialog for a child row whose flag is anything other than ErrorCode.UNKNOWN,
     * passing everything the dialog needs in its fragment tag.
     */
    public void onClickFlagChild(View v) {
        if (taskAdapter != null) {
            View parent;
            if (v.getParent() == null) {
                parent = null;
            } else {
                parent = (View)v.getParent();
            }
            if (parent != null) {
                Integer editGroup = (Integer)parent.getTag(R.id.text1);
                Integer editId = (Integer)parent.getTag(R.id.edit_id);
                Integer editType = (Integer)parent.getTag();
                if (editGroup != null && editId != null && editType != null) {
                    ErrorCode errorCode = taskAdapter.getChildFlag(editGroup, editId);
                    String dialogTag;
                    if (errorCode != ErrorCode.UNKNOWN) {
                        dialogTag = editType == 5 ? "when" : "what";
                        dialogTag += " " + taskAdapter.getChildId(editGroup, editId) + " ";
                        // Example: a type 5 row with child id 42 gives a tag of "when 42 "
                        // followed by the error code text.
                        dialogTag += errorCode.toString();
                        // show flag dialog
                        FlagDialogFragment cfd = new FlagDialogFragment();
                        cfd.show(getFragmentManager(), dialogTag);
                    }
                }
            }
        }
    }
    /**
     * The dialog receives the task id as its fragment tag, for example "17".
     */
    public void onClickLabelChild(View v) {
        int task_id = getFooterTaskId(v);
        if (task_id != 0) {
            // show labels dialog
            LabelDialog ald = new LabelDialog();
            ald.show(getFragmentManager(), task_id + "");
        }
    }
    /**
     * Marks the task for undo instead of deleting it. The reload then shows the undo bar, whose
     * buttons either purge or restore the task.
     */
    public void onClickRemoveChild(View v) {
        int task_id = getFooterTaskId(v);
        if (task_id != 0) {
            taskStore.markTaskUndo(task_id);
            reloadLoader();
        }
    }
    public void onClickShareChild(View v) {
        int task_id = getFooterTaskId(v);
        if (task_id != 0) {
            // sendTasks
            shareTasks("" + task_id);
        }
    }
    /**
     * Removes every task that was marked for undo, then reloads so that the undo bar hides.
     */
    public void onClickUndoCommit(View v) {
        v.getHeight();
        taskStore.purgeUndone();
        reloadLoader();
    }
    /**
     * Brings back every task that was marked for undo, then reloads the list.
     */
    public void onClickUndoRollback(View v) {
        v.getHeight();
        taskStore.restoreUndoneTasks();
        reloadLoader();
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turns off home and up navigation in the action bar for this screen.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setHomeButtonEnabled(false);
        }
        // Uses the single shared database from AppContainer, so every screen works on the same
        // store.
        taskStore = AppContainer.INSTANCE.database;
        selectionCallback = new MultiChoiceActionCallback(this);
        getContentResolver().query(Uri.parse("content://il.co.sytemex.minitasker.backgroundprovider/on_boot/check"), null, null, null, null);
        // test shortcut call
        Intent intent = getIntent();
        boolean ret_finish = false;
        if (intent != null) {
            int is_shortcut = intent.getIntExtra("is_shortcut", 0);
            if (is_shortcut == 1) {
                // A shortcut launch with a nonzero taskId starts that task's services and finishes
                // without building the list, so loaderManager stays null.
                if (taskId != 0) {
                    taskStore.startTaskServices(taskId, true);
                    finish();
                    ret_finish = true;
                }
            }
        }
        if (!ret_finish) {
            if (intent != null) {
                String action = intent.getAction();
                if (action != null) {
                    if (action.equals(Intent.ACTION_VIEW)) {
                        Uri data = intent.getData();
                        if (data != null) {
                            String fn = data.getLastPathSegment();
                            // Handles a VIEW link whose last path segment is "run" by starting
                            // each task it names, then finishing.
                            if (fn != null && fn.equals("run")) {
                                String tasksParam = data.getQueryParameter("tasks");
                                // A missing parameter becomes the text "null" rather than a null
                                // reference, so split always receives a string.
                                tasksParam = "" + tasksParam;
                                // Splits on '+' or space, so a tasks value of "abc def" gives the
                                // tokens "abc" and "def", and each one is looked up as a task
                                // link.
                                String[] tasks = TextUtils.split(tasksParam, "[+ ]");
                                for (String ts : tasks) {
                                    int task_id = taskStore.getTaskIdByLink(ts);
                                    taskStore.startTaskServices(task_id, true);
                                }
                                finish();
                            }
                        }
                    }
                }
            }
        }
        // The views and the loader manager are bound only when the activity goes on, because
        // reloadLoader and showAdapter depend on them.
        if (!ret_finish) {
            listView = (ExpandableListView)findViewById(R.id.main_view);
            undoView = findViewById(R.id.undo);
            loadingView = findViewById(R.id.pbrLoading);
            loaderManager = getLoaderManager();
        }
    }
    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // The activity is passed both as the context and as the second argument, and the load is
        // forced right away.
        AsyncTaskLoader loader = new SyncLoader(this, this);
        loader.forceLoad();
        return loader;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }
    @Override
    public boolean onDrag(View v, DragEvent event) {
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                Log.d("MiniTasker", "drag started");
                break;
            case DragEvent.ACTION_DRAG_LOCATION:
                Log.d("MiniTasker", "drag location");
                break;
            case DragEvent.ACTION_DROP:
                Log.d("MiniTasker", "drag drop");
                break;
            case DragEvent.ACTION_DRAG_ENDED:
                Log.d("MiniTasker", "drag ended");
                break;
            case DragEvent.ACTION_DRAG_ENTERED:
                Log.d("MiniTasker", "drag entered");
                break;
            case DragEvent.ACTION_DRAG_EXITED:
                Log.d("MiniTasker", "drag exited");
                break;
        }
        return true;
    }

    @Override
    public void onLoadFinished(Loader loader, Object o) {
        // The loader result is always taken to be a TaskListAdapter, and it is applied only if a
        // reload is pending.
        showAdapter(loader, (TaskListAdapter) o);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Clears the list so that it holds no adapter from a reset loader.
        listView.setAdapter((ExpandableListAdapter)null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        Intent intent;
        switch (item.getItemId()) {
            case R.id.action_addtask:
                intent = new Intent(this, NewTaskActivity.class);
                // go to NewTaskActivity
                startActivity(intent);
                return super.onOptionsItemSelected(item);
            case R.id.action_select_all:
                // Action mode starts only when the store reports that the select-all took effect.
                if (taskStore.selectAllTasks()) {
                    if (taskAdapter != null) {
                        taskAdapter.notifyDataSetChanged();
                    }
                    startActionMode(selectionCallback);
                }
                return super.onOptionsItemSelected(item);
            case R.id.action_reset:
                // Disables every task and clears running state and counts, then calls onResume
                // directly to repeat the service check and reload the list.
                taskStore.disableAllTasks();
                taskStore.resetRunningState();
                taskStore.resetLastCounts();
                onResume();
                return super.onOptionsItemSelected(item);
            case R.id.action_settings:
                intent = new Intent(this, SettingsSavableActivity.class);
                // go to SettingsSavableActivity
                startActivity(intent);
                return super.onOptionsItemSelected(item);
            case R.id.action_log:
                intent = new Intent(this, LogActivity.class);
                // go to LogActivity
                startActivity(intent);
                return super.onOptionsItemSelected(item);
            case R.id.action_market:
                intent = new Intent(this, MarketActivity.class);
                // go to MarketActivity
                startActivity(intent);
                return super.onOptionsItemSelected(item);
            case R.id.action_feedback:
                // The feedback, bug-report and about items return true without calling super,
                // unlike the items that start a screen.
                FeedbackDialog ald = new FeedbackDialog();
                ald.show(getFragmentManager(), "");
                return true;
            case R.id.action_bug_report:
                BugReportDialog brd = new BugReportDialog();
                brd.show(getFragmentManager(), "");
                return true;
            case R.id.action_about:
                AboutDialog abd = new AboutDialog();
                abd.show(getFragmentManager(), "");
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    @Override
    protected void onPause() {
        // Cursors are closed and the adapter dropped while the screen is away, and onResume loads
        // a fresh one.
        super.onPause();
        if (taskAdapter != null) {
            taskAdapter.closeCursors();
        }
        taskAdapter = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // check GooglePlayServices error
        int embeddedError = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (embeddedError != 0) {
            long last = Long.valueOf(taskStore.getSetting("GOOGLE_PLAY_SERVICE_TIME", "0"));
            long epoch = Calendar.getInstance().getTimeInMillis();
            // Limits the error dialog to once every 5 minutes (300000 ms). The time is saved on
            // every resume that sees an error, so resuming at 1200000 after a save at 1000000
            // shows no dialog and moves the window on.
            if (epoch > last + 5 * 60 * 1000) {
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(embeddedError, this, 1);
                dialog.show();
            }
            taskStore.saveSetting("GOOGLE_PLAY_SERVICE_TIME", "" + Calendar.getInstance().getTimeInMillis());
        }
        // Saves a readable name for the known result codes, or empty text on success. Any other
        // code leaves the previous setting in place.
        switch (embeddedError) {
            case 0:
                taskStore.saveSetting("GOOGLE_PLAY_SERVICE_ERROR", "");
                break;
            case 9:
                taskStore.saveSetting("GOOGLE_PLAY_SERVICE_ERROR", "SERVICE_INVALID");
                break;
            case 12:
                taskStore.saveSetting("GOOGLE_PLAY_SERVICE_ERROR", "DATE_INVALID");
                break;
            case 3:
                taskStore.saveSetting("GOOGLE_PLAY_SERVICE_ERROR", "SERVICE_DISABLED");
                break;
            case 1:
                taskStore.saveSetting("GOOGLE_PLAY_SERVICE_ERROR", "SERVICE_MISSING");
                break;
            case 2:
                taskStore.saveSetting("GOOGLE_PLAY_SERVICE_ERROR", "SERVICE_VERSION_UPDATE_REQUIRED");
                break;
        }
        reloadLoader();
        // display feedback nag screen once
        long now_ts = Calendar.getInstance().getTimeInMillis();

        String feedbackNag = taskStore.getSetting("NAG_FEEDBACK_1", "");
        // Shows the feedback dialog once, when the clock is past the fixed threshold and the
        // setting is still empty, and then saves "1".
        if (now_ts > 1414800000000L && feedbackNag.equals("")) {
            FeedbackDialog fdd = new FeedbackDialog();
            fdd.show(getFragmentManager(), "");
            taskStore.saveSetting("NAG_FEEDBACK_1", "1");// don't show again
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // A move event while the adapter reports a drag is consumed. Every other event, a move
        // included, falls through to return false so that the list handles it.
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                if (taskAdapter != null && taskAdapter.isDragging()) {
                    // return true to cancel the drag event
                    return true;
                }
            default:
                // let the event pop
                break;
        }

        // let the touch event pop
        return false;
    }
}
