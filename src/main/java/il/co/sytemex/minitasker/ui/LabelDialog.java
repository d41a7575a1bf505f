/*
 * Shows a dialog that edits a task's label, with the task id taken from the fragment tag.
 * onCreateDialog loads the current label and selects all of it so typing replaces it; on the
 * positive button onClick writes the field text back through the task database and asks the
 * MainActivity host to refresh its list. onCreateDialog returns null when there is no host
 * activity or the layout does not inflate.
 */
package il.co.sytemex.minitasker.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import il.co.sytemex.minitasker.AppContainer;
import il.co.sytemex.minitasker.R;
import il.co.sytemex.minitasker.TaskDatabase;

/**
 * The fragment tag carries the task id as a decimal string.
 */
public class LabelDialog extends DialogFragment implements DialogInterface.OnClickListener {
    int taskId = 0;
    /**
     * Assigned in onCreateDialog; onClick relies on that having run first.
     */
    private TaskDatabase store;
    private EditText labelEdit;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String text = null;

        if (labelEdit != null) {
            Editable  txt = labelEdit.getText();

            if (txt != null) {
                text = txt.toString();
            }

            // Any non-null text is stored, including an empty one.
            if (text != null) {
                store.setLabel(taskId, text);

                // The host must be a MainActivity at click time, although onCreateDialog only
                // needs a BaseActivity.
                MainActivity hostActivity = (MainActivity) getActivity();

                if (hostActivity != null) {
                    hostActivity.refreshList();
                }
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BaseActivity hostActivity = (BaseActivity) getActivity();

        if (hostActivity == null) {
            return null;
        }

        // A null or non-numeric tag makes Integer.valueOf throw NumberFormatException, so the
        // fragment must be shown with a decimal task id as its tag.
        Integer taskPos = Integer.valueOf(this.getTag());

        if (taskPos == null) {
            return null;
        }

        taskId = taskPos;

        AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
        LayoutInflater inflater = hostActivity.getLayoutInflater();
        builder.setTitle(R.string.task_label_title);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.task_label_positive, this);
        View container = inflater.inflate(R.layout.task_label, null);

        if (container == null) {
            return null;
        }

        labelEdit = (EditText) container.findViewById(R.id.txtLabel);
        store = AppContainer.INSTANCE.database;
        String oldLabel = store.getTaskLabel(taskId);

        // A task with no label leaves the field as inflated.
        if (!oldLabel.isEmpty()) {
            labelEdit.setText(oldLabel);
            // Selecting the whole label lets the first keystroke replace it.
            labelEdit.setSelection(0, oldLabel.length());
        }

        builder.setView(container);
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Intentionally saves no state
    }

}
