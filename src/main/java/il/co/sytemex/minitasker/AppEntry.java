/*
 * Wraps one app's label, package name and possibly null ApplicationInfo, storing each in its own
 * field and also passing it to the AppInfo setters.
 */
package il.co.sytemex.minitasker;

import android.content.pm.ApplicationInfo;

class AppEntry extends AppInfo {

	final ApplicationInfo info;
	final AppListLoader loader;
	final String label;
	final String packageName;

	AppEntry(AppListLoader apploader, String label, String packageName, ApplicationInfo appInfo) {
		super();
		loader = apploader;
		this.label = label;
		this.packageName = packageName;
		info = appInfo;
		setLabel(label);
		setPackageName(packageName);
		setAppInfo(info);
	}
}
