/*
 * Sets the screen brightness as a task action, storing one signed level where a negative value
 * means automatic mode. setContext seeds the level from the device's current settings, and execute
 * records the device's present level before applying its own, so a later restore action can pop
 * that value back and apply it the same way.
 */
package il.co.sytemex.minitasker.actions;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.provider.Settings;

import il.co.sytemex.minitasker.ActionKind;
import il.co.sytemex.minitasker.ColumnType;
import il.co.sytemex.minitasker.DbException;
import il.co.sytemex.minitasker.R;
import il.co.sytemex.minitasker.TriggerPhase;
import il.co.sytemex.minitasker.ui.BatteryHelpDialog;

import java.util.HashMap;

// manages the display brightness. if level < 0 it is set to automatic mode
public class BrightnessAction extends ActionBase {
    /**
     * Raw brightness as stored in Settings.System, or its negation when automatic mode is
     * selected.
     */
    int level;

    static {
        // load the list of fields that we expect in this action
        fieldTypes = new HashMap<String, ColumnType>();
        fieldTypes.put("level", ColumnType.INTEGER);
    }

    @Override
    protected void loadLocalValues(ContentValues values) {
        // getAsInteger returns null for a missing column, and unboxing it into the int field
        // throws.
        this.level = values.getAsInteger("level");
    }

    @Override
    public void setContext(Context context) {
        super.setContext(context);

        ContentResolver contentResolver = this.context.getContentResolver();
        if (null != contentResolver) {
            try {
                this.level = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS);

                int mode = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE);
                if (mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                    // Example: brightness 100 with automatic mode gives level -100; if either
                    // setting is missing the level keeps its old value.
                    this.level *= -1;
                }
            } catch (Settings.SettingNotFoundException e) {
            }
        }
    }

    @Override
    public void execute(TriggerPhase phase) {
        ContentResolver contentResolver = context.getContentResolver();
        if (null != contentResolver) {
            int relevantLevel = level;
            if (isRestore()) {
                try {
                    // Restoring pops the last value recorded for this task and kind; a DbException
                    // leaves the screen unchanged.
                    relevantLevel = (int) database.popLastStack(ActionKind.BRIGHTNESS, taskId);
                } catch (DbException dbEx) {
                    return;
                }
            } else {
                try {
                    // TODO: test if the available formats allow the usage of the level
                    int currentLevel = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS);

                    int mode = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE);
                    boolean inAutoMode = (mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);

                    if (inAutoMode) {
                        currentLevel *= -1;
                    }

                    // The current level is pushed with the same sign rule before any change, and a
                    // missing setting stops the action.
                    database.recordLastUse(ActionKind.BRIGHTNESS, currentLevel, taskId);
                } catch (Settings.SettingNotFoundException e) {
                    return;
                }
            }

            // Example: -100 selects automatic mode and leaves the stored brightness untouched,
            // while 128 switches to manual and writes 128.
            if (relevantLevel >= 0) {
                // The mode goes to manual first so the brightness value written next is the one
                // shown.
                Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);

                Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, relevantLevel);
            } else {
                Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
            }
        }
    }

    public void setLevel(int level) {
        this.level = level;
        values.put("level", level);
    }

    @Override
    public String getTypeName() {
        return "brightness";
    }

    // returns the action summary, which is used by the task list view itself
    @Override
    public String getSummary() {
        String desc = "";
        if (isRestore()) {
            desc = context.getString(R.string.action_brightness_description_restore);
        } else {
            // Percent of the 0-255 scale, truncated: level 128 gives 50, level 100 gives 39.
            int percent = (int) (level / 2.55);
            desc = (level < 0 ? context.getString(R.string.action_brightness_description_automatic) : context.getString(R.string.action_brightness_description_level, percent));
        }
        return (desc);
    }

    @Override
    public Class getTargetClass() {
        return BatteryHelpDialog.class;
    }

    @Override
    public void defineFields() {
        // New actions default to -1, that is automatic mode.
        this.level = -1;
    }

    @Override
    public String getDetails() {
        return getTypeName();
    }

    public int getLevel() {
        return this.level;
    }

    // returns the action description, which is used in the Action dialog
    @Override
    public String toString() {
        String desc = "";
        if (isRestore()) {
            desc = context.getString(R.string.action_brightness_individual_restore);
        } else {
            // Same conversion as getSummary, with the dialog wording.
            int percent = (int) (level / 2.55);
            desc = (level < 0 ? context.getString(R.string.action_brightness_individual_automatic) : context.getString(R.string.action_brightness_individual_level, percent));
        }
        return (desc);
    }
}
