/*
 * A fixed lookup from each condition's type string to its condition class, filled with fourteen
 * entries at construction; EntityRegistry holds one instance as its condition table.
 */
package il.co.sytemex.minitasker;

import il.co.sytemex.minitasker.conditions.ActivityCondition;
import il.co.sytemex.minitasker.conditions.BatteryCondition;
import il.co.sytemex.minitasker.conditions.BluetoothCondition;
import il.co.sytemex.minitasker.conditions.BootCondition;
import il.co.sytemex.minitasker.conditions.CalendarCondition;
import il.co.sytemex.minitasker.conditions.ChargerCondition;
import il.co.sytemex.minitasker.conditions.DockCondition;
import il.co.sytemex.minitasker.conditions.HdmiCondition;
import il.co.sytemex.minitasker.conditions.HeadsetCondition;
import il.co.sytemex.minitasker.conditions.LocationCondition;
import il.co.sytemex.minitasker.conditions.PhoneCondition;
import il.co.sytemex.minitasker.conditions.ShortcutCondition;
import il.co.sytemex.minitasker.conditions.TimeCondition;
import il.co.sytemex.minitasker.conditions.WifiCondition;

import java.util.HashMap;

/**
 * Raw map: keys are lowercase type strings and values are Class objects, so callers cast what get
 * returns, and an unknown key such as "sms" yields null. DbEntity's static setup walks these
 * values, loading each class and its superclasses to record their field maps.
 */
final class ConditionClassMap extends HashMap {
    ConditionClassMap() {
        super();
        put("activity", ActivityCondition.class);
        put("battery", BatteryCondition.class);
        put("boot", BootCondition.class);
        put("calendar", CalendarCondition.class);
        put("charger", ChargerCondition.class);
        put("dock", DockCondition.class);
        put("headset", HeadsetCondition.class);
        put("location", LocationCondition.class);
        put("phone", PhoneCondition.class);
        put("shortcut", ShortcutCondition.class);
        put("time", TimeCondition.class);
        put("wifi", WifiCondition.class);
        put("hdmi", HdmiCondition.class);
        put("bluetooth", BluetoothCondition.class);
    }
}
