package il.co.sytemex.minitasker.ui;

import android.widget.Toast;

import il.co.sytemex.minitasker.R;

/**
 * Shown on the UI thread when the support report returned no reply or one it cannot read.
 */
class ReportErrorToast implements Runnable
{
    final SyncLoader loader;

    ReportErrorToast(SyncLoader loader)
    {
        this.loader = loader;
    }

    public void run()
    {
        Toast.makeText(loader.activity, loader.activity.getString(R.string.report_error_upload),
                Toast.LENGTH_LONG).show();
    }
}
