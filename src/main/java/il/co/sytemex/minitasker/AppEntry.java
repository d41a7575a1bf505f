package il.co.sytemex.minitasker;

import android.content.pm.ApplicationInfo;

class AppEntry extends AppInfo {

	final ApplicationInfo info;
	final AppListLoader loader;
	final String label2;
	final String packageName2;

	/**
	 * The values are kept both in these fields and through the AppInfo setters; appInfo may be
	 * null.
	 */
	AppEntry(AppListLoader apploader, String label, String packageName, ApplicationInfo appInfo) {
		super();
		loader = apploader;
		label2 = label;
		packageName2 = packageName;
		info = appInfo;
		setLabel(label2);
		setPackageName(packageName2);
		setAppInfo(info);
	}
}
