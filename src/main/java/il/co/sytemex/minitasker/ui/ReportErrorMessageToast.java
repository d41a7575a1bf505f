/*
 * Posted to the UI thread to show, as a long toast, the error text that the support report upload
 * returned.
 */
package il.co.sytemex.minitasker.ui;

import android.widget.Toast;

class ReportErrorMessageToast implements Runnable
{
    final SyncLoader loader;
    final String message;

    ReportErrorMessageToast(SyncLoader loader, String message)
    {
        this.loader = loader;
        this.message = message;
    }

    public void run()
    {
        Toast.makeText(loader.activity, message, Toast.LENGTH_LONG).show();
    }
}
