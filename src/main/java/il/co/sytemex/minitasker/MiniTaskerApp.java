/*
 * Sets up the process-wide pieces: the database in attachBaseContext, then the lifecycle tracking
 * and the headset receiver in onCreate. The resumed activity is kept in one field, written on
 * resume, cleared on pause and read through getCurrentActivity.
 */
package il.co.sytemex.minitasker;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import il.co.sytemex.minitasker.receivers.PhoneReceiver;

/**
 * Opens the task database for every component and keeps the activity in front, which
 * TaskDatabase.setTaskEnabled asks for to refresh the main list. Android hands the headset plug
 * only to receivers registered at run time, so PhoneReceiver is registered for it here.
 */
public class MiniTaskerApp extends Application implements Application.ActivityLifecycleCallbacks {
    /**
     * Null until the first resume, and again between a pause and the next resume.
     */
    private Activity currentActivity;

    /**
     * The database is set here rather than in onCreate, because content providers are created
     * between the two and read it.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        AppContainer.INSTANCE.database = new TaskDatabase(this, "minitasker.db");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered here so that every activity's resume and pause reach the callbacks below.
        registerActivityLifecycleCallbacks(this);
        // A subclass of its own: Robolectric hands a broadcast addressed to the manifest's
        // PhoneReceiver (its alarms) to every registered receiver of that class too.
        registerReceiver(new PhoneReceiver() {}, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    }

    /**
     * @return the resumed activity, or null while none is in front
     */
    public Activity getCurrentActivity() {
        return currentActivity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // If another activity has been recorded since, this pause leaves that one in place instead
        // of clearing it.
        if (currentActivity == activity) currentActivity = null;
    }

    /**
     * The remaining callbacks are required by the interface and do nothing.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
