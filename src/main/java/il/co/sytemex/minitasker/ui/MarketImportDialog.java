/*
 * Confirmation dialog for importing a market task into the app's database. onCreateDialog builds
 * an alert whose Import button routes back to this fragment's onClick and whose Cancel button only
 * dismisses. onClick passes the actions, conditions and description held by the hosting
 * MarketActivity to importTask, and shows a second alert if that returns false.
 */
package il.co.sytemex.minitasker.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import il.co.sytemex.minitasker.AppContainer;
import il.co.sytemex.minitasker.R;
import il.co.sytemex.minitasker.TaskDatabase;

public class MarketImportDialog extends DialogFragment implements DialogInterface.OnClickListener {
    /**
     * Set in onCreateDialog, so onClick sees it only after the dialog is built.
     */
    private MarketActivity activity;

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        TaskDatabase database = AppContainer.INSTANCE.database;

        // With no activity or either JSON payload there is nothing to import, so the click returns
        // without dismissing.
        if ((this.activity == null) || (this.activity.actionsJson == null) || (this.activity.conditionsJson == null))
            return;

        boolean importStatus = database.importTask(this.activity.actionsJson, this.activity.conditionsJson, this.activity.description);
        dialogInterface.dismiss();

        if (!importStatus) {
            AlertDialog.Builder problemBuilder = new AlertDialog.Builder(activity);
            problemBuilder.setTitle(R.string.market_import_title)
                .setMessage(R.string.market_import_problem)
                .setPositiveButton(R.string.ok, new ImportProblemOkListener(this));
            problemBuilder.create().show();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        this.activity = (MarketActivity) getActivity();
        assert this.activity != null;

        AlertDialog.Builder marketBuilder = new AlertDialog.Builder(this.activity);
        marketBuilder.setTitle(R.string.market_import_title);
        marketBuilder.setMessage(R.string.market_import_message);
        marketBuilder.setPositiveButton(R.string.market_import_import, this);
        marketBuilder.setNegativeButton(R.string.cancel, new CancelClickListener(this));

        return marketBuilder.create();
    }
}
