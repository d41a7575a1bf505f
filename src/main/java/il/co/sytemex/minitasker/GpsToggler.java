/*
 * Builds a single settings command from the flag and runs it through RootScriptRunner; apply
 * returns that runner's result.
 */
package il.co.sytemex.minitasker;

import android.content.Context;

import java.util.ArrayList;

/**
 * Switches the GPS provider through the root shell, to the state given at construction.
 */
public class GpsToggler extends RootScriptRunner {
	/**
	 * Chosen once, so an instance only ever switches the provider one way.
	 */
	private final boolean enabled;

	public GpsToggler(Context context, boolean enabled) {
		super(context);
		this.enabled = enabled;
	}

	@Override
	protected ArrayList getCommands() {
		ArrayList commands = new ArrayList();
		// "+gps" adds the provider to the allowed list and "-gps" removes it.
		commands.add("settings put secure location_providers_allowed " + (enabled ? "+gps" : "-gps"));
		return commands;
	}

	/**
	 * @return false when root access is refused
	 */
	public boolean apply() {
		return applyCommands();
	}
}
