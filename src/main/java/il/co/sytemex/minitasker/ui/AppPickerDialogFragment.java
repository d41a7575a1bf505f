/*
 * Shows the installed apps in a list inside an alert dialog and turns a tap into a saved action.
 * The list's adapter arrives from an AppListLoader through the LoaderCallbacks methods, and the
 * list is empty until then. A tap reads the fragment's tag. SHORTCUT saves a LaunchAction and
 * hands its label, package and id to the host, which must then be a NewTaskWhenShortcut. Any other
 * tag saves a TerminateAction (TERMINATE) or a LaunchAction into the host BaseActivity's entity
 * fields, then calls its complete(true).
 */
package il.co.sytemex.minitasker.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import il.co.sytemex.minitasker.AppInfo;
import il.co.sytemex.minitasker.AppListAdapter;
import il.co.sytemex.minitasker.AppListLoader;
import il.co.sytemex.minitasker.R;
import il.co.sytemex.minitasker.RootScriptRunner;
import il.co.sytemex.minitasker.actions.LaunchAction;
import il.co.sytemex.minitasker.actions.PackageBaseAction;
import il.co.sytemex.minitasker.actions.TerminateAction;

/**
 * Lists the installed apps. The tag tells what a pick makes: LAUNCH and TERMINATE save that action
 * for the host's task, SHORTCUT saves a launch action and hands it to the shortcut editor.
 */
public class AppPickerDialogFragment extends DialogFragment implements LoaderManager.LoaderCallbacks<Object>, AdapterView.OnItemClickListener {

	/**
	 * Created in onCreateDialog before the loader starts, because onLoadFinished and onLoaderReset
	 * both set its adapter.
	 */
	ListView appList;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		appList = new ListView(getActivity());
		appList.setOnItemClickListener(this);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.app_picker_title);
		builder.setView(appList);

		// The apps are listed once the loader has read them.
		getLoaderManager().initLoader(0, null, this).forceLoad();
		return builder.create();
	}

	@Override
	public Loader<Object> onCreateLoader(int id, Bundle args) {
		return new AppListLoader(getActivity(), true);
	}

	@Override
	public void onLoadFinished(Loader<Object> loader, Object data) {
		// The loader's result is the adapter itself, so delivering it fills the list.
		appList.setAdapter((AppListAdapter) data);
	}

	@Override
	public void onLoaderReset(Loader<Object> loader) {
		// After a reset the list has no adapter and so shows no rows.
		appList.setAdapter(null);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		BaseActivity activity = (BaseActivity) getActivity();
		// The item comes from the AppListAdapter set in onLoadFinished, and is cast to AppInfo.
		AppInfo app = (AppInfo) parent.getItemAtPosition(position);
		String tag = getTag();

		// The shortcut branch leaves the host's entityId and savedName untouched. The action id is
		// narrowed to int for onAppPicked.
		if (tag.equals("SHORTCUT")) {
			// The shortcut's task launches the picked app.
			LaunchAction launch = new LaunchAction();
			launch.setContext(activity);
			launch.setPackageName(app.getPackageName());
			launch.setLabel(app.getLabel());
			launch.setTaskId(activity.taskId);
			launch.save();
			((NewTaskWhenShortcut) activity).onAppPicked(app.getLabel(), app.getPackageName(), (int) launch.getId());
			dismiss();
			return;
		}

		// Any tag other than TERMINATE produces a launch action.
		PackageBaseAction action = tag.equals("TERMINATE") ? new TerminateAction() : new LaunchAction();
		action.setContext(activity);
		action.setId(activity.entityId);
		// A loaded row of another action type is not reused.
		if ((activity.savedName != null) && !activity.savedName.equals(action.getTypeName())) {
			// The replacement gets no setId call, so it is not tied to the loaded row of the other
			// type.
			action = tag.equals("TERMINATE") ? new TerminateAction() : new LaunchAction();
			action.setContext(activity);
		}
		action.setPackageName(app.getPackageName());
		action.setLabel(app.getLabel());
		// Terminating kills the process too when root is there.
		if (tag.equals("TERMINATE")) {
			// Root mode is fixed when the app is picked, from hasRootAccess at that moment.
			action.setRootMode(RootScriptRunner.hasRootAccess());
		}
		action.setTaskId(activity.taskId);
		action.setStart(activity.isStart);
		action.save();
		// Recording the id and type name means a later pick in the same host binds to this row
		// again when the type matches.
		activity.entityId = action.getId();
		activity.savedName = action.getTypeName();
		activity.complete(true);
		dismiss();
	}
}
