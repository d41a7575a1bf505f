/*
 * Closes the import-failure alert when its OK button is pressed, ignoring which button index
 * arrived.
 */
package il.co.sytemex.minitasker.ui;

import android.content.DialogInterface;

class ImportProblemOkListener implements DialogInterface.OnClickListener {
    /**
     * Import dialog that raised the failure alert.
     */
    final MarketImportDialog dialog;

    ImportProblemOkListener(MarketImportDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}
