/*
 * Editor for a WifiCondition, built on ConditionActivity. onCreate fills the SSID field from the
 * condition. The options menu shows the inherited inverse item and sets it from the condition.
 * saveCondition copies both values back. canSave always returns true, so the save item never waits
 * on the field.
 */
package il.co.sytemex.minitasker.ui;

import android.os.Bundle;
import android.view.Menu;
import android.widget.EditText;

import il.co.sytemex.minitasker.R;
import il.co.sytemex.minitasker.conditions.ConditionBase;
import il.co.sytemex.minitasker.conditions.WifiCondition;

/**
 * Activity for naming the Wi-Fi network of a new task; an empty name means any network. The
 * inverse menu item makes the condition hold while not connected to it.
 */
public class NewTaskWhenWifi extends ConditionActivity {
    private EditText ssidField;

    /**
     * @see il.co.sytemex.minitasker.ui.ConditionActivity#saveCondition(ConditionBase)
     */
    @Override
    protected void saveCondition(ConditionBase condition) {
        WifiCondition wifiCondition = (WifiCondition) condition;

        // The text is saved as typed, so an empty field is passed on as an empty string.
        wifiCondition.setSsid(ssidField.getText().toString());
        // The menu may not exist yet when saving. In that case the condition keeps its current
        // inverse flag.
        if (inverseMenuItem != null)
            wifiCondition.setInverse(inverseMenuItem.isChecked());
    }

    @Override
    ConditionBase createCondition() {
        return new WifiCondition();
    }

    @Override
    int getLayoutResource() {
        return R.layout.activity_when_wifi;
    }

    @Override
    int getTitleResource() {
        return R.string.condition_wifi_title;
    }

    @Override
    boolean canSave() {
        // Saving is always allowed; an empty name matches any network.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The superclass creates inverseMenuItem, and this screen then makes it visible.
        boolean result = super.onCreateOptionsMenu(menu);
        if (inverseMenuItem != null) {
            inverseMenuItem.setVisible(true);
            inverseMenuItem.setChecked(((WifiCondition) getCondition()).isInverse());
        }
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read after super.onCreate has set the layout that holds txtSsid.
        WifiCondition condition = (WifiCondition) getCondition();
        ssidField = (EditText) findViewById(R.id.txtSsid);
        // "%" is shown as an empty field.
        ssidField.setText(condition.getSsid().equals("%") ? "" : condition.getSsid());
    }
}
