package il.co.sytemex.minitasker;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * Opens the task database for every component and keeps the activity in front, which
 * TaskDatabase.setTaskEnabled asks for to refresh the main list.
 */
public class MiniTaskerApp extends Application implements Application.ActivityLifecycleCallbacks {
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
        registerActivityLifecycleCallbacks(this);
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
        if (currentActivity == activity) currentActivity = null;
    }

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
