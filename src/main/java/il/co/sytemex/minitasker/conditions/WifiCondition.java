/*
 * Holds one Wi-Fi condition row: an SSID pattern and an inverse flag, stored as columns the
 * receiver compares with SQL LIKE. The setter turns an empty name into the match-all pattern, and
 * the summary shows a localized any-network text for that pattern.
 */
package il.co.sytemex.minitasker.conditions;

import android.content.ContentValues;

import il.co.sytemex.minitasker.ColumnType;
import il.co.sytemex.minitasker.R;
import il.co.sytemex.minitasker.ui.NewTaskWhenWifi;

import java.util.HashMap;

/**
 * Condition on being connected to a Wi-Fi network whose SSID matches the "ssid" column as a LIKE
 * pattern ("%" matches any network), or not connected to one when inverse is set.
 */
public class WifiCondition extends ConditionBase {
    private String ssid;
    private boolean inverse;

    static {
        fieldTypes = new HashMap<>();
        fieldTypes.put("ssid", ColumnType.TEXT);
        fieldTypes.put("inverse", ColumnType.BOOLEAN);
    }

    @Override
    protected void loadLocalValues(ContentValues values) {
        ssid = values.getAsString("ssid");
        // Only a stored 1 reads as inverse.
        inverse = values.getAsInteger("inverse") == 1;
    }

    /**
     * An empty name is stored as "%", which matches any network.
     */
    public void setSsid(String ssid) {
        if (ssid.isEmpty())
            ssid = "%";
        this.ssid = ssid;
        values.put("ssid", ssid);
    }

    public void setInverse(boolean inverse) {
        this.inverse = inverse;
        values.put("inverse", inverse ? 1 : 0);
    }

    @Override
    public String getTypeName() {
        return "wifi";
    }

    @Override
    public String getSummary() {
        // Only the bare % is shown as any network; a pattern such as Home% is shown as typed.
        String name = ssid.equals("%") ? context.getString(R.string.condition_wifi_any) : ssid;
        return context.getString(inverse ? R.string.condition_wifi_description_inverse : R.string.condition_wifi_description, name);
    }

    @Override
    public Class getTargetClass() {
        return NewTaskWhenWifi.class;
    }

    @Override
    public void defineFields() {
        // New rows match any network and are not inverted, the same as saving an empty name.
        ssid = "%";
        inverse = false;
    }

    public String getSsid() {
        return ssid;
    }

    public boolean isInverse() {
        return inverse;
    }

    @Override
    public String toString() {
        return context.getString(R.string.condition_wifi_individual, getSummary());
    }
}
