/*
 * Shows a single message saying a restore action cannot be edited. Its OK button's listener is a
 * LocationDismissListener built with this fragment.
 */
package il.co.sytemex.minitasker.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import il.co.sytemex.minitasker.R;

/**
 * Tells the user that a restore action has no editor: it puts back the state saved by the
 * matching start action.
 */
public class ConfirmDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.confirm_restore_not_editable);
        builder.setPositiveButton(R.string.ok, new LocationDismissListener(this));

        return builder.create();
    }
}
