// Stand-in for support-v4's LocalBroadcastManager under its shrunk name: hands on to LocalBroadcastManager.
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;

public class e {
	private final LocalBroadcastManager manager;

	private e(LocalBroadcastManager manager) {
		this.manager = manager;
	}

	/** The instance for the context's application. */
	public static e a(Context context) {
		return new e(LocalBroadcastManager.getInstance(context));
	}

	/** Broadcasts the intent to the local receivers. */
	public boolean a(Intent intent) {
		return manager.sendBroadcast(intent);
	}
}
