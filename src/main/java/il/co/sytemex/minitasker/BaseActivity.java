/*
 * Builds a one-line shell script that force-stops the stored package and hands it to
 * RootScriptRunner.applyCommands; killProcess runs it and passes back whether root was granted.
 */
package il.co.sytemex.minitasker;

import android.content.Context;

import java.util.ArrayList;

/**
 * Root shell helper that stops an app's process, for the terminate action in root mode.
 */
public class BaseActivity extends RootScriptRunner {
	private final String packageName;

	public BaseActivity(String packageName, Context context) {
		super(context);
		this.packageName = packageName;
	}

	/**
	 * Whether the app picker loads app icons.
	 */
	public static boolean shouldShowIcons() {
		// Fixed to true, so icons are always loaded.
		return true;
	}

	@Override
	protected ArrayList getCommands() {
		ArrayList commands = new ArrayList();
		commands.add("am force-stop " + packageName);
		return commands;
	}

	/**
	 * @return false when root access is refused
	 */
	public boolean killProcess() {
		return applyCommands();
	}
}
