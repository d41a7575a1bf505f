/*
 * Builds, at construction, the ordered shell command lines that store the global airplane-mode
 * setting and broadcast the change, taking 1/true or 0/false from the given state.
 */
package il.co.sytemex.minitasker;

import java.util.ArrayList;

/**
 * Shell commands that switch airplane mode to the state's value.
 */
class AirplaneModeCommands extends ArrayList<String> {
	final AirplaneModeState state;

	AirplaneModeCommands(AirplaneModeState state) {
		super();
		this.state = state;
		add("settings put global airplane_mode_on " + (state.enabled ? "1" : "0"));
		add("am broadcast -a android.intent.action.AIRPLANE_MODE --ez state " + (state.enabled ? "true" : "false"));
		// Stores the same setting value again through the settings command run by app_process.
		add("CLASSPATH=/system/framework/settings.jar exec app_process /system/bin com.android.commands.settings.SettingsCmd put global airplane_mode_on " + (state.enabled ? "1" : "0"));
	}
}
