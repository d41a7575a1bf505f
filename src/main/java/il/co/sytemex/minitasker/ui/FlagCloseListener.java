/*
 * The OK button handler for the flag dialog. It only closes the dialog and leaves the stored flag
 * in place, unlike FlagDismissListener.
 */
package il.co.sytemex.minitasker.ui;

import android.content.DialogInterface;

class FlagCloseListener implements DialogInterface.OnClickListener
{
    final FlagDialogFragment dialog;

    FlagCloseListener(FlagDialogFragment dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i)
    {
        dialogInterface.dismiss();
    }
}
