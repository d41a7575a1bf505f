/*
 * Builds a shortcut condition from a title, a target app and a linked launch action chosen in a
 * picker dialog. onCreate loads the stored values and onAppPicked replaces them as the user picks.
 * saveCondition writes them back and saves the condition. canSave needs a non-empty title, a
 * non-empty target and a picked action.
 */
package il.co.sytemex.minitasker.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import il.co.sytemex.minitasker.AppContainer;
import il.co.sytemex.minitasker.R;
import il.co.sytemex.minitasker.TaskDatabase;
import il.co.sytemex.minitasker.conditions.ConditionBase;
import il.co.sytemex.minitasker.conditions.ShortcutCondition;

/**
 * Condition fired from a shortcut. appActionId 0 means no launch action has been picked.
 */
public class NewTaskWhenShortcut extends ConditionActivity {
    int appActionId = 0;
    EditText titleField;
    String targetApp;

    @Override
    protected void saveCondition(ConditionBase condition) {
        ShortcutCondition sc = (ShortcutCondition)condition;

        sc.setTarget(targetApp);
        // A missing field or text saves an empty title rather than null.
        sc.setTitle((titleField != null)
                && (titleField.getText() != null)
                && (titleField.getText().toString() != null)
                ? titleField.getText().toString()
                : "");

        sc.setAppActionId(appActionId);
        sc.save();
    }

    public void onAppPicked(String appName, String appTarget, int appActionId) {
        // Picks that arrive before onCreate has found the title field are ignored.
        if (titleField != null) {
            titleField.setText(appName);
            targetApp = appTarget;

            // The old action is passed to deactivateCondition, so this must run before appActionId is
            // overwritten.
            if (this.appActionId != 0)
            {
                // The previous action is deactivated under "what" for this task, then purgeUndone
                // runs on the database.
                TaskDatabase db = AppContainer.INSTANCE.database;
                db.deactivateCondition("what", this.appActionId, taskId);
                db.purgeUndone();
            }
            this.appActionId = appActionId;
            updateSaveItem();
        }
    }

    @Override
    ConditionBase createCondition() {
        return new ShortcutCondition();
    }

    @Override
    int getLayoutResource() {
        return R.layout.activity_when_shortcut;
    }

    @Override
    int getTitleResource() {
        return R.string.condition_shortcut_title;
    }

    @Override
    boolean canSave() {
        return (( (titleField != null) &&
                  (titleField.getText() != null) &&
                  (!titleField.getText().toString().isEmpty())) &&
                (targetApp != null) &&
                (!targetApp.isEmpty()) && (appActionId != 0));
    }

    public void onClick_CreateSave(View v)
    {
        saveTask();
    }

    public void onClick_btnPickApp(View v)
    {
        AppPickerDialogFragment dialog = new AppPickerDialogFragment();
        // The picker dialog is shown under the tag "SHORTCUT".
        dialog.show(getFragmentManager(), "SHORTCUT");
    }

    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);

        titleField = (EditText)findViewById(R.id.txtTitle);

        ShortcutCondition condition = (ShortcutCondition)getCondition();

        titleField.setText(condition.getTitle());
        targetApp = condition.getTarget();
        // A stored appActionId is restored, so a later pick deactivates it before replacing it.
        appActionId = condition.getAppActionId();
    }
}
