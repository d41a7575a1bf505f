/*
 * Settings screen with one switch, for ACTIVE_PROBE_ENABLED. onCreate reads the setting from the
 * AppContainer database, defaulting to "0" (off). onCheckedChanged writes "1" or "0" back at each
 * toggle, matching the switch by its view id.
 */
package il.co.sytemex.minitasker.ui;

import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.Switch;

import il.co.sytemex.minitasker.AppContainer;
import il.co.sytemex.minitasker.R;
import il.co.sytemex.minitasker.TaskDatabase;

/**
 * Settings screen. Each switch shows a setting of the database and saves it at once when
 * toggled ("1" on, "0" off).
 */
public class SettingsSavableActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {
    TaskDatabase taskStore;

    @Override
    int getLayoutResource() {
        return R.layout.activity_settings;
    }

    @Override
    int getTitleResource() {
        return R.string.settings_title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        taskStore = AppContainer.INSTANCE.database;

        // active location probing, read by GeofenceProbe when a geofence is registered
        Switch activeProbe = (Switch) findViewById(R.id.swiActiveProbe);
        activeProbe.setChecked(taskStore.getSetting("ACTIVE_PROBE_ENABLED", "0").equals("1"));
        // Attached after setChecked, so loading the stored value does not fire onCheckedChanged
        // and write it straight back.
        activeProbe.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        // Matching by id lets further switches share this listener.
        if (button.getId() == R.id.swiActiveProbe) {
            taskStore.saveSetting("ACTIVE_PROBE_ENABLED", checked ? "1" : "0");
        }
    }
}
