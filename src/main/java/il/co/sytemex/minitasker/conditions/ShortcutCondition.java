/*
 * Holds one shortcut condition row: the target, the shortcut title and the what row id chosen with
 * it. Setters keep the fields and stored columns in step. Saving writes the row and then
 * broadcasts a launcher install request whose shortcut intent opens MainActivity with this task's
 * id, so every save asks for the shortcut again.
 */
package il.co.sytemex.minitasker.conditions;

import android.content.ContentValues;
import android.content.Intent;

import il.co.sytemex.minitasker.ColumnType;
import il.co.sytemex.minitasker.R;
import il.co.sytemex.minitasker.ui.MainActivity;
import il.co.sytemex.minitasker.ui.NewTaskWhenShortcut;

import java.util.HashMap;

/**
 * Condition met by tapping a home-screen shortcut. The shortcut opens the main screen with the
 * extras is_shortcut and task_id, which starts the task. "appname" keeps the picked app and
 * "appactionid" the what row picked with it (the selection type).
 */
public class ShortcutCondition extends ConditionBase {
    private String target;
    private String title;
    private int appActionId;

    static {
        fieldTypes = new HashMap<>();
        fieldTypes.put("appname", ColumnType.TEXT);
        fieldTypes.put("appactionid", ColumnType.INTEGER);
        fieldTypes.put("title", ColumnType.TEXT);
    }

    @Override
    protected void loadLocalValues(ContentValues values) {
        target = values.getAsString("appname");
        appActionId = values.getAsInteger("appactionid");
        title = values.getAsString("title");
    }

    public void setTarget(String target) {
        this.target = target;
        values.put("appname", target);
    }

    public void setTitle(String title) {
        this.title = title;
        values.put("title", title);
    }

    public void setAppActionId(int appActionId) {
        this.appActionId = appActionId;
        values.put("appactionid", appActionId);
    }

    @Override
    public boolean save() {
        // The row is saved first; the broadcast is sent whatever save returned, and that result is
        // passed back unchanged.
        boolean result = super.save();
        // The launcher is asked to place the shortcut that runs this task.
        Intent shortcutIntent = new Intent(context, MainActivity.class);
        shortcutIntent.setAction(Intent.ACTION_MAIN);
        // is_shortcut is sent as the int 1, so the receiving screen has to read it as an int
        // extra.
        shortcutIntent.putExtra("is_shortcut", 1);
        shortcutIntent.putExtra("task_id", taskId);

        Intent installIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        installIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        // The title doubles as the label under the shortcut icon.
        installIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
        // duplicate false asks the launcher not to add a second icon with the same name.
        installIntent.putExtra("duplicate", false);
        context.sendBroadcast(installIntent);
        return result;
    }

    @Override
    public String getTypeName() {
        return "shortcut";
    }

    @Override
    public String getSummary() {
        return context.getString(R.string.condition_shortcut_description, title);
    }

    @Override
    public Class getTargetClass() {
        return NewTaskWhenShortcut.class;
    }

    @Override
    public void defineFields() {
        // An empty title means a save at this point requests a shortcut with an empty label.
        target = "";
        title = "";
        appActionId = 0;
    }

    public String getTarget() {
        return target;
    }

    public String getTitle() {
        return title;
    }

    public int getAppActionId() {
        return appActionId;
    }

    @Override
    public String toString() {
        return context.getString(R.string.condition_shortcut_individual, title);
    }
}
