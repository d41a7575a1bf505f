package il.co.sytemex.minitasker;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Helper for loading a list of applications for display.
 */
public class AppListLoader extends AsyncTaskLoader {

	private final Context context;
	private final boolean withIcons;

	/**
	 * Create a new AppListLoader on the given context and select whether
	 * icons should be loaded.
	 *
	 * @param withIcons true if icons should be loaded
	 */
	public AppListLoader(Context context, boolean withIcons) {
		super(context);
		this.context = context;
		this.withIcons = withIcons;
	}

	/**
	 * Skips null entries, the "android" package and apps whose label throws NotFoundException. An
	 * app whose sourceDir no longer exists is still listed, but with null info. Entries are sorted
	 * by their natural ordering.
	 */
	public AppListAdapter loadApps() {
		// Retrieve the package manager for later use.
		final PackageManager pm = context.getPackageManager();
		assert pm != null;

		// Retrieve all known applications.
		final List<ApplicationInfo> apps = pm.getInstalledApplications(0);

		// Place the applications in AppEntry objects
		final List<AppEntry> entries = new ArrayList<AppEntry>();
		for (ApplicationInfo appInfo : apps) {
			// Fill in the basic information
			if (appInfo == null)
				continue;
			
			try {
				String label = String.valueOf(appInfo.loadLabel(pm));
				
				if (label == null || appInfo.packageName.equals("android"))
					continue; // ignore invalid / un-labeled apps
				
				String packageName = appInfo.packageName;
				
				// apps whose source file is missing get no ApplicationInfo
				if (!new File(appInfo.sourceDir).exists())
					appInfo = null;

				entries.add(new AppEntry(this, label, packageName, appInfo));
			} catch (Resources.NotFoundException ex) {
				// skip apps whose label can't be loaded
				continue;
			}
		}

		// Sort the list.
		Collections.sort(entries);

		// Icons appear only when the constructor asked for them and BaseActivity.shouldShowIcons()
		// agrees.
		final boolean showIcons = withIcons ? BaseActivity.shouldShowIcons() : false;

		// Create corresponding array of entries for the adapter.
		return new AppListAdapter(context, entries, showIcons);
	}

	/**
	 * Runs on the loader's background thread and returns a ready adapter.
	 */
	@Override
	public Object loadInBackground() {
		return loadApps();
	}
}
