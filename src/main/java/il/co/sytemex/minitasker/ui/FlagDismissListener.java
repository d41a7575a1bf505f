/*
 * The dismiss button handler for the flag dialog. If the dialog parsed a table and row id, it
 * resets that flag in the task database, cancels notification id 2 and stores FLAG_NAG_DISMISSED
 * as "0". In every case it then refreshes the main list and closes the dialog.
 */
package il.co.sytemex.minitasker.ui;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;

import il.co.sytemex.minitasker.TaskDatabase;
import il.co.sytemex.minitasker.AppContainer;

class FlagDismissListener implements DialogInterface.OnClickListener
{
    final FlagDialogFragment dialog;

    FlagDismissListener(FlagDialogFragment dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i)
    {
        if (dialog.flagTable != null && dialog.flagRowId != null)
        {
            TaskDatabase taskStore = AppContainer.INSTANCE.database;

            taskStore.resetFlag(dialog.flagTable, dialog.flagRowId);

            NotificationManager mNotifyManager =
                    (NotificationManager) dialog.getActivity().getSystemService(Context.NOTIFICATION_SERVICE);

            mNotifyManager.cancel(2);

            taskStore.saveSetting("FLAG_NAG_DISMISSED", "0");
        }

        // The host activity must be a MainActivity for this cast; a detached fragment gives null,
        // which skips the refresh.
        MainActivity activity = (MainActivity)dialog.getActivity();

        if (activity != null)
            activity.refreshList();

        dialogInterface.dismiss();
    }
}
