/*
 * Dismisses the dialog whose button was clicked, whatever the button index; the import dialog is
 * only stored.
 */
package il.co.sytemex.minitasker.ui;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
    /**
     * Import dialog that created this listener.
     */
    final MarketImportDialog dialog;

    CancelClickListener(MarketImportDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}
