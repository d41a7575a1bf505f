/*
 * Holds one app's package name, display label and optional ApplicationInfo, with icon lookup and
 * ordering by label.
 */
package il.co.sytemex.minitasker;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

/**
 * A single app's information, wrapping its {@link ApplicationInfo}.
 */
public class AppInfo implements Comparable {
	private String packageName = "";
	private String label = "";
	private ApplicationInfo appInfo = null;

	/**
	 * With no ApplicationInfo ever set, the system default app icon is returned instead.
	 */
	public Drawable getIcon(Context context, PackageManager packageManager) {
		if (appInfo == null) {
			return context.getResources().getDrawable(
					android.R.drawable.sym_def_app_icon);
		}
		return appInfo.loadIcon(packageManager);
	}

	public String getPackageName() {
		return packageName;
	}

	public void setAppInfo(ApplicationInfo appInfo) {
		// Can't set it to null, use defaults if not found
		if (appInfo != null) {
			this.appInfo = appInfo;
		}
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	@Override
	public int compareTo(Object another) {
		// A null argument compares as equal rather than throwing.
		if (another == null) {
			return 0;
		}
		// A non-AppInfo argument throws ClassCastException here; labels compare case-sensitively,
		// so "b" sorts after "Z".
		AppInfo compared = (AppInfo) another;
		return label.compareTo(compared.getLabel());
	}
}
