/*
 * Hands the root shell runner a command list built from this object, so
 * RootScriptRunner.applyCommands runs it; apply only forwards that call and passes back its
 * result.
 */
package il.co.sytemex.minitasker;

import android.content.Context;

import java.util.ArrayList;

/**
 * Switches airplane mode through the root shell, to the state given at construction.
 */
public class AirplaneModeState extends RootScriptRunner {
	final boolean enabled;

	public AirplaneModeState(Context context, boolean enabled) {
		super(context);
		this.enabled = enabled;
	}

	@Override
	protected ArrayList getCommands() {
		return new AirplaneModeCommands(this);
	}

	/**
	 * @return false when root access is refused
	 */
	public boolean apply() {
		return applyCommands();
	}
}
